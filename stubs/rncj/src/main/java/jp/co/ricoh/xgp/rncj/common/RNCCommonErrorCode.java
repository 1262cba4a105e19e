/*
 * Stand-in for the maker's device library (jp.co.ricoh.xgp.rncj), written from 018's calls only:
 * the error codes of a result.
 */
package jp.co.ricoh.xgp.rncj.common;

/**
 * 結果のエラーコード
 */
public final class RNCCommonErrorCode {

	/** 値を取得できた */
	public static final int SUCCESS = 0;

	/** 機器がその値を持たない */
	public static final int NO_SUITABLE_RESULT = 1;

	/** 機器が応答しない */
	public static final int NO_RESPONSE = 2;

	private final int errorCode;

	RNCCommonErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
