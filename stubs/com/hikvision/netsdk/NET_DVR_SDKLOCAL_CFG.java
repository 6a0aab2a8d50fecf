// Stands in for the device SDK struct NET_DVR_SDKLOCAL_CFG (com.hikvision.netsdk).
package com.hikvision.netsdk;

public class NET_DVR_SDKLOCAL_CFG {
	public byte byEnableAbilityParse, byCompatibleType;
	public byte[] byProtectKey = new byte[128];
}
