/*
 * Holds three quality values that never change after construction; the tests pass one to
 * PlaybackStream.setQuality, for example (19, 25, 2048).
 */
package com.velnevel.iVMS.ui.control.playback.quality.model;

/**
 * 回放画质：分辨率、帧率、码率
 */
public class QualityConfig {
    private final int resolution;
    private final int frameRate;
    private final int bitrate;

    public QualityConfig(int resolution, int frameRate, int bitrate) {
        this.resolution = resolution;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
    }

    public int getResolution() {
        return resolution;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }
}
