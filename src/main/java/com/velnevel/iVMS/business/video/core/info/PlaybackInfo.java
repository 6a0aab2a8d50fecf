/*
 * Adds a start time and an end time to the live parameters; the overridden getStartTime returns
 * the start given here.
 */
package com.velnevel.iVMS.business.video.core.info;

import android.view.SurfaceHolder;

import com.velnevel.iVMS.business.media.player.params.LiveParams;
import com.velnevel.iVMS.business.media.player.params.info.ChannelInfo;
import com.velnevel.iVMS.business.media.player.params.info.DeviceInfo;
import com.velnevel.iVMS.business.media.player.params.info.ServiceInfo;

import java.util.Calendar;

/**
 * 云设备按时间回放的参数
 */
public class PlaybackInfo extends LiveParams {
    private final Calendar startTime;
    private final Calendar endTime;

    public PlaybackInfo(SurfaceHolder holder, DeviceInfo deviceInfo, ChannelInfo channelInfo,
            ServiceInfo serviceInfo, Calendar startTime, Calendar endTime) {
        super(holder, deviceInfo, channelInfo, serviceInfo);
        // Both Calendar objects are kept as passed, not copied, so later changes made by the
        // caller show through these getters.
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }
}
