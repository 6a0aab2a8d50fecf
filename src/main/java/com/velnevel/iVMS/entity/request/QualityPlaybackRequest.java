/*
 * A PlaybackRequest that adds a stream type and a quality config, and fills the config from
 * PlaybackSettings when it is built.
 */
package com.velnevel.iVMS.entity.request;

import com.velnevel.iVMS.business.config.playback.PlaybackSettings;
import com.velnevel.iVMS.ui.control.playback.quality.model.QualityConfig;

/**
 * A request for a camera stream; it may carry a quality config, loaded from the saved settings.
 */
public class QualityPlaybackRequest extends PlaybackRequest {
	private int streamType;
	private QualityConfig qualityConfig;

	public QualityPlaybackRequest(int deviceId, int channelNo, int streamType) {
		super(deviceId, channelNo);
		this.streamType = streamType;
		// This runs after streamType and the super fields are set, because this request itself is
		// passed to PlaybackSettings for the lookup.
		this.qualityConfig = PlaybackSettings.getInstance().getQualityConfig(this);
	}

	public int getStreamType() {
		return streamType;
	}

	public QualityConfig getQualityConfig() {
		return qualityConfig;
	}

	public void setQualityConfig(QualityConfig qualityConfig) {
		this.qualityConfig = qualityConfig;
	}

	public void resetQualityConfig() {
		// After this, getQualityConfig returns null until setQualityConfig is called.
		qualityConfig = null;
	}
}
