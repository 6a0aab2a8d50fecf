/*
 * Drives CustomApplication's start-up on the application that Robolectric already started.
 * restart() calls onCreate again on the same instance and keeps its stored state, standing in for
 * a later start. Every start ends with an asynchronous cloud message sync that sets the
 * "cloud_message_started" preference; awaitSync waits for it and resets the flag, so each start
 * can be awaited in turn. setUp points two system properties at temporary files holding the
 * pending messages and one account. tearDown logs out, clears the properties and restores the
 * static version type.
 */
package com.velnevel.iVMS.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_SDKLOCAL_CFG;

import com.hikvision.shipin7sdk.bean.req.LoginInfo;
import com.velnevel.iVMS.R;
import com.velnevel.iVMS.app.config.AppPreferences;
import com.velnevel.iVMS.app.data.AppData;
import com.velnevel.iVMS.app.startup.AppInfo;
import com.velnevel.iVMS.business.cloudmessage.CloudMessageClient;
import com.velnevel.iVMS.business.cloudmessage.xmpp.XMPPIntentService;
import com.velnevel.iVMS.business.core.BusinessManager;
import com.velnevel.iVMS.business.ezviz.EzvizManager;
import com.velnevel.iVMS.common.config.AppConfig;
import com.velnevel.iVMS.core.alarm.AlarmMessageManager;
import com.velnevel.iVMS.data.device.DeviceManager;
import com.velnevel.iVMS.entity.DeviceInfo;
import com.velnevel.iVMS.ui.control.liveview.ScreenStateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The start-up jobs, run by CustomApplication as the manifest starts it; restart() is a later start. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	private CustomApplication app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = (CustomApplication) RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
		// Waits out the sync of the start Robolectric already ran and resets its flag, before the
		// property files below exist.
		awaitSync();
		File messages = File.createTempFile("pending", ".txt");
		// Three pending lines, two of them for video-client-android.
		write(messages, "video-client-android m1\nvideo-client-android m2\nalice m3\n");
		System.setProperty("cloudmessage.pending", messages.getPath());
		File accounts = File.createTempFile("accounts", ".properties");
		// The single account that login() signs in with.
		write(accounts, "alice=secret,123,a@b.c\n");
		System.setProperty("shipin7.accounts", accounts.getPath());
	}

	@After
	public void tearDown() {
		EzvizManager.getInstance().logout();
		System.clearProperty("cloudmessage.pending");
		System.clearProperty("shipin7.accounts");
		System.clearProperty("debug.NET_SDK_LOG");
		// VERSION_TYPE is static, so a value set by one test would otherwise carry into the next.
		AppConfig.VERSION_TYPE = AppConfig.VersionType.BULE_AND_NORMAL;
	}

	@Test
	public void versionAndFirstLaunchState() throws Exception {
		AppInfo info = app.getAppInfo();
		assertTrue(info.isFirstLaunch());
		assertTrue(info.isVersionChanged());
		assertEquals(1, AppPreferences.getInstance().getVersionCode());
		assertFalse(info.hasToken());
		AppPreferences.getInstance().setToken("");
		assertFalse(info.hasToken());
		AppPreferences.getInstance().setToken("t1");
		assertTrue(info.hasToken());
		assertEquals("1.0", info.getVersionName());
		assertEquals("Video Client", info.getAppLabel());
		assertFalse(info.isAppInForeground());
		assertEquals("a0e9", info.getThemeColorHex());
		assertEquals(48, info.getAboutBitmap().getWidth());

		restart();
		assertFalse(app.getAppInfo().isFirstLaunch());
		assertFalse(app.getAppInfo().isVersionChanged());
		assertEquals(1, app.getAppInfo().getSavedVersionCode());
	}

	@Test
	public void netSdkSetUp() throws Exception {
		NET_DVR_SDKLOCAL_CFG cfg = localConfig();
		assertEquals(1, cfg.byEnableAbilityParse);
		assertEquals(1, cfg.byCompatibleType);
		System.setProperty("debug.NET_SDK_LOG", "true");
		restart();
		File dir = new File(Environment.getExternalStorageDirectory(), "netsdklog");
		assertTrue(new String(Files.readAllBytes(new File(dir, "netsdk.log").toPath())).contains("connect time 8000"));
		assertTrue(new File(dir, "sadp.log").exists());
	}

	@Test
	public void netSdkKeyOrCompatibleTypeByVersion() throws Exception {
		// The SDK config is reset to a blank structure before each restart, so the values read
		// back come only from that start. GREEN gives compatible type 0 and a non-zero first key
		// byte; OEM3_AND_NORMAL gives type 4 and a zero key byte.
		HCNetSDK.getInstance().NET_DVR_SetSDKLocalConfig(new NET_DVR_SDKLOCAL_CFG());
		AppConfig.VERSION_TYPE = AppConfig.VersionType.GREEN;
		restart();
		assertEquals(0, localConfig().byCompatibleType);
		assertTrue(localConfig().byProtectKey[0] != 0);
		HCNetSDK.getInstance().NET_DVR_SetSDKLocalConfig(new NET_DVR_SDKLOCAL_CFG());
		AppConfig.VERSION_TYPE = AppConfig.VersionType.OEM3_AND_NORMAL;
		restart();
		assertEquals(4, localConfig().byCompatibleType);
		assertEquals(0, localConfig().byProtectKey[0]);
	}

	@Test
	@Config(qualifiers = "zh")
	public void serverChoiceFollowsFirstLocaleOnly() throws Exception {
		assertEquals("zh", app.getAppInfo().getLocale());
		assertTrue(AppPreferences.getInstance().isChinaServer());
		assertEquals("https://i.ys7.com", AppData.getInstance().getServerAddress());
		RuntimeEnvironment.setQualifiers("en");
		restart();
		assertTrue(app.getSettings().isChinaServer());
		assertEquals("https://i.ys7.com", AppData.getInstance().getServerAddress());
	}

	@Test
	public void serverChoiceEnglishFirstStart() {
		assertFalse(AppPreferences.getInstance().isChinaServer());
		assertEquals("https://i.ezviz7.com", AppData.getInstance().getServerAddress());
	}

	@Test
	public void screenStateMonitorAndNetwork() throws Exception {
		final List<String> got = new ArrayList<String>();
		ScreenStateListener listener = new ScreenStateListener() {
			@Override
			public void onScreenStateChanged(Context context, Intent intent) {
				got.add(intent.getAction());
			}
		};
		app.getScreenStateMonitor().addListener(listener);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.getAppInfo().updateNetworkState();
		assertTrue(app.getAppInfo().isOnWifi());
		screen(Intent.ACTION_SCREEN_ON);
		assertEquals(0, ShadowToast.shownToastCount());

		shadowOf(cm).setActiveNetworkInfo(null);
		app.getAppInfo().updateNetworkState();
		assertFalse(app.getAppInfo().isOnWifi());
		screen(Intent.ACTION_SCREEN_OFF);
		assertEquals(0, ShadowToast.shownToastCount());
		screen(Intent.ACTION_SCREEN_ON);
		assertEquals(app.getString(R.string.kErrorNetworkNotReachable), ShadowToast.getTextOfLatestToast());
		assertEquals(3, got.size());

		app.getScreenStateMonitor().unregister();
		screen(Intent.ACTION_SCREEN_OFF);
		assertEquals(3, got.size());
	}

	@Test
	public void screenMetricsAndBusinessBootstrap() {
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, app.getScreenMetrics().getScreenWidth());
		assertSame(app, BusinessManager.getInstance().getContext());
	}

	@Test
	public void cloudSyncScene248StartsXmppService() throws Exception {
		addDevice("S1", 0);
		prefs.edit().putInt("scene", 248).commit();
		int unread = AlarmMessageManager.getInstance().getUnreadCount();
		restart();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(XMPPIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(XMPPIntentService.class, started).create().startCommand(0, 1);
		await(() -> AlarmMessageManager.getInstance().getUnreadCount() == unread + 2);
	}

	@Test
	public void cloudSyncRemotePushRegistersAndBinds() throws Exception {
		DeviceInfo device = addDevice("S1", 0);
		prefs.edit().putBoolean("remote_push", true).commit();
		restart();
		assertTrue(CloudMessageClient.getInstance().isRegistered(device));
		assertEquals(1, DeviceManager.getInstance().getDevices().get(0).getPushState());
	}

	@Test
	public void cloudSyncPushOffLoggedInClearsStaleStates() throws Exception {
		addDevice("S1", 1);
		login();
		int unread = AlarmMessageManager.getInstance().getUnreadCount();
		restart();
		assertEquals(0, DeviceManager.getInstance().getDevices().get(0).getPushState());
		assertEquals(unread, AlarmMessageManager.getInstance().getUnreadCount());
	}

	@Test
	public void cloudSyncPushOffLoggedOutPullsAndRefreshes() throws Exception {
		addDevice("S1", 1);
		int unread = AlarmMessageManager.getInstance().getUnreadCount();
		restart();
		assertEquals(unread + 2, AlarmMessageManager.getInstance().getUnreadCount());
		assertEquals(0, DeviceManager.getInstance().getDevices().get(0).getPushState());
	}

	@Test
	public void cloudSyncNoDevicesSetsClientId() throws Exception {
		login();
		restart();
		assertEquals(1, CloudMessageClient.getInstance().pullMessages());
		EzvizManager.getInstance().logout();
		restart();
		assertEquals(2, CloudMessageClient.getInstance().pullMessages());
	}

	private static NET_DVR_SDKLOCAL_CFG localConfig() {
		// Reads the SDK's current local config into a new structure, so each call sees the latest
		// values.
		NET_DVR_SDKLOCAL_CFG cfg = new NET_DVR_SDKLOCAL_CFG();
		HCNetSDK.getInstance().NET_DVR_GetSDKLocalConfig(cfg);
		return cfg;
	}

	private void login() {
		// Logs in with the account file's name and password and also saves the account in the app
		// settings.
		assertTrue(EzvizManager.getInstance().login(false, new LoginInfo(app, "alice", "secret", "", "")));
		app.getSettings().saveAccount("alice", "secret");
	}

	private DeviceInfo addDevice(String serial, int pushState) {
		DeviceInfo device = new DeviceInfo();
		device.setName(serial);
		device.setSerial(serial);
		device.setPushState(pushState);
		// updateDevice must return true, or the test stops here before any restart.
		assertTrue(DeviceManager.getInstance().updateDevice(device, false));
		return device;
	}

	private void screen(String action) {
		// Receivers run on the main looper, so idle() delivers the broadcast before the caller
		// asserts.
		app.sendBroadcast(new Intent(action));
		shadowOf(getMainLooper()).idle();
	}

	/** A later start of the app: its storage is kept. */
	private void restart() throws Exception {
		// Nothing is cleared first: preferences and singleton state from earlier starts carry into
		// this one.
		app.onCreate();
		awaitSync();
	}

	/** Waits for the start's cloud message sync, which marks itself started on every path. */
	private void awaitSync() throws Exception {
		await(() -> prefs.getBoolean("cloud_message_started", false));
		// Reset so the next awaitSync waits for a new sync instead of seeing this one's flag.
		prefs.edit().putBoolean("cloud_message_started", false).commit();
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each
		// time so posted results run; a last idle and an assert follow, so a timeout fails the
		// test.
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(getMainLooper()).idle();
		assertTrue(done.call());
	}

	private static void write(File file, String text) throws Exception {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}
}
