/*
 * Starts cloud message delivery on a background thread. The constructor records whether push is
 * supported, and startSync runs SyncTask, which chooses a path from the stored scene, whether any
 * devices exist and whether remote push is enabled: register and bind devices, clear stale push
 * flags, pull messages and refresh, start the XMPP service on the main handler, or only set a
 * client id. On every path the task ends by marking cloud messaging as started in AppPreferences.
 */
package com.velnevel.iVMS.app.startup;

import android.content.Context;

import com.velnevel.iVMS.app.CustomApplication;
import com.velnevel.iVMS.app.config.AppPreferences;
import com.velnevel.iVMS.business.account.AccountManager;
import com.velnevel.iVMS.business.cloudmessage.CloudMessageClient;
import com.velnevel.iVMS.business.cloudmessage.push.PushHelper;
import com.velnevel.iVMS.business.cloudmessage.xmpp.XMPPIntentService;
import com.velnevel.iVMS.business.core.RefreshManager;
import com.velnevel.iVMS.common.config.AppConfig;
import com.velnevel.iVMS.data.device.DeviceManager;
import com.velnevel.iVMS.entity.DeviceInfo;

import java.util.List;

public class CloudMessageManager {

	/** 是否使用云推送接收消息提醒 */
	private boolean cloudPushEnabled = false;

	private Context context;

	public CloudMessageManager(Context context) {
		this.context = context;
		cloudPushEnabled = PushHelper.isPushSupported(context);
	}

	/**
	 * Resets the push state from 1 to 0 on each device that claims push but is not registered with
	 * the client, saving each change through updateDevice with false.
	 */
	private void resetUnregistered() {
		List<DeviceInfo> cameraList = DeviceManager.getInstance()
				.getDevices();
		for (DeviceInfo camera : cameraList) {
			if (camera.getPushState() == 1 && !CloudMessageClient.getInstance()
					.isRegistered(camera)) {
				camera.setPushState(0);
				DeviceManager.getInstance()
						.updateDevice(camera, false);
			}
		}

	}

	public boolean isCloudPushEnabled() {
		return cloudPushEnabled;
	}

	/**
	 * 异步执行
	 */
	public void startSync() {
		// Each call starts a new thread, so overlapping calls run SyncTask concurrently.
		new Thread(new SyncTask()).start();
	}

	private class SyncTask implements Runnable {

		@Override
		public void run() {
			// Its result is not used here; checkLogin is called again below when a branch is
			// chosen.
			AccountManager.getInstance().checkLogin();
			int scene = AppPreferences.getInstance().getScene();
			// Scene 248 takes the XMPP path below; every other scene first drops all push
			// bindings.
			if (scene != 248) {
				PushHelper.unbindAll();
			}

			if (DeviceManager.getInstance().hasDevices()) {
				if (scene != 248) {

					if (AppPreferences.getInstance().isRemotePushEnabled()) {
						// The device token is set before register, and devices are bound only
						// after registering.
						CloudMessageClient.getInstance().setDeviceToken(PushHelper.getDeviceToken());
						CloudMessageClient.getInstance().register();
						CloudMessageClient.getInstance()
								.bindDevices();
					} else {
						CloudMessageClient.getInstance()
								.setClientId(AppConfig.CLIENT_TYPE.getTag());
						// When logged in, unregistered devices lose their push flag; otherwise
						// messages are pulled and data refreshed.
						if (AccountManager.getInstance().checkLogin()) {
							resetUnregistered();
						} else {
							CloudMessageClient.getInstance()
									.pullMessages();

							RefreshManager.getInstance()
									.refresh();
						}
					}
				} else {
					// startService is posted to the application's handler instead of being called
					// from this worker thread.
					Runnable runnable = new Runnable() {

						@Override
						public void run() {
							CustomApplication.getInstance().startService(
									XMPPIntentService.getStartIntent());
						}
					};
					CustomApplication.getInstance()
							.getHandler()
							.post(runnable);
				}
			} else {
				// With no devices the client id is the client type tag, replaced by the user id
				// when logged in.
				String uuid = AppConfig.CLIENT_TYPE.getTag();
				if (AccountManager.getInstance().checkLogin()) {
					uuid = AccountManager.getInstance().getUserId();
				}
				CloudMessageClient.getInstance()
						.setClientId(uuid);
			}

			AppPreferences.getInstance().setCloudMessageStarted(true);
		}

	}
}
