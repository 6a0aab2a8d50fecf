// Stands in for the device SDK's exception callback (com.hikvision.netsdk).
package com.hikvision.netsdk;

public interface ExceptionCallBack {
	void fExceptionCallBack(int iType, int iUserID, int iHandle);
}
