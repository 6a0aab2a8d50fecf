/*
 * Single receiver for the device SDK's exception callbacks. It passes each callback's type, user
 * ID and handle to every registered playback listener. Registering the same listener twice keeps
 * one entry, and the copy-on-write list lets the callback thread iterate while playbacks register
 * and unregister.
 */
package com.velnevel.iVMS.common;

import com.hikvision.netsdk.ExceptionCallBack;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 设备SDK的异常回调，转发给登记的回放
 */
public class PlaybackExceptionManager implements ExceptionCallBack {
    private static PlaybackExceptionManager instance = null;

    private final CopyOnWriteArrayList<PlaybackExceptionListener> listeners = new CopyOnWriteArrayList<PlaybackExceptionListener>();

    public static synchronized PlaybackExceptionManager getInstance() {
        if (instance == null) {
            instance = new PlaybackExceptionManager();
        }
        return instance;
    }

    public void register(PlaybackExceptionListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregister(PlaybackExceptionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void fExceptionCallBack(int iType, int iUserID, int iHandle) {
        // No filtering happens here: each listener gets every callback, whatever its user ID or
        // handle.
        for (PlaybackExceptionListener listener : listeners) {
            listener.onPlaybackException(iType, iUserID, iHandle);
        }
    }

    public interface PlaybackExceptionListener {
        void onPlaybackException(int type, int userId, int handle);
    }
}
