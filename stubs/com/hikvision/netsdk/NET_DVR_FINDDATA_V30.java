// Stands in for the device SDK struct NET_DVR_FINDDATA_V30 (com.hikvision.netsdk).
package com.hikvision.netsdk;

public class NET_DVR_FINDDATA_V30 {
	public NET_DVR_TIME struStartTime = new NET_DVR_TIME(), struStopTime = new NET_DVR_TIME();
}
