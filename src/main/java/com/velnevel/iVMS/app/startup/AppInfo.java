/*
 * Holds app-wide facts gathered at startup and read on demand through one Context. The constructor
 * compares the version code stored in AppPreferences with the installed package's code to flag a
 * first launch or an upgrade, then samples the network state once. Other methods read package
 * metadata, the top running task, the stored token and resources each time they are called. The
 * flags are plain fields with no synchronization, and onWifi reflects only the most recent call to
 * updateNetworkState.
 */
package com.velnevel.iVMS.app.startup;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.app.config.AppPreferences;
import com.velnevel.iVMS.common.NetworkUtil;

import java.util.List;

public class AppInfo {

	private Context context = null;

	/**
	 * Public and also returned by isOnWifi; it changes only when updateNetworkState runs, which
	 * the constructor does once.
	 */
	public boolean onWifi = false;

	private boolean versionChanged = false;

	private boolean firstLaunch = false;

	/**
	 * The code stored before this launch; 0 means nothing was stored yet.
	 */
	private int savedVersionCode = 0;

	private boolean configured = false;

	public AppInfo(Context context) {
		this.context = context;
		initVersion();
	}

	private void initVersion() {
		savedVersionCode = AppPreferences.getInstance().getVersionCode();

		// A stored 0 marks a first launch; with a nonzero installed code the comparison below also
		// sets versionChanged, so both flags can be true together.
		if (savedVersionCode == 0) {
			setFirstLaunch(true);
		}

		int currentVersionCode = getVersionCode();
		// The new code is saved at once, so savedVersionCode keeps the old value for this session
		// while the next launch sees no change; stored 12 and installed 13 give savedVersionCode
		// 12 and versionChanged true, and the next start reads 13 for both.
		if (savedVersionCode != currentVersionCode) {
			AppPreferences.getInstance().setVersionCode(currentVersionCode);
			setVersionChanged(true);
		}

		updateNetworkState();
	}

	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public String getVersionName() {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public void setVersionChanged(boolean versionChanged) {
		this.versionChanged = versionChanged;
	}

	/**
	 * Returns 0 when the package lookup fails, and initVersion compares that 0 like any other
	 * code.
	 */
	public int getVersionCode() {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public void setFirstLaunch(boolean firstLaunch) {
		this.firstLaunch = firstLaunch;
	}

	public int getSavedVersionCode() {
		return savedVersionCode;
	}

	public void setConfigured(boolean configured) {
		this.configured = configured;
	}

	public boolean isVersionChanged() {
		return versionChanged;
	}

	public boolean isFirstLaunch() {
		return firstLaunch;
	}

	public String getAppLabel() {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}

		String appName = (String) packageManager.getApplicationLabel(
				applicationInfo);

		return appName;
	}

	/**
	 * Asks only for the single most recent task and compares its top activity's package with this
	 * app's, ignoring case and surrounding spaces; an empty task list gives false.
	 */
	public boolean isAppInForeground() {
		boolean result = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> lstTaskInfo = activityManager.getRunningTasks(1);
		if (lstTaskInfo.size() > 0) {
			ActivityManager.RunningTaskInfo taskInfo = lstTaskInfo.get(0);
			String currentActivityPackageName = taskInfo.topActivity
					.getPackageName().trim();
			String applicationPackageName = context.getPackageName().trim();
			if (applicationPackageName.equalsIgnoreCase(currentActivityPackageName)) {
				result = true;
			}
		}
		return result;
	}

	public void updateNetworkState() {
		// With no network at all onWifi is forced false, so isWifi is consulted only when a
		// connection exists.
		if (!NetworkUtil.isNetworkAvailable()) {
			onWifi = false;
		} else {
			onWifi = NetworkUtil.isWifi();
		}
	}

	public boolean isOnWifi() {
		return onWifi;
	}

	/**
	 * A null or empty stored token counts as no token.
	 */
	public boolean hasToken() {
		String accessToken = AppPreferences.getInstance().getToken();
		if (TextUtils.isEmpty(accessToken)) {
			return false;
		}
		return true;
	}

	public String getToken() {
		return AppPreferences.getInstance().getToken();
	}

	public boolean isConfigured() {
		return configured;
	}

	/**
	 * 获取语言配置
	 */
	public String getLocale() {
		return this.context.getResources().getConfiguration()
				.locale.toString();
	}

	/**
	 * 获取主题色
	 */
	public String getThemeColorHex() {
		// The mask drops the alpha byte, and toHexString does not pad, so 0x0000ff yields "ff"
		// rather than six digits.
		return Integer.toHexString(context.getResources().getColor(R.color.bg_title_color) & 0x00ffffff);
	}

	/**
	 * 获取“关于”页面背景bitmap
	 */
	public Bitmap getAboutBitmap() {
		// Decodes a new bitmap on each call; nothing is cached here.
		return BitmapFactory.decodeResource(context.getResources(), R.mipmap.about_bg);
	}
}
