/*
 * Keeps a process-wide unread count for alarm messages and tells listeners whenever it changes.
 * The count changes under the instance lock, but listeners are called only after the lock is
 * released. A listener is therefore never run while that lock is held.
 */
package com.velnevel.iVMS.core.alarm;

import com.velnevel.iVMS.core.message.UnreadMessageSource;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the alarm messages pulled from the cloud that the user has not read yet.
 */
public class AlarmMessageManager implements UnreadMessageSource {
    private static AlarmMessageManager instance;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private int unreadCount = 0;

    public static synchronized AlarmMessageManager getInstance() {
        if (instance == null) {
            instance = new AlarmMessageManager();
        }
        return instance;
    }

    @Override
    public synchronized int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public void addUnreadListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    /**
     * Not part of UnreadMessageSource, so a caller holding only the interface cannot remove
     * itself.
     */
    public void removeUnreadListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addUnreadMessages(int count) {
        // Zero or negative counts are ignored and notify nobody.
        if (count <= 0) {
            return;
        }
        synchronized (this) {
            unreadCount += count;
        }
        notifyListeners();
    }

    /** The alarm page shows the messages: they are read now. */
    public void clearUnread() {
        synchronized (this) {
            // If the count is already zero, return without notifying, so listeners hear only of
            // real changes.
            if (unreadCount == 0) {
                return;
            }
            unreadCount = 0;
        }
        notifyListeners();
    }

    private void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onUnreadCountChanged();
        }
    }
}
