/*
 * Calls onTimer on every registered playback listener from one shared daemon timer. addListener
 * creates the timer with the first listener, and removeListener cancels it once the list is empty;
 * both hold the instance lock. The timer thread walks the copy-on-write list, so it sees a
 * snapshot while listeners are added or removed.
 */
package com.velnevel.iVMS.business.video.core.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 回放定时器：登记的回放每 intervalMs 收到一次 onTimer
 */
public class EventManager {
    /** 定时间隔(ms) */
    public static int intervalMs = 100;

    private static EventManager instance = null;

    private final CopyOnWriteArrayList<PlaybackListener> listeners = new CopyOnWriteArrayList<PlaybackListener>();
    private Timer timer = null;

    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    public synchronized void addListener(PlaybackListener listener) {
        listeners.addIfAbsent(listener);
        if (timer == null) {
            timer = new Timer("PlaybackTimer", true);
            // The first call comes one interval after start and then repeats at a fixed delay.
            // intervalMs is read only here, so changing it affects only the next timer created.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    for (PlaybackListener l : listeners) {
                        l.onTimer();
                    }
                }
            }, intervalMs, intervalMs);
        }
    }

    public synchronized void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public interface PlaybackListener {
        void onTimer();
    }
}
