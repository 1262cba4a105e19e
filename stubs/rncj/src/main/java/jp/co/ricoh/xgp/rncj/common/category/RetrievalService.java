/*
 * Stand-in for the maker's device library (jp.co.ricoh.xgp.rncj), written from 018's calls only:
 * reading named values of a device.
 */
package jp.co.ricoh.xgp.rncj.common.category;

import jp.co.ricoh.xgp.rncj.common.RNCException;
import jp.co.ricoh.xgp.rncj.common.ResultInfo;

/**
 * 機器の値を名前で取得する
 */
public interface RetrievalService {

	ResultInfo getObject(String category, String objectName) throws RNCException;
}
