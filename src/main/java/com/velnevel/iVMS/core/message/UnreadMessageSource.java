/*
 * onUnreadCountChanged carries no value, so listeners reread getUnreadCount.
 */
package com.velnevel.iVMS.core.message;

/**
 * A source of messages the user has not read yet.
 */
public interface UnreadMessageSource {
    int getUnreadCount();

    void addUnreadListener(Listener listener);

    interface Listener {
        void onUnreadCountChanged();
    }
}
