/*
 * Keeps the application context for the business layer and makes sure DeviceManager's instance is
 * created during init.
 */
package com.velnevel.iVMS.business.core;

import android.content.Context;

import com.velnevel.iVMS.data.device.DeviceManager;

/**
 * Readies the business layer: keeps the application context and opens the device store.
 */
public class BusinessManager {

	private static BusinessManager instance = new BusinessManager();

	private Context context;

	public static BusinessManager getInstance() {
		return instance;
	}

	public void init(Context context) {
		// The application context is kept rather than the caller's, so no activity is held.
		this.context = context.getApplicationContext();
		DeviceManager.getInstance();
	}

	public Context getContext() {
		return context;
	}
}
