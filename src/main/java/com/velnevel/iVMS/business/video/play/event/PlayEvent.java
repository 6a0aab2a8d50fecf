/*
 * Defines the event codes and the listener interface whose onPlayEvent receives one of them.
 */
package com.velnevel.iVMS.business.video.play.event;

/**
 * 播放事件
 */
public class PlayEvent {
    /** 画面开始显示 */
    public static final int DISPLAY_START = 1;
    /** 播放停止 */
    public static final int STOPPED = 2;

    public interface PlayEventListener {
        void onPlayEvent(int event);
    }
}
