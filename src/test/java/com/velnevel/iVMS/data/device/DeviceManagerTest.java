/*
 * Checks that devices saved through the device manager read back with every field intact. It also
 * checks that the same ids are visible through the grouped device list and through the camera and
 * NVR repositories. A camera and a cloud NVR are added, the NVR is then updated in place, and each
 * view is queried by id.
 */
package com.velnevel.iVMS.data.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnevel.iVMS.data.camera.CameraRepository;
import com.velnevel.iVMS.data.nvr.NvrRepository;
import com.velnevel.iVMS.entity.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

	/**
	 * Builds a device with fixed connection details; the serial is "DS" plus the name, so the two
	 * devices get different serials.
	 */
	private DeviceInfo device(String name, int type, boolean cloud) {
		DeviceInfo device = new DeviceInfo();
		device.setName(name);
		device.setIp("127.0.0.1");
		device.setPort(8000);
		device.setUserName("admin");
		device.setPassword("pw");
		device.setSerial("DS" + name);
		device.setType(type);
		device.setChannelCount(4);
		device.setCloudDevice(cloud);
		return device;
	}

	@Test
	public void storesAndReadsDevices() {
		DeviceManager manager = DeviceManager.getInstance();
		// Relies on the store starting empty, so the later size of 2 counts only the devices added
		// here.
		assertFalse(manager.hasDevices());
		DeviceInfo camera = device("cam", DeviceInfo.TYPE_CAMERA, false);
		DeviceInfo nvr = device("nvr", DeviceInfo.TYPE_NVR, true);
		assertTrue(manager.updateDevice(camera, true));
		assertTrue(manager.updateDevice(nvr, true));

		// Updating with false changes the stored NVR rather than adding a third entry: the list
		// still holds two devices and the push state reads back as 1.
		nvr.setPushState(1);
		assertTrue(manager.updateDevice(nvr, false));
		List<DeviceInfo> devices = manager.getDevices();
		assertEquals(2, devices.size());
		// Index 1 holds the NVR, so the list keeps the order in which the devices were added.
		DeviceInfo read = devices.get(1);
		assertEquals(nvr.getId(), read.getId());
		assertEquals("nvr", read.getName());
		assertEquals("127.0.0.1", read.getIp());
		assertEquals(8000, read.getPort());
		assertEquals("admin", read.getUserName());
		assertEquals("pw", read.getPassword());
		assertEquals("DSnvr", read.getSerial());
		assertEquals(4, read.getChannelCount());
		assertEquals(1, read.getPushState());
		assertTrue(read.isCloudDevice());

		// Groups follow device type, with the camera in the first group and the NVR in the second.
		assertEquals("cam", manager.getDeviceGroups().get(0).getDevices().get(0).getName());
		assertEquals("nvr", manager.getDeviceGroups().get(1).getDevices().get(0).getName());
		assertEquals("cam", CameraRepository.getInstance().getCamera(camera.getId()).getName());
		// The camera repository gives null for an NVR's id instead of building a camera from it.
		assertEquals(null, CameraRepository.getInstance().getCamera(nvr.getId()));
		assertEquals(4, NvrRepository.getInstance().getNvr(nvr.getId()).getChannelCount());
	}
}
