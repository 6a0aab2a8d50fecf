// Stands in for the RTSP client's absolute time struct (com.hik.RtspClient.ABS_TIME); dwMonth counts from 1.
package com.hik.RtspClient;

public class ABS_TIME {
	public int dwYear, dwMonth, dwDay, dwHour, dwMinute, dwSecond;
}
