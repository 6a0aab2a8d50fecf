/*
 * Two ways of taking a cloud stream; BasePlayer keeps the chosen one in playbackType, which is
 * null until set.
 */
package com.velnevel.iVMS.business.media.player.playback.state;

/**
 * 云端取流方式
 */
public enum PlaybackType {
    CAS, RTSP
}
