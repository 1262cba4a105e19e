/*
 * Stand-in for the maker's device library (jp.co.ricoh.xgp.rncj), written from 018's calls only:
 * the device a request goes to.
 */
package jp.co.ricoh.xgp.rncj.common;

import java.net.InetAddress;

/**
 * 要求先の機器: アドレスとコミュニティ名 (null なら public)
 */
public class TargetDeviceInfo {

	private final InetAddress address;
	private final String community;

	public TargetDeviceInfo(InetAddress address, String community) {
		this.address = address;
		this.community = community == null ? "public" : community;
	}

	public InetAddress getAddress() {
		return address;
	}

	public String getCommunity() {
		return community;
	}
}
