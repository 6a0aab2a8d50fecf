/*
 * Base for time-range playback players: isLive is always false. Callers attach one progress,
 * error, stall and play-time callback each, and each setter replaces the earlier one. getPlayTime
 * turns the player's frame timestamp into wall-clock time by adding it to the start time of the
 * play info.
 */
package com.velnevel.iVMS.business.playback;

import com.velnevel.iVMS.business.media.player.util.EventManager;
import com.velnevel.iVMS.business.video.play.info.PlayInfo;

import java.util.Calendar;

/**
 * 按时间回放的基类
 */
public abstract class PlaybackBase extends BasePlayer {
    /** 网络码流已经送完，暂停和恢复只作用于解码 */
    protected volatile boolean softPlay = false;
    /**
     * Null until a subclass assigns it; there is no setter for this field or for timerListener
     * here.
     */
    protected EventManager.PlaybackListener playEventListener = null;
    protected com.velnevel.iVMS.business.video.core.util.EventManager.PlaybackListener timerListener = null;
    protected ProgressListener progressListener = null;
    protected ErrorListener errorListener = null;
    protected PlayCallback playCallback = null;
    protected PlayTimeCallback playTimeCallback = null;

    protected PlaybackBase(PlayInfo playInfo) {
        super(playInfo);
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setPlayCallback(PlayCallback callback) {
        playCallback = callback;
    }

    public void setPlayTimeCallback(PlayTimeCallback callback) {
        playTimeCallback = callback;
    }

    /**
     * 当前画面的时间(ms，开始时间加上码流里的时间)，没有画面时为-1
     */
    public long getPlayTime() {
        long frameTime = getPlayTimestamp();
        Calendar startTime = getPlayInfo().getStartTime();
        // Example: a start time of 10:00:00.000 and a frame timestamp of 5000 give 10:00:05.000 in
        // milliseconds; a negative timestamp or a missing start time gives -1.
        return (frameTime < 0 || null == startTime) ? -1L : startTime.getTimeInMillis() + frameTime;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    public interface ProgressListener {
        void onProgress(long time);
    }

    public interface ErrorListener {
        void onPlayBackExceptionBG();
    }

    public interface PlayCallback {
        void onStreamStalled();
    }

    public interface PlayTimeCallback {
        void onPlayTime(long time);
    }
}
