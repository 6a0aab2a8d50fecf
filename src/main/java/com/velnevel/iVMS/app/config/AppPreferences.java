/*
 * Stores values across app starts in one private SharedPreferences file, one key per value,
 * reached through a single shared instance. Every call opens the file through
 * CustomApplication.getInstance(), so it only works once the application's onCreate has set that
 * instance. Setters use commit, which writes to disk before returning.
 */
package com.velnevel.iVMS.app.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnevel.iVMS.app.CustomApplication;

/**
 * Values kept across starts, in the application's SharedPreferences.
 */
public class AppPreferences {

	private static final String NAME = "app_preferences";
	private static final String VERSION_CODE = "version_code";
	private static final String TOKEN = "token";
	private static final String SCENE = "scene";
	private static final String REMOTE_PUSH = "remote_push";
	private static final String CLOUD_MESSAGE_STARTED = "cloud_message_started";
	private static final String CHINA_SERVER = "china_server";
	private static final String PUSH_TOKEN = "push_token";

	/**
	 * Created when the class loads; it keeps no values itself, so every getter reads the file
	 * anew.
	 */
	private static AppPreferences instance = new AppPreferences();

	public static AppPreferences getInstance() {
		return instance;
	}

	private SharedPreferences prefs() {
		return CustomApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** 0 when none was stored yet. */
	public int getVersionCode() {
		return prefs().getInt(VERSION_CODE, 0);
	}

	public void setVersionCode(int versionCode) {
		prefs().edit().putInt(VERSION_CODE, versionCode).commit();
	}

	public String getToken() {
		return prefs().getString(TOKEN, null);
	}

	public void setToken(String token) {
		prefs().edit().putString(TOKEN, token).commit();
	}

	/** The message scene; 248 receives cloud messages through the XMPP service. */
	public int getScene() {
		// 0 when no scene was stored.
		return prefs().getInt(SCENE, 0);
	}

	public boolean isRemotePushEnabled() {
		return prefs().getBoolean(REMOTE_PUSH, false);
	}

	public void setCloudMessageStarted(boolean started) {
		prefs().edit().putBoolean(CLOUD_MESSAGE_STARTED, started).commit();
	}

	/** The push token the push provider issued; none without a provider. */
	public String getPushToken() {
		return prefs().getString(PUSH_TOKEN, null);
	}

	/**
	 * True until setChinaServer has stored a value once, which tells "never chosen" apart from an
	 * explicit false that isChinaServer would also return.
	 */
	public boolean isServerAreaUnset() {
		return !prefs().contains(CHINA_SERVER);
	}

	public boolean isChinaServer() {
		return prefs().getBoolean(CHINA_SERVER, false);
	}

	public void setChinaServer(boolean chinaServer) {
		prefs().edit().putBoolean(CHINA_SERVER, chinaServer).commit();
	}
}
