/*
 * Stand-in for the maker's device library (jp.co.ricoh.xgp.rncj), written from 018's calls only:
 * a request that could not be made.
 */
package jp.co.ricoh.xgp.rncj.common;

/**
 * 要求できなかったときの例外
 */
public class RNCException extends Exception {

	private static final long serialVersionUID = 1L;

	public RNCException(String message, Throwable cause) {
		super(message, cause);
	}
}
