/*
 * Shows that the cloud checker answers only for the device the session currently points at. A
 * serial counts as cloud only when that device is a cloud device and the serial matches its own,
 * ignoring case. Changing the session's device id changes the answers without any other call.
 */
package com.velnevel.iVMS.ui.control.ezviz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnevel.iVMS.business.session.SessionManager;
import com.velnevel.iVMS.data.device.DeviceManager;
import com.velnevel.iVMS.entity.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudDeviceCheckerTest {

    /**
     * Stores a device with only a name, a serial and the cloud flag, and returns the id that
     * updateDevice gave it.
     */
    private int addDevice(String name, boolean cloud) {
        DeviceInfo device = new DeviceInfo();
        device.setName(name);
        device.setSerial(cloud ? "cs0001" : "DS0002");
        device.setCloudDevice(cloud);
        DeviceManager.getInstance().updateDevice(device, true);
        return device.getId();
    }

    @Test
    public void answersForTheSessionDevice() {
        int cloud = addDevice("cloud", true);
        int local = addDevice("local", false);
        CloudDeviceChecker checker = CloudDeviceChecker.getInstance();

        SessionManager.getInstance().setCurrentDeviceId(cloud);
        assertTrue(checker.isCurrentDeviceCloud());
        assertTrue(checker.isCloudSerial("cs0001"));
        assertTrue(checker.isCloudSerial("CS0001"));
        assertFalse(checker.isCloudSerial("DS0002"));

        SessionManager.getInstance().setCurrentDeviceId(local);
        assertFalse(checker.isCurrentDeviceCloud());
        // The same serial stops counting as cloud once the session points at the local device.
        assertFalse(checker.isCloudSerial("cs0001"));

        // An id 100 past the last one matches no stored device, so no serial counts as cloud.
        SessionManager.getInstance().setCurrentDeviceId(local + 100);
        assertFalse(checker.isCloudSerial("cs0001"));
    }
}
