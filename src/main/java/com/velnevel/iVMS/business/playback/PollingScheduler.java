/*
 * Runs one shared background thread that, while any listener is registered, sleeps intervalMs and
 * then calls onPoll on every listener in the order they were added. The first addListener after a
 * stop creates the thread, and the removeListener that empties the list ends it and waits for it
 * to finish.
 */
package com.velnevel.iVMS.business.playback;

import java.util.ArrayList;

class PollingScheduler implements Runnable {

    /**
     * 实例
     */
    private static PollingScheduler instance = null;

    /**
     * 线程
     */
    private Thread thread = null;

    /**
     * 是否已经停止
     */
    private volatile boolean stopped = false;

    /**
     * 监听器
     */
    private final ArrayList<Listener> listeners = new ArrayList<Listener>();

    /**
     * 调度间隔(ms)
     */
    public static int intervalMs = 1000;

    public static int pollCount = 30;

    /**
     * 获取实例
     *
     * @return 实例对象
     */
    public static synchronized PollingScheduler getInstance() {
        if (instance == null) {
            instance = new PollingScheduler();
        }

        return instance;
    }

    /**
     * 添加监听器
     *
     * @param listener 监听器
     */
    public synchronized void addListener(Listener listener) {
        synchronized (listeners) {
            // A listener added twice is kept twice and polled twice per round; removeListener
            // takes out one copy.
            listeners.add(listener);
        }

        if (thread == null) {
            this.stopped = false;

            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * 删除监听器
     *
     * @param listener 监听器
     */
    public synchronized void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }

        if (listeners.isEmpty()) {
            stopped = true;

            try {
                if (thread != null) {
                    // join blocks the caller until the worker sees stopped, which can take up to
                    // one interval plus a last round of onPoll calls.
                    thread.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            thread = null;
        }
    }

    @Override
    public void run() {
        while (true) {
            if (stopped) {
                break;
            }

            try {
                // intervalMs is read on every round, so a change takes effect at the next sleep.
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Listeners are polled while the list lock is held, so add and remove wait until the
            // round ends.
            synchronized (listeners) {
                for (Listener listener : listeners) {
                    listener.onPoll();
                }
            }
        }
    }

    public interface Listener {
        void onPoll();
    }

}
