/*
 * Mutable record of what one playback window shows: its source kind and id, channel, stream type,
 * time range and position. Only the id field that matches the type is meaningful. startTime and
 * stopTime are set by nothing in this class, so they start at 0.
 */
package com.velnevel.iVMS.entity;

/**
 * The channel a playback window plays: type 0 a camera, 1 an NVR channel. Times are in ms; a
 * start and stop time of 0 mean the default range.
 */
public class PlaybackMemoryChannel {
	public static final int TYPE_CAMERA = 0;
	public static final int TYPE_NVR = 1;

	private int type;
	private int cameraId;
	private int nvrId;
	/**
	 * Set only for camera entries saved from a quality request; otherwise it stays 0 or keeps its
	 * last value.
	 */
	private int streamType;
	private int channelNo;
	private long startTime;
	private long stopTime;
	private int windowIndex;
	/**
	 * Position reached, copied from the window's request by saveWindow.
	 */
	private long playbackTime;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCameraId() {
		return cameraId;
	}

	public void setCameraId(int cameraId) {
		this.cameraId = cameraId;
	}

	public int getNvrId() {
		return nvrId;
	}

	public void setNvrId(int nvrId) {
		this.nvrId = nvrId;
	}

	public int getStreamType() {
		return streamType;
	}

	public void setStreamType(int streamType) {
		this.streamType = streamType;
	}

	public int getChannelNo() {
		return channelNo;
	}

	public void setChannelNo(int channelNo) {
		this.channelNo = channelNo;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getStopTime() {
		return stopTime;
	}

	public int getWindowIndex() {
		return windowIndex;
	}

	public void setWindowIndex(int windowIndex) {
		this.windowIndex = windowIndex;
	}

	public long getPlaybackTime() {
		return playbackTime;
	}

	public void setPlaybackTime(long playbackTime) {
		this.playbackTime = playbackTime;
	}
}
