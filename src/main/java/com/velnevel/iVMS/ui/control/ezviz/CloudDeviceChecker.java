/*
 * Tells whether the device chosen in the current session is a cloud device, through a lazily
 * created singleton. isCurrentDeviceCloud searches every device group of DeviceManager for the
 * session's device id and returns false when no device matches. isCloudSerial applies that check
 * only to serials that start with "CS", ignoring letter case.
 */
package com.velnevel.iVMS.ui.control.ezviz;

import com.velnevel.iVMS.business.session.SessionManager;
import com.velnevel.iVMS.data.device.DeviceManager;
import com.velnevel.iVMS.entity.DeviceGroup;
import com.velnevel.iVMS.entity.DeviceInfo;

public class CloudDeviceChecker {
    /**
     * Volatile, so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile CloudDeviceChecker instance;

    private CloudDeviceChecker() {
    }

    public static CloudDeviceChecker getInstance() {
        if (instance == null) {
            synchronized (CloudDeviceChecker.class) {
                if (instance == null) {
                    instance = new CloudDeviceChecker();
                }
            }
        }

        return instance;
    }

    public boolean isCurrentDeviceCloud() {
        DeviceInfo device = findDevice(SessionManager.getInstance().getCurrentDeviceId());
        return device != null && device.isCloudDevice();
    }

    private DeviceInfo findDevice(int deviceId) {
        DeviceInfo d = null;

        synchronized (instance) {
            outerLoop:
            for (DeviceGroup group : DeviceManager.getInstance().getDeviceGroups()) {
                for (DeviceInfo device : group.getDevices()) {
                    if (deviceId == device.getId()) {
                        d = device;
                        break outerLoop;
                    }
                }
            }
        }

        return d;
    }

    public boolean isCloudSerial(String serial) {
        // Serial must be non-null; any other prefix returns false without the lookup.
        if (serial.toUpperCase().startsWith("CS")) {
            return isCurrentDeviceCloud();
        }
        return false;
    }
}
