// Stands in for the sign-in service's login request (com.hikvision.shipin7sdk.bean.req.LoginInfo).
package com.hikvision.shipin7sdk.bean.req;

import android.content.Context;

public class LoginInfo {
	private final String account, password, verifyCode, extra;

	/** extra: the SMS code for an account marked for an SMS check. */
	public LoginInfo(Context context, String account, String password, String verifyCode, String extra) {
		this.account = account;
		this.password = password;
		this.verifyCode = verifyCode;
		this.extra = extra;
	}

	public String getAccount() {
		return account;
	}

	public String getPassword() {
		return password;
	}

	public String getVerifyCode() {
		return verifyCode;
	}

	public String getExtra() {
		return extra;
	}
}
