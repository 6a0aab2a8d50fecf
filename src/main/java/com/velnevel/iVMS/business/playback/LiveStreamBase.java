/*
 * Base for live preview players: isLive is always true, and both pan-tilt entry points fail by
 * default with error 5606 until a subclass overrides them. Each player holds two helpers.
 * StreamConfig forwards stream type and stream parameters for a preview handle to HCNetSDK.
 * PtzHelper builds an ST_STREAM_INFO from device and channel info and sends a pan-tilt command
 * through CASClient. Both helpers return false on failure and keep the SDK error for getLastError,
 * and a later success leaves that value unchanged.
 */
package com.velnevel.iVMS.business.playback;

import com.hik.CASClient.CASClient;
import com.hik.CASClient.ST_STREAM_INFO;
import com.hikvision.netsdk.HCNetSDK;
import com.velnevel.iVMS.business.media.player.params.info.ChannelInfo;
import com.velnevel.iVMS.business.media.player.params.info.DeviceInfo;
import com.velnevel.iVMS.business.video.play.info.PlayInfo;
import com.hikvision.shipin7sdk.Shipin7NetSDK;

/**
 * 预览的基类
 */
public abstract class LiveStreamBase extends BasePlayer {
    protected final StreamConfig streamConfig = new StreamConfig();
    protected final PtzHelper ptzHelper = new PtzHelper();

    protected LiveStreamBase(PlayInfo playInfo) {
        super(playInfo);
    }

    /**
     * 云台控制，只有云设备的预览支持
     */
    public boolean controlPtz(int command, int speed) {
        // The default records error 5606 through setError and returns false, so a player without
        // pan-tilt support gives a plain failure.
        setError(5606);
        return false;
    }

    public boolean controlPtzWithStop(boolean bBulingStop, int command, int speed) {
        // Same default as controlPtz; the stop flag is ignored here.
        setError(5606);
        return false;
    }

    @Override
    public boolean isLive() {
        return true;
    }

    /**
     * 预览会话的码流类型和码流参数，经设备SDK发给预览会话
     */
    protected static class StreamConfig {
        private int lastError = 0;

        public boolean setStreamType(int handle, int type, int index) {
            // The || runs sdkFailed only when the SDK call returns false; sdkFailed stores the
            // SDK's last error and yields false, so the SDK result is returned unchanged.
            return HCNetSDK.getInstance().NET_DVR_SetStreamType(handle, type, index) || sdkFailed();
        }

        public boolean setStreamParam(int handle, boolean isOn, int type, int param) {
            return HCNetSDK.getInstance().NET_DVR_SetStreamParam(handle, isOn, type, param)
                    || sdkFailed();
        }

        private boolean sdkFailed() {
            lastError = HCNetSDK.getInstance().NET_DVR_GetLastError();
            return false;
        }

        public int getLastError() {
            return lastError;
        }
    }

    /**
     * 云台命令经云端取流客户端发给设备
     */
    protected static class PtzHelper {
        private int lastError = 0;

        public boolean ptzCommand(DeviceInfo deviceInfo, ChannelInfo channelInfo, String action,
                String command, int speed) {
            ST_STREAM_INFO info = new ST_STREAM_INFO();
            info.iChannel = channelInfo.getChannelNo();
            info.szClientSession = Shipin7NetSDK.getSessionId();
            // Video type 1 selects the LAN address and ports, and any other value selects the WAN
            // ones; all three fields follow the same choice.
            boolean lan = 1 == deviceInfo.getVideoType();
            info.szDevIP = lan ? deviceInfo.getLanIp() : deviceInfo.getWanIp();
            info.iDevCmdPort = lan ? deviceInfo.getLanCmdPort() : deviceInfo.getWanCmdPort();
            info.iDevStreamPort = lan ? deviceInfo.getLanStreamPort() : deviceInfo.getWanStreamPort();
            info.szDevSerial = deviceInfo.getSerial();
            info.szKey = deviceInfo.getKey();
            info.szOperationCode = deviceInfo.getOperationCode();
            info.szServerIP = deviceInfo.getServerIp();
            info.iServerPort = deviceInfo.getServerPort();
            // On failure the CASClient error is read at once, before another call could replace
            // it.
            if (!CASClient.getInstance().ptzControl(info, action, command, speed)) {
                lastError = CASClient.getInstance().getLastError();
                return false;
            }
            return true;
        }

        public int getLastError() {
            return lastError;
        }
    }
}
