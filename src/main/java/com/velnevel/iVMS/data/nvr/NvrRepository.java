/*
 * getNvrs rereads every stored row and keeps the rows of NVR type in id order. A cached Nvr gets
 * the fresh DeviceInfo and keeps its per-channel requests, and a new id gets a new Nvr.
 */
package com.velnevel.iVMS.data.nvr;

import android.util.SparseArray;

import com.velnevel.iVMS.data.device.DeviceManager;
import com.velnevel.iVMS.entity.Nvr;
import com.velnevel.iVMS.entity.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored devices of type 1. An NVR object lives as long as its device, so its requests keep
 * their record files; its device info follows the stored row.
 */
public class NvrRepository {
	private static NvrRepository instance;

	private SparseArray<Nvr> nvrs = new SparseArray<Nvr>();

	private NvrRepository() {
	}

	public static synchronized NvrRepository getInstance() {
		if (instance == null) {
			instance = new NvrRepository();
		}
		return instance;
	}

	public synchronized List<Nvr> getNvrs() {
		List<Nvr> list = new ArrayList<Nvr>();
		SparseArray<Nvr> found = new SparseArray<Nvr>();
		for (DeviceInfo device : DeviceManager.getInstance().getDevices()) {
			if (device.getType() == DeviceInfo.TYPE_NVR) {
				Nvr nvr = nvrs.get(device.getId());
				if (nvr == null) {
					nvr = new Nvr(device);
				} else {
					nvr.setDevice(device);
				}
				found.put(device.getId(), nvr);
				list.add(nvr);
			}
		}
		// Devices deleted since the last call drop out here, along with their requests.
		nvrs = found;
		return list;
	}

	public synchronized Nvr getNvr(int id) {
		getNvrs();
		// Refreshes first; an id that is missing or not an NVR gives null.
		return nvrs.get(id);
	}
}
