/*
 * Wraps a DeviceInfo so that a playback source reports that device's id and name; setDevice can
 * later replace the device.
 */
package com.velnevel.iVMS.entity;

/**
 * A stored device that recordings are played from.
 */
public abstract class PlaybackSource {
	private DeviceInfo device;

	protected PlaybackSource(DeviceInfo device) {
		this.device = device;
	}

	public int getId() {
		return device.getId();
	}

	public String getName() {
		return device.getName();
	}

	public DeviceInfo getDevice() {
		return device;
	}

	public void setDevice(DeviceInfo device) {
		this.device = device;
	}
}
