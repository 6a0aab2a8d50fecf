/*
 * Adds to PlayInfo the two parts a device preview needs. The server info carries the login user
 * ID, and the channel info picks the channel, stream and channel type. Both are fixed at
 * construction, and nothing here checks them for null.
 */
package com.velnevel.iVMS.business.video.play.info;

import android.view.SurfaceHolder;

import com.velnevel.iVMS.business.video.play.info.param.PlaybackChannelInfo;
import com.velnevel.iVMS.business.video.play.info.param.PlaybackServerInfo;

/**
 * 本地设备预览信息
 */
public class PlayerRealInfo extends PlayInfo {
    private final PlaybackServerInfo serverInfo;
    private final PlaybackChannelInfo channelInfo;

    public PlayerRealInfo(SurfaceHolder holder, PlaybackServerInfo serverInfo,
            PlaybackChannelInfo channelInfo) {
        super(holder);
        this.serverInfo = serverInfo;
        this.channelInfo = channelInfo;
    }

    public PlaybackServerInfo getServerInfo() {
        return serverInfo;
    }

    public PlaybackChannelInfo getChannelInfo() {
        return channelInfo;
    }
}
