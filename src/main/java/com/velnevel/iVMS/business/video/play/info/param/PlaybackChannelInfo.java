/*
 * Immutable triple of channel number, stream type and channel type for a device channel. Values
 * are stored as given; nothing limits the stream type to 0 or 1.
 */
package com.velnevel.iVMS.business.video.play.info.param;

/**
 * 本地设备的通道：通道号，码流类型(0主码流，1子码流)，通道类型(3零通道)
 */
public class PlaybackChannelInfo {
    private final int channelNo;
    private final int streamType;
    private final int channelType;

    public PlaybackChannelInfo(int channelNo, int streamType, int channelType) {
        this.channelNo = channelNo;
        this.streamType = streamType;
        this.channelType = channelType;
    }

    public int getChannelNo() {
        return channelNo;
    }

    public int getStreamType() {
        return streamType;
    }

    public int getChannelType() {
        return channelType;
    }
}
