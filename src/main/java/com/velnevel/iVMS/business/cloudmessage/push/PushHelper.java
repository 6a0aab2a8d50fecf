/*
 * Checks whether any installed service answers the push registration action, and forwards token
 * reads to AppPreferences and unbinding to CloudMessageClient.
 */
package com.velnevel.iVMS.business.cloudmessage.push;

import android.content.Context;
import android.content.Intent;

import com.velnevel.iVMS.app.config.AppPreferences;
import com.velnevel.iVMS.business.cloudmessage.CloudMessageClient;

/**
 * The device's push provider: an installed app that serves the push registration intent.
 */
public class PushHelper {

	static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";

	public static boolean isPushSupported(Context context) {
		// An empty list of services answering the action means no provider is installed, so push
		// is unsupported.
		return !context.getPackageManager().queryIntentServices(new Intent(ACTION_REGISTER), 0).isEmpty();
	}

	/** Drops every device push binding of this client on the cloud message service. */
	public static void unbindAll() {
		CloudMessageClient.getInstance().unbindAll();
	}

	/** The token the provider issued, null while none did. */
	public static String getDeviceToken() {
		return AppPreferences.getInstance().getPushToken();
	}
}
