/*
 * Answers connectivity questions from the active network reported by ConnectivityManager. With no
 * active network both answers are false. isWifi checks only the network type, not whether that
 * link is connected.
 */
package com.velnevel.iVMS.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velnevel.iVMS.app.CustomApplication;

public class NetworkUtil {

	private static NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) CustomApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWifi() {
		NetworkInfo info = activeNetwork();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
