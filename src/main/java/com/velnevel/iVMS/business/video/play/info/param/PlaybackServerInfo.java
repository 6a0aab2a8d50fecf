/*
 * Immutable carrier of the user ID from a device login, stored unchecked.
 */
package com.velnevel.iVMS.business.video.play.info.param;

/**
 * 本地设备：登录得到的用户ID
 */
public class PlaybackServerInfo {
    private final int userId;

    public PlaybackServerInfo(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }
}
