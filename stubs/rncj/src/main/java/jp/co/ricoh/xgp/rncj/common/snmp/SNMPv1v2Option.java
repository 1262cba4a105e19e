/*
 * Stand-in for the maker's device library (jp.co.ricoh.xgp.rncj), written from 018's calls only:
 * the SNMP v1/v2c request options.
 */
package jp.co.ricoh.xgp.rncj.common.snmp;

/**
 * SNMP 要求の再送回数とタイムアウト
 */
public class SNMPv1v2Option {

	private int retryCount;
	private int timeout;

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
