/*
 * getCameras rereads every stored row on each call and keeps the rows of camera type in id order.
 * It then rebuilds the id cache from them: a cached Camera gets the fresh DeviceInfo, a new id
 * gets a new Camera, and ids no longer stored fall out.
 */
package com.velnevel.iVMS.data.camera;

import android.util.SparseArray;

import com.velnevel.iVMS.data.device.DeviceManager;
import com.velnevel.iVMS.entity.Camera;
import com.velnevel.iVMS.entity.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored devices of type 0. A camera object lives as long as its device, so its requests keep
 * their record files; its device info follows the stored row.
 */
public class CameraRepository {
	private static CameraRepository instance;

	private SparseArray<Camera> cameras = new SparseArray<Camera>();

	private CameraRepository() {
	}

	public static synchronized CameraRepository getInstance() {
		if (instance == null) {
			instance = new CameraRepository();
		}
		return instance;
	}

	public synchronized List<Camera> getCameras() {
		List<Camera> list = new ArrayList<Camera>();
		SparseArray<Camera> found = new SparseArray<Camera>();
		for (DeviceInfo device : DeviceManager.getInstance().getDevices()) {
			if (device.getType() == DeviceInfo.TYPE_CAMERA) {
				Camera camera = cameras.get(device.getId());
				if (camera == null) {
					camera = new Camera(device);
				} else {
					camera.setDevice(device);
				}
				found.put(device.getId(), camera);
				list.add(camera);
			}
		}
		cameras = found;
		return list;
	}

	public synchronized Camera getCamera(int id) {
		getCameras();
		// Refreshes first so the lookup sees the current rows; an id that is missing or not a
		// camera gives null.
		return cameras.get(id);
	}
}
