/*
 * Stand-in for the maker's device library (jp.co.ricoh.xgp.rncj), written from 018's calls only:
 * one value with its error code.
 */
package jp.co.ricoh.xgp.rncj.common;

/**
 * 値 (INTEGER は Integer、OCTET STRING は byte[]) とエラーコード
 */
public class ManagedProperty {

	private final RNCCommonErrorCode error;
	private final Object value;

	ManagedProperty(int errorCode, Object value) {
		this.error = new RNCCommonErrorCode(errorCode);
		this.value = value;
	}

	public RNCCommonErrorCode getError() {
		return error;
	}

	public Object getValue() {
		return value;
	}
}
