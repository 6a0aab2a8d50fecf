/*
 * Holds compile-time choices for this client: its type tag, the brand variant and the cloud app
 * key. It also offers an orientation check, which needs a Context.
 */
package com.velnevel.iVMS.common.config;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Build-time configuration of this client.
 */
public class AppConfig {

	public enum ClientType {
		ANDROID_PHONE("video-client-android");

		private final String tag;

		ClientType(String tag) {
			this.tag = tag;
		}

		public String getTag() {
			return tag;
		}
	}

	/** Brand variant of the build; it decides how the device SDK is keyed (see NetSdkInitializer). */
	public enum VersionType {
		GREEN, BULE_AND_NORMAL, BULE, GREEN_AND_NORMAL, BLUE_BLACK_AND_NORMAL, OEM3_AND_NORMAL, OEM3
	}

	public static final ClientType CLIENT_TYPE = ClientType.ANDROID_PHONE;

	/**
	 * Unlike CLIENT_TYPE this field is not final, so other code can change the variant at run
	 * time.
	 */
	public static VersionType VERSION_TYPE = VersionType.BULE_AND_NORMAL;

	private static final String APP_KEY = "2600b18bfb7024c3d59e318af0333fb7";

	private Context context;

	public AppConfig(Context context) {
		this.context = context;
	}

	/** The key this client presents to the cloud server. */
	public String getAppKey() {
		return APP_KEY;
	}

	/**
	 * Reads the current configuration on each call, so the answer follows rotation.
	 */
	public boolean isLandscape() {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
