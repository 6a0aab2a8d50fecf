// Stands in for the device SDK struct NET_DVR_DEVICEINFO_V30 (com.hikvision.netsdk).
package com.hikvision.netsdk;

public class NET_DVR_DEVICEINFO_V30 {
	public byte byStartChan;
}
