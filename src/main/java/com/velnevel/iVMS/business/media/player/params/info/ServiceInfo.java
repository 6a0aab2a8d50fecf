/*
 * Immutable wrapper for one server URL, set at construction.
 */
package com.velnevel.iVMS.business.media.player.params.info;

/**
 * 云服务：取token的认证地址
 */
public class ServiceInfo {
    private final String serverUrl;

    public ServiceInfo(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
