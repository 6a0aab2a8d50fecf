/*
 * Keeps, for the app's lifetime, which channel each playback window plays, keyed by the window's
 * serial number. saveWindow creates or updates the window's entry from its current source and
 * request. getChannel and hasChannel look entries up, and clear forgets them all. Every method
 * holds the instance lock. getChannels returns a new list, but the entries in it are the same
 * objects, so changes to them show here.
 */
package com.velnevel.iVMS.data.memory;

import android.util.SparseArray;

import com.velnevel.iVMS.entity.Nvr;
import com.velnevel.iVMS.entity.PlaybackMemoryChannel;
import com.velnevel.iVMS.entity.PlaybackSource;
import com.velnevel.iVMS.entity.request.PlaybackRequest;
import com.velnevel.iVMS.entity.request.QualityPlaybackRequest;
import com.velnevel.iVMS.ui.control.liveview.LiveWindow;

import java.util.ArrayList;

/**
 * The channel each playback window plays, by window index, while the app runs.
 */
public class PlaybackMemory {
	private static PlaybackMemory instance;

	private SparseArray<PlaybackMemoryChannel> channels = new SparseArray<PlaybackMemoryChannel>();

	private PlaybackMemory() {
	}

	public static synchronized PlaybackMemory getInstance() {
		if (instance == null) {
			instance = new PlaybackMemory();
		}
		return instance;
	}

	public synchronized void saveChannel(PlaybackMemoryChannel channel) {
		// A channel saved for the same window index replaces the earlier one.
		channels.put(channel.getWindowIndex(), channel);
	}

	public synchronized PlaybackMemoryChannel getChannel(LiveWindow window) {
		return channels.get(window.getContainer().getWindowSerial());
	}

	/**
	 * Stores the window's source and request with the position reached; a range stored for the
	 * window before is kept.
	 */
	public synchronized void saveWindow(LiveWindow window) {
		PlaybackSource source = window.getSource();
		PlaybackRequest request = window.getRequest();
		int windowIndex = window.getContainer().getWindowSerial();
		// Reusing an existing entry is what keeps its start and stop times, which this method
		// never sets.
		PlaybackMemoryChannel channel = channels.get(windowIndex);
		if (channel == null) {
			channel = new PlaybackMemoryChannel();
			channel.setWindowIndex(windowIndex);
			channels.put(windowIndex, channel);
		}
		// Anything that is not an Nvr is stored as a camera. Only the matching id field is set, so
		// an entry that changes kind keeps its old id in the other field.
		if (source instanceof Nvr) {
			channel.setType(PlaybackMemoryChannel.TYPE_NVR);
			channel.setNvrId(source.getId());
		} else {
			channel.setType(PlaybackMemoryChannel.TYPE_CAMERA);
			channel.setCameraId(source.getId());
		}
		// Only quality requests carry a stream type; otherwise the stored stream type stays as it
		// was.
		if (request instanceof QualityPlaybackRequest) {
			channel.setStreamType(((QualityPlaybackRequest) request).getStreamType());
		}
		channel.setChannelNo(request.getChannelNo());
		channel.setPlaybackTime(request.getPlaybackTime());
	}

	public synchronized void removeWindow(LiveWindow window) {
		channels.remove(window.getContainer().getWindowSerial());
	}

	public synchronized ArrayList<PlaybackMemoryChannel> getChannels() {
		ArrayList<PlaybackMemoryChannel> list = new ArrayList<PlaybackMemoryChannel>();
		for (int i = 0; i < channels.size(); i++) {
			list.add(channels.valueAt(i));
		}
		return list;
	}

	public synchronized boolean hasChannel(int windowIndex) {
		return channels.get(windowIndex) != null;
	}

	public synchronized void clear() {
		channels.clear();
	}
}
