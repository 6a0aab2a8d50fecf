/*
 * Asks CloudMessageClient, one device at a time, whether the service has each stored device bound
 * under the current client id, and writes the answer back through DeviceManager, making one
 * service call per device.
 */
package com.velnevel.iVMS.business.core;

import com.velnevel.iVMS.business.cloudmessage.CloudMessageClient;
import com.velnevel.iVMS.data.device.DeviceManager;
import com.velnevel.iVMS.entity.DeviceInfo;

/**
 * Reloads the stored devices' push states from the cloud message service.
 */
public class RefreshManager {

	private static RefreshManager instance = new RefreshManager();

	public static RefreshManager getInstance() {
		return instance;
	}

	/** Each device's push state becomes 1 when the service has it bound, else 0; changes are saved. */
	public void refresh() {
		for (DeviceInfo device : DeviceManager.getInstance().getDevices()) {
			int state = CloudMessageClient.getInstance().isRegistered(device) ? 1 : 0;
			// Only a changed state is written, so a refresh that finds no change saves nothing.
			if (device.getPushState() != state) {
				device.setPushState(state);
				DeviceManager.getInstance().updateDevice(device, false);
			}
		}
	}
}
