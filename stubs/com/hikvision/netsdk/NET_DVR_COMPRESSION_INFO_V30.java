// Stands in for the device SDK struct NET_DVR_COMPRESSION_INFO_V30 (com.hikvision.netsdk).
package com.hikvision.netsdk;

public class NET_DVR_COMPRESSION_INFO_V30 {
	public byte byResolution;
	public int dwVideoFrameRate, dwVideoBitrate;
}
