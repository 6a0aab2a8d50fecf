/*
 * Stores the cloud server address and passes it, together with the app key, to Shipin7NetSDK;
 * calling init again switches to the new address.
 */
package com.velnevel.iVMS.business.server;

import android.content.Context;

import com.hikvision.shipin7sdk.Shipin7NetSDK;

/**
 * Holds the one cloud server address and points the sign-in SDK at it.
 */
public class ServerManager {
    public static final String CHINA_SERVER = "https://i.ys7.com";
    public static final String INTER_SERVER = "https://i.ezviz7.com";
    private static ServerManager instance;
    /**
     * Volatile so getServerAddress reads the latest value from init without taking the lock; null
     * before the first init.
     */
    private volatile String serverAddress;

    public static synchronized ServerManager getInstance() {
        if (instance == null) {
            instance = new ServerManager();
        }
        return instance;
    }

    public synchronized void init(Context context, String url, String appKey) {
        this.serverAddress = url;
        Shipin7NetSDK.getInstance().setServer(url, appKey);
    }

    public String getServerAddress() {
        return serverAddress;
    }
}
