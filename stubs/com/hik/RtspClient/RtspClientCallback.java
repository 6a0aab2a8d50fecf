// Stands in for the RTSP client's callback (com.hik.RtspClient.RtspClientCallback).
package com.hik.RtspClient;

public interface RtspClientCallback {
	/** messageType 256: a playback's range has been sent. */
	void onMessageCallBack(int handle, int messageType, int messageCode, int reserved1, int reserved2);

	void onDataCallBack(int handle, int dataType, byte[] data, int len, int playHandle, int reserved, int displayChannel);
}
