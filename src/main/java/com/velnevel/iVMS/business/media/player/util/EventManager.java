/*
 * Runs one daemon timer shared by all registered listeners, calling each listener's onPlaybackEnd
 * every intervalMs on the timer thread. The timer starts with the first registration and is
 * cancelled when the last listener leaves, so a later register starts a fresh one.
 */
package com.velnevel.iVMS.business.media.player.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 回放检查：登记的回放每 intervalMs 收到一次 onPlaybackEnd，检查是否放完并报告进度
 */
public class EventManager {
    /** 检查间隔(ms) */
    public static int intervalMs = 1000;

    private static EventManager instance = null;

    private final CopyOnWriteArrayList<PlaybackListener> listeners = new CopyOnWriteArrayList<PlaybackListener>();
    private Timer timer = null;

    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    public synchronized void register(PlaybackListener listener) {
        // addIfAbsent keeps one listener from being called twice per tick.
        listeners.addIfAbsent(listener);
        if (timer == null) {
            timer = new Timer("PlaybackEvent", true);
            // intervalMs is read when the timer is created, so changing it only affects a timer
            // started afterwards.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    for (PlaybackListener l : listeners) {
                        l.onPlaybackEnd();
                    }
                }
            }, intervalMs, intervalMs);
        }
    }

    public synchronized void unregister(PlaybackListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public interface PlaybackListener {
        void onPlaybackEnd();
    }
}
