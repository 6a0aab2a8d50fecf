/*
 * Returns the token AppPreferences holds, read afresh on each call: the session id a successful
 * login saved, or null before any login and after logout.
 */
package com.velnevel.iVMS.business.media.player.playback.token;

import com.velnevel.iVMS.app.config.AppPreferences;

/**
 * 云端访问token：登录时保存的那一个
 */
public class TokenManager {
    private static TokenManager instance = null;

    public static synchronized TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    public String getToken() {
        return AppPreferences.getInstance().getToken();
    }
}
