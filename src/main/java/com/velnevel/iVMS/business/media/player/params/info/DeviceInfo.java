/*
 * Holds a cloud device's connection details for a live view: serial and videoType fixed at
 * construction, then LAN, WAN, server and RTSP addresses, user name and keys filled in through
 * grouped setters. Fields never set stay null or 0, and the getters return them as they are.
 */
package com.velnevel.iVMS.business.media.player.params.info;

/**
 * 云设备：序列号、取流方式(videoType 0外网，1局域网，2只走RTSP)、地址、端口和密钥
 */
public class DeviceInfo {
    /**
     * Only serial and videoType are final; the rest are plain unsynchronized fields, so they are
     * best filled before the object is handed to a player.
     */
    private final String serial;
    private final int videoType;
    /**
     * Each address group has one setter, so its IP and ports always change together.
     */
    private String lanIp;
    private int lanCmdPort;
    private int lanStreamPort;
    private String wanIp;
    private int wanCmdPort;
    private int wanStreamPort;
    private String serverIp;
    private int serverPort;
    private String rtspIp;
    private int rtspPort;
    private String permanentKey;
    private String key;
    private String operationCode;
    private String userName;

    public DeviceInfo(String serial, int videoType) {
        this.serial = serial;
        this.videoType = videoType;
    }

    public void setLan(String ip, int cmdPort, int streamPort) {
        lanIp = ip;
        lanCmdPort = cmdPort;
        lanStreamPort = streamPort;
    }

    public void setWan(String ip, int cmdPort, int streamPort) {
        wanIp = ip;
        wanCmdPort = cmdPort;
        wanStreamPort = streamPort;
    }

    public void setServer(String ip, int port) {
        serverIp = ip;
        serverPort = port;
    }

    public void setRtsp(String ip, int port) {
        rtspIp = ip;
        rtspPort = port;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * All three values are replaced together; passing null for one clears it.
     */
    public void setKeys(String permanentKey, String key, String operationCode) {
        this.permanentKey = permanentKey;
        this.key = key;
        this.operationCode = operationCode;
    }

    public String getSerial() {
        return serial;
    }

    public int getVideoType() {
        return videoType;
    }

    public String getLanIp() {
        return lanIp;
    }

    public int getLanCmdPort() {
        return lanCmdPort;
    }

    public int getLanStreamPort() {
        return lanStreamPort;
    }

    public String getWanIp() {
        return wanIp;
    }

    public int getWanCmdPort() {
        return wanCmdPort;
    }

    public int getWanStreamPort() {
        return wanStreamPort;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getRtspIp() {
        return rtspIp;
    }

    public int getRtspPort() {
        return rtspPort;
    }

    public String getPermanentKey() {
        return permanentKey;
    }

    public String getKey() {
        return key;
    }

    public String getOperationCode() {
        return operationCode;
    }

    public String getUserName() {
        return userName;
    }
}
