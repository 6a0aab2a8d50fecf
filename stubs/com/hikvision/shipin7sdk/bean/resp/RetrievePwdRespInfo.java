// Stands in for the sign-in service's password retrieval answer (com.hikvision.shipin7sdk.bean.resp.RetrievePwdRespInfo).
package com.hikvision.shipin7sdk.bean.resp;

public class RetrievePwdRespInfo {
	private final String phoneNumber;

	public RetrievePwdRespInfo(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/** Where the code went: the account's phone, or its email when it has no phone. */
	public String getPhoneNumber() {
		return phoneNumber;
	}
}
