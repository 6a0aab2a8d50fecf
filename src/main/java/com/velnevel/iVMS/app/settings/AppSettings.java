/*
 * Keeps the auto-login flag and the saved account and password in the private app_settings
 * SharedPreferences file, and forwards the server-area flag to AppPreferences so it lives in that
 * other file. Writes here use apply, so they return before the data reaches disk. The RTL check
 * reads the current resource configuration on each call.
 */
package com.velnevel.iVMS.app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.velnevel.iVMS.app.CustomApplication;
import com.velnevel.iVMS.app.config.AppPreferences;

/**
 * User settings of the cloud account page. The server area is the one flag kept by AppPreferences.
 */
public class AppSettings {
    private static final String KEY_AUTO_LOGIN = "auto_login";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";
    private static AppSettings instance;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return CustomApplication.getInstance().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public boolean isChinaServer() {
        return AppPreferences.getInstance().isChinaServer();
    }

    public void setChinaServer(Boolean chinaServer) {
        AppPreferences.getInstance().setChinaServer(chinaServer);
    }

    public boolean isAutoLogin() {
        return prefs().getBoolean(KEY_AUTO_LOGIN, false);
    }

    public void setAutoLogin(boolean autoLogin) {
        prefs().edit().putBoolean(KEY_AUTO_LOGIN, autoLogin).apply();
    }

    public String getAccount() {
        return prefs().getString(KEY_ACCOUNT, null);
    }

    public String getPassword() {
        return prefs().getString(KEY_PASSWORD, null);
    }

    public void saveAccount(String account, String password) {
        // Account and password go in one edit, so both are written together.
        prefs().edit().putString(KEY_ACCOUNT, account).putString(KEY_PASSWORD, password).apply();
    }

    public boolean isRtlLayout() {
        // True when the current configuration lays text out right to left.
        return CustomApplication.getInstance().getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
    }
}
