/*
 * A group of devices; getDevices returns the live list, which callers fill directly.
 */
package com.velnevel.iVMS.entity;

import java.util.ArrayList;
import java.util.List;

public class DeviceGroup {
	private List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

	public List<DeviceInfo> getDevices() {
		return devices;
	}
}
