/*
 * Answers login questions from EzvizManager's current login state; the user id is the account
 * saved in AppSettings, returned only while that state is EZVIZ_LOGIN.
 */
package com.velnevel.iVMS.business.account;

import com.velnevel.iVMS.app.settings.AppSettings;
import com.velnevel.iVMS.business.event.login.LoginState;
import com.velnevel.iVMS.business.ezviz.EzvizManager;

/**
 * The user's cloud account login, as EzvizManager holds it.
 */
public class AccountManager {

	private static AccountManager instance = new AccountManager();

	public static AccountManager getInstance() {
		return instance;
	}

	public boolean checkLogin() {
		// A login still in progress (EZVIZ_LOADING) counts as logged out.
		return EzvizManager.getInstance().getLoginState() == LoginState.EZVIZ_LOGIN;
	}

	/** The logged-in account, null when logged out. */
	public String getUserId() {
		return checkLogin() ? AppSettings.getInstance().getAccount() : null;
	}
}
