/*
 * Wraps CloudMessageServer calls under one client id, which starts as the client type tag from
 * AppConfig and can be replaced, plus a device token used for registration. Binding results are
 * mirrored into each stored device's push state through DeviceManager, and the number of pulled
 * messages is added to AlarmMessageManager's unread total.
 */
package com.velnevel.iVMS.business.cloudmessage;

import com.hikvision.cloudmessage.CloudMessageServer;
import com.velnevel.iVMS.common.config.AppConfig;
import com.velnevel.iVMS.core.alarm.AlarmMessageManager;
import com.velnevel.iVMS.data.device.DeviceManager;
import com.velnevel.iVMS.entity.DeviceInfo;

/**
 * This client's side of the cloud message service: registration, device push bindings and pulling
 * pending alarm messages, all under the current client id.
 */
public class CloudMessageClient {

	private static CloudMessageClient instance = new CloudMessageClient();

	private String clientId = AppConfig.CLIENT_TYPE.getTag();

	private String deviceToken;

	public static CloudMessageClient getInstance() {
		return instance;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public boolean register() {
		// deviceToken stays null until setDeviceToken is called, and is passed on as it is.
		return CloudMessageServer.getInstance().register(clientId, deviceToken);
	}

	/** Binds every stored device; each bound one gets push state 1, saved. */
	public void bindDevices() {
		for (DeviceInfo device : DeviceManager.getInstance().getDevices()) {
			// A device whose bind fails keeps its old push state and is not saved again.
			if (CloudMessageServer.getInstance().bind(clientId, device.getSerial())) {
				device.setPushState(1);
				DeviceManager.getInstance().updateDevice(device, false);
			}
		}
	}

	public boolean isRegistered(DeviceInfo device) {
		return CloudMessageServer.getInstance().isBound(clientId, device.getSerial());
	}

	public void unbindAll() {
		CloudMessageServer.getInstance().unbindAll(clientId);
	}

	/** Fetches the pending messages; they count as unread alarm messages. */
	public int pullMessages() {
		// Only the number of pulled messages is used; their content is not kept here.
		int count = CloudMessageServer.getInstance().pull(clientId).size();
		AlarmMessageManager.getInstance().addUnreadMessages(count);
		return count;
	}
}
