/*
 * Mutable record of one stored device, mirroring a row of the device table field by field.
 * DeviceManager fills it from a cursor and writes every field back on save. An id of 0 or less
 * means the device is not yet stored, and saving sets the new id.
 */
package com.velnevel.iVMS.entity;

/**
 * A stored device: type 0 is a camera (encoder), type 1 an NVR.
 */
public class DeviceInfo {
	public static final int TYPE_CAMERA = 0;
	public static final int TYPE_NVR = 1;

	/**
	 * 0 until the device is first stored.
	 */
	private int id;
	private String name;
	private String ip;
	private int port;
	private String userName;
	private String password;
	private String serial;
	/**
	 * 0 for a camera and 1 for an NVR; the repositories skip any other value.
	 */
	private int type;
	private int channelCount;
	private int pushState;
	/**
	 * Stored as 1 or 0 in the cloud column; DeviceManager groups devices by it.
	 */
	private boolean cloudDevice;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public int getPushState() {
		return pushState;
	}

	public void setPushState(int pushState) {
		this.pushState = pushState;
	}

	public boolean isCloudDevice() {
		return cloudDevice;
	}

	public void setCloudDevice(boolean cloudDevice) {
		this.cloudDevice = cloudDevice;
	}
}
