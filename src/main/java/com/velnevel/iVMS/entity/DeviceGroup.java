package com.velnevel.iVMS.entity;

import java.util.ArrayList;
import java.util.List;

public class DeviceGroup {
	private String name;
	private List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

	public DeviceGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<DeviceInfo> getDevices() {
		return devices;
	}
}
