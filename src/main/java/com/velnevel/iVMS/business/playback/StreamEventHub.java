/*
 * Passes each poll of PollingScheduler on to the registered stream listeners, and keeps the hub
 * attached to the scheduler only while at least one listener is registered.
 */
package com.velnevel.iVMS.business.playback;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 取流重试事件：有登记者时由 PollingScheduler 每次轮询发出一次 onRetry。
 * 登记和注销只改列表，挂上/摘下 PollingScheduler 在另一个线程里做，
 * 这样持有播放器锁的调用方不会等正在进行的轮询。
 */
public class StreamEventHub implements PollingScheduler.Listener {
    /** 连续这么多次重试事件都没有码流数据时重新取流 */
    public static final int MAX_RETRY_COUNT = 3;

    private static StreamEventHub instance = null;

    /**
     * Copy-on-write, so onPoll walks a snapshot while other threads register or unregister; a
     * listener removed during a poll may still get that poll's onRetry.
     */
    private final CopyOnWriteArrayList<StreamListener> listeners = new CopyOnWriteArrayList<StreamListener>();
    private boolean attached = false;

    public static synchronized StreamEventHub getInstance() {
        if (instance == null) {
            instance = new StreamEventHub();
        }
        return instance;
    }

    public void register(StreamListener listener) {
        // addIfAbsent ignores a repeated registration, so each listener gets at most one onRetry
        // per poll.
        listeners.addIfAbsent(listener);
        updateScheduler();
    }

    public void unregister(StreamListener listener) {
        listeners.remove(listener);
        updateScheduler();
    }

    private void updateScheduler() {
        new Thread("StreamEventHub") {
            @Override
            public void run() {
                // The helper threads may run in any order, but each holds the hub's lock and
                // recomputes from the current list, so the last one to run leaves attached
                // matching the list.
                synchronized (StreamEventHub.this) {
                    boolean wanted = !listeners.isEmpty();
                    if (wanted && !attached) {
                        PollingScheduler.getInstance().addListener(StreamEventHub.this);
                    } else if (!wanted && attached) {
                        PollingScheduler.getInstance().removeListener(StreamEventHub.this);
                    }
                    attached = wanted;
                }
            }
        }.start();
    }

    @Override
    public void onPoll() {
        for (StreamListener listener : listeners) {
            listener.onRetry();
        }
    }

    public interface StreamListener {
        void onRetry();
    }
}
