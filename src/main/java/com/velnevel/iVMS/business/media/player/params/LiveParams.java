/*
 * Bundles what a cloud device live view needs: the surface holder passed to PlayInfo plus the
 * device, channel and service details, all fixed at construction.
 */
package com.velnevel.iVMS.business.media.player.params;

import android.view.SurfaceHolder;

import com.velnevel.iVMS.business.media.player.params.info.ChannelInfo;
import com.velnevel.iVMS.business.media.player.params.info.DeviceInfo;
import com.velnevel.iVMS.business.media.player.params.info.ServiceInfo;
import com.velnevel.iVMS.business.video.play.info.PlayInfo;

/**
 * 云设备预览参数
 */
public class LiveParams extends PlayInfo {
    private final DeviceInfo deviceInfo;
    private final ChannelInfo channelInfo;
    private final ServiceInfo serviceInfo;

    public LiveParams(SurfaceHolder holder, DeviceInfo deviceInfo, ChannelInfo channelInfo,
            ServiceInfo serviceInfo) {
        // PlayInfo keeps the holder; BasePlayer treats a missing holder as invalid play info and
        // refuses to start.
        super(holder);
        this.deviceInfo = deviceInfo;
        this.channelInfo = channelInfo;
        this.serviceInfo = serviceInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }
}
