/*
 * Exposes app-wide data through a lazily created, synchronized singleton; the server address is
 * read from ServerManager on every call, never cached here.
 */
package com.velnevel.iVMS.app.data;

import com.velnevel.iVMS.business.server.ServerManager;

/**
 * Read-only view of app-wide data.
 */
public class AppData {
    private static AppData instance;

    public static synchronized AppData getInstance() {
        if (instance == null) {
            instance = new AppData();
        }
        return instance;
    }

    public String getServerAddress() {
        return ServerManager.getInstance().getServerAddress();
    }
}
