// Stands in for the device SDK struct NET_DVR_TIME (com.hikvision.netsdk).
package com.hikvision.netsdk;

public class NET_DVR_TIME {
	public int dwYear, dwMonth, dwDay, dwHour, dwMinute, dwSecond;
}
