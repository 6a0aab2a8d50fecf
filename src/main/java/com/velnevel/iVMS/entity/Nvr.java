/*
 * An NVR source whose channel count comes from its current device info. It hands out one
 * PlainPlaybackRequest per channel number, created on first use and reused after.
 */
package com.velnevel.iVMS.entity;

import android.util.SparseArray;

import com.velnevel.iVMS.entity.request.PlainPlaybackRequest;

public class Nvr extends PlaybackSource {
	private SparseArray<PlainPlaybackRequest> requests = new SparseArray<PlainPlaybackRequest>();

	public Nvr(DeviceInfo device) {
		super(device);
	}

	public int getChannelCount() {
		return getDevice().getChannelCount();
	}

	public PlainPlaybackRequest getPlaybackRequest(int channelNo) {
		PlainPlaybackRequest request = requests.get(channelNo);
		if (request == null) {
			request = new PlainPlaybackRequest(getId(), channelNo);
			requests.put(channelNo, request);
		}
		return request;
	}
}
