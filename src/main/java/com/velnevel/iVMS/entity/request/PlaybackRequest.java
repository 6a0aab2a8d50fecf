/*
 * Base of the playback requests. The device id and channel number are fixed at construction, while
 * the record file list and the playback position can change. getChannelName builds a label from
 * the channel number. reset swaps in a fresh empty list and leaves the position untouched.
 */
package com.velnevel.iVMS.entity.request;

import com.velnevel.iVMS.entity.RecordFile;

import java.util.LinkedList;

/**
 * What a window asks the player for: a channel of a device, the record files found for it and the
 * position reached (ms, 0 = none).
 */
public abstract class PlaybackRequest {
	private int deviceId;
	private int channelNo;
	private LinkedList<RecordFile> recordFiles = new LinkedList<RecordFile>();
	private long playbackTime;

	protected PlaybackRequest(int deviceId, int channelNo) {
		this.deviceId = deviceId;
		this.channelNo = channelNo;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public int getChannelNo() {
		return channelNo;
	}

	public String getChannelName() {
		// For channel 3 this gives "Channel 3".
		return "Channel " + channelNo;
	}

	public LinkedList<RecordFile> getRecordFiles() {
		return recordFiles;
	}

	public void setRecordFiles(LinkedList<RecordFile> recordFiles) {
		this.recordFiles = recordFiles;
	}

	public long getPlaybackTime() {
		return playbackTime;
	}

	public void setPlaybackTime(long playbackTime) {
		this.playbackTime = playbackTime;
	}

	public void setStarted(boolean started) {
	}

	/**
	 * Forgets the record files; the position is kept.
	 */
	public void reset() {
		// A new list replaces the old one, so a list handed out earlier by getRecordFiles keeps
		// its entries.
		recordFiles = new LinkedList<RecordFile>();
	}
}
