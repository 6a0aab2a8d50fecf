/*
 * A PlaybackRequest made only of a device id and a channel number, with no fields of its own.
 */
package com.velnevel.iVMS.entity.request;

/**
 * A request for an NVR channel, played without quality settings.
 */
public class PlainPlaybackRequest extends PlaybackRequest {
	public PlainPlaybackRequest(int deviceId, int channelNo) {
		super(deviceId, channelNo);
	}
}
