/*
 * A camera source that hands out one QualityPlaybackRequest per stream type and channel, creating
 * it on first use and reusing it after.
 */
package com.velnevel.iVMS.entity;

import android.util.SparseArray;

import com.velnevel.iVMS.entity.request.QualityPlaybackRequest;

public class Camera extends PlaybackSource {
	// One request per stream type and channel, so a window that plays the channel again finds
	// its record files.
	private SparseArray<QualityPlaybackRequest> requests = new SparseArray<QualityPlaybackRequest>();

	public Camera(DeviceInfo device) {
		super(device);
	}

	public QualityPlaybackRequest getPlaybackRequest(int streamType, int channelNo) {
		// Combined key: for example, stream 1 and channel 5 give 1005. The key stays unique while
		// channel numbers run from 0 to 999.
		int key = streamType * 1000 + channelNo;
		QualityPlaybackRequest request = requests.get(key);
		if (request == null) {
			request = new QualityPlaybackRequest(getId(), channelNo, streamType);
			requests.put(key, request);
		}
		return request;
	}
}
