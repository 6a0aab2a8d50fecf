// Stands in for the cloud stream client's callback (com.hik.CASClient.CASClientCallback).
package com.hik.CASClient;

public interface CASClientCallback {
	void onMessageCallBack(int sessionHandle, int messageType, int messageCode, int reserved1, int reserved2, int reserved3);

	/** dataType 1 header, 2 stream data, 100 end of a playback (data null). */
	void onDataCallBack(int sessionHandle, int userData, int dataType, byte[] data, int length);

	void onP2PStatus(int sessionHandle, int status);
}
