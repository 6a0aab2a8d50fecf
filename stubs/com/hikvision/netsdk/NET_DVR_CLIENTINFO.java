// Stands in for the device SDK struct NET_DVR_CLIENTINFO (com.hikvision.netsdk).
package com.hikvision.netsdk;

public class NET_DVR_CLIENTINFO {
	public int lChannel, lLinkMode;
	public String sMultiCastIP;
}
