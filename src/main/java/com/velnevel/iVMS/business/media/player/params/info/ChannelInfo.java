/*
 * Immutable pair of channel number and stream type for one cloud device channel, as LiveParams
 * carries it.
 */
package com.velnevel.iVMS.business.media.player.params.info;

/**
 * 云设备的通道
 */
public class ChannelInfo {
    private final int channelNo;
    private final int streamType;

    public ChannelInfo(int channelNo, int streamType) {
        this.channelNo = channelNo;
        this.streamType = streamType;
    }

    public int getChannelNo() {
        return channelNo;
    }

    public int getStreamType() {
        return streamType;
    }
}
