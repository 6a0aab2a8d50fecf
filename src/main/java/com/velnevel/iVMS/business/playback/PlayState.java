/*
 * Lists the four play states: stop, start, play and pause.
 */
package com.velnevel.iVMS.business.playback;

/**
 * 播放状态
 */
public enum PlayState {
    STOP, START, PLAY, PAUSE
}
