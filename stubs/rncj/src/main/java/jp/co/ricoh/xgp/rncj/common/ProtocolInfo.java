/*
 * Stand-in for the maker's device library (jp.co.ricoh.xgp.rncj), written from 018's calls only:
 * the protocol of a request.
 */
package jp.co.ricoh.xgp.rncj.common;

import jp.co.ricoh.xgp.rncj.common.snmp.SNMPv1v2Option;

/**
 * 要求に使うプロトコルとその設定
 */
public class ProtocolInfo {

	private final SNMPv1v2Option option;

	public ProtocolInfo(SNMPv1v2Option option) {
		this.option = option;
	}

	public SNMPv1v2Option getOption() {
		return option;
	}
}
