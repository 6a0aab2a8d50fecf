/*
 * Holds the application-wide objects and builds them once in onCreate, in a fixed order: the
 * main-thread handler and config first, then the business bootstrap, the network SDK with its
 * exception callback, the screen helpers, the server choice keyed by the app key, and last the
 * cloud message sync. Other code reaches them through the static instance, which stays null until
 * onCreate has run.
 */
package com.velnevel.iVMS.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.hikvision.netsdk.HCNetSDK;
import com.velnevel.iVMS.app.settings.AppSettings;
import com.velnevel.iVMS.app.startup.AppInfo;
import com.velnevel.iVMS.app.startup.BusinessBootstrap;
import com.velnevel.iVMS.app.startup.CloudMessageManager;
import com.velnevel.iVMS.app.startup.NetSdkInitializer;
import com.velnevel.iVMS.app.startup.ScreenMetrics;
import com.velnevel.iVMS.app.startup.ScreenStateMonitor;
import com.velnevel.iVMS.app.startup.ServerConfigurator;
import com.velnevel.iVMS.common.PlaybackExceptionManager;
import com.velnevel.iVMS.common.config.AppConfig;

public class CustomApplication extends Application {

	private static CustomApplication instance;

	private Handler handler;

	private AppConfig appConfig;

	private AppInfo appInfo;

	private ScreenMetrics screenMetrics;

	private ScreenStateMonitor screenStateMonitor;

	public static CustomApplication getInstance() {
		return instance;
	}

	/** Runs every start-up job; the jobs read what earlier starts stored. */
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any start-up job runs, because jobs and singletons such as AppPreferences
		// reach the application through getInstance.
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		appConfig = new AppConfig(this);
		appInfo = new AppInfo(this);
		new BusinessBootstrap(this);
		new NetSdkInitializer(this);
		HCNetSDK.getInstance().NET_DVR_SetExceptionCallBack(PlaybackExceptionManager.getInstance());
		screenMetrics = new ScreenMetrics(this);
		screenStateMonitor = new ScreenStateMonitor(this);
		// Reads the app key from the AppConfig built above, so appConfig has to exist before this
		// step.
		new ServerConfigurator().configure(this, appConfig.getAppKey());
		new CloudMessageManager(this).startSync();
	}

	public Handler getHandler() {
		return handler;
	}

	public AppSettings getSettings() {
		return AppSettings.getInstance();
	}

	public AppConfig getAppConfig() {
		return appConfig;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public ScreenMetrics getScreenMetrics() {
		return screenMetrics;
	}

	public ScreenStateMonitor getScreenStateMonitor() {
		return screenStateMonitor;
	}
}
