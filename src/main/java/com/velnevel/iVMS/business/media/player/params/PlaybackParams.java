/*
 * Bundles a time-range playback request for a local device: the surface holder, server and channel
 * info, start and stop times, and a quality setting that can still be changed after construction.
 */
package com.velnevel.iVMS.business.media.player.params;

import android.view.SurfaceHolder;

import com.velnevel.iVMS.business.video.play.info.PlayInfo;
import com.velnevel.iVMS.business.video.play.info.param.PlaybackChannelInfo;
import com.velnevel.iVMS.business.video.play.info.param.PlaybackServerInfo;
import com.velnevel.iVMS.ui.control.playback.quality.model.QualityConfig;

import java.util.Calendar;

/**
 * 本地设备按时间回放的参数
 */
public class PlaybackParams extends PlayInfo {
    private final PlaybackServerInfo deviceInfo;
    private final PlaybackChannelInfo channelInfo;
    /**
     * The Calendar objects are stored as given, so a caller changing them later changes this
     * request too.
     */
    private final Calendar startTime;
    private final Calendar stopTime;
    /**
     * Quality defaults to off with no config until setQualityConfig is called.
     */
    private boolean qualityEnabled = false;
    private QualityConfig qualityConfig = null;

    public PlaybackParams(SurfaceHolder holder, PlaybackServerInfo deviceInfo,
            PlaybackChannelInfo channelInfo, Calendar startTime, Calendar stopTime) {
        super(holder);
        this.deviceInfo = deviceInfo;
        this.channelInfo = channelInfo;
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    public PlaybackServerInfo getDeviceInfo() {
        return deviceInfo;
    }

    public PlaybackChannelInfo getChannelInfo() {
        return channelInfo;
    }

    @Override
    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getStopTime() {
        return stopTime;
    }

    public void setQualityConfig(boolean enabled, QualityConfig config) {
        // Both values are replaced together; nothing ties the flag to the config being non-null,
        // so enabled can be true with a null config.
        qualityEnabled = enabled;
        qualityConfig = config;
    }

    public boolean isQualityEnabled() {
        return qualityEnabled;
    }

    public QualityConfig getQualityConfig() {
        return qualityConfig;
    }
}
