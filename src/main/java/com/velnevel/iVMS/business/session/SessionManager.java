/*
 * Keeps the last device id set, readable from any thread through a volatile field; PlayerManager
 * sets it after each successful device login.
 */
package com.velnevel.iVMS.business.session;

/**
 * Remembers the device of the latest device login.
 */
public class SessionManager {
	private static SessionManager instance;

	/**
	 * -1 until the first login sets it.
	 */
	private volatile int currentDeviceId = -1;

	private SessionManager() {
	}

	public static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	public int getCurrentDeviceId() {
		return currentDeviceId;
	}

	public void setCurrentDeviceId(int deviceId) {
		currentDeviceId = deviceId;
	}
}
