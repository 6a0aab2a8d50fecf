// Stands in for the device SDK struct NET_DVR_FILECOND (com.hikvision.netsdk).
package com.hikvision.netsdk;

public class NET_DVR_FILECOND {
	public int lChannel, dwFileType = 0xff;
	public NET_DVR_TIME struStartTime = new NET_DVR_TIME(), struStopTime = new NET_DVR_TIME();
}
