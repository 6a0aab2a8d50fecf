/*
 * Saves one quality config per device, channel and stream type in the playback_settings
 * SharedPreferences file, stored as a comma-joined string and parsed back on read.
 */
package com.velnevel.iVMS.business.config.playback;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnevel.iVMS.app.CustomApplication;
import com.velnevel.iVMS.entity.request.QualityPlaybackRequest;
import com.velnevel.iVMS.ui.control.playback.quality.model.QualityConfig;

/**
 * The quality config saved per camera channel and stream type.
 */
public class PlaybackSettings {
	private static PlaybackSettings instance;

	private PlaybackSettings() {
	}

	public static synchronized PlaybackSettings getInstance() {
		if (instance == null) {
			instance = new PlaybackSettings();
		}
		return instance;
	}

	private SharedPreferences getPreferences() {
		return CustomApplication.getInstance().getSharedPreferences(
				"playback_settings", Context.MODE_PRIVATE);
	}

	private String getKey(QualityPlaybackRequest request) {
		// Example: device 7, channel 1 and stream type 0 give the key quality_7_1_0.
		return "quality_" + request.getDeviceId() + "_" + request.getChannelNo()
				+ "_" + request.getStreamType();
	}

	/**
	 * A null config removes the saved one.
	 */
	public void saveQualityConfig(QualityPlaybackRequest request, QualityConfig config) {
		SharedPreferences.Editor editor = getPreferences().edit();
		if (config == null) {
			editor.remove(getKey(request));
		} else {
			// Stored as resolution,frameRate,bitrate, for example 3,25,2048.
			editor.putString(getKey(request), config.getResolution() + ","
					+ config.getFrameRate() + "," + config.getBitrate());
		}
		editor.commit();
	}

	public QualityConfig getQualityConfig(QualityPlaybackRequest request) {
		String value = getPreferences().getString(getKey(request), null);
		// Null when nothing was saved under this key.
		if (value == null) {
			return null;
		}
		String[] parts = value.split(",");
		// Parts are read back in saved order; a stored value with fewer than three parts or a
		// non-number part throws.
		return new QualityConfig(Integer.parseInt(parts[0]),
				Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}
}
