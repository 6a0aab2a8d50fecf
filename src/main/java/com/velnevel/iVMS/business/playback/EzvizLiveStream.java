/*
 * Plays a live channel by opening either a CAS session or an RTSP engine through their singleton
 * clients, and feeds each received packet into onStreamData. start picks the transport from the
 * device video type and waits for display. On success it registers a listener on StreamEventHub,
 * whose retry events restart the stream once a counter reaches its limit. Both transports share
 * one native handle, and playbackType records which client owns it, so each stop path must close
 * the session through the matching client. super.lock guards play state and sessions, while lock
 * guards only the retry counter.
 */
package com.velnevel.iVMS.business.playback;

import android.text.TextUtils;

import com.velnevel.iVMS.business.media.player.params.LiveParams;
import com.velnevel.iVMS.business.video.play.info.PlayInfo;
import com.velnevel.iVMS.business.media.player.params.info.ChannelInfo;
import com.velnevel.iVMS.business.media.player.params.info.DeviceInfo;
import com.velnevel.iVMS.business.media.player.params.info.ServiceInfo;
import com.velnevel.iVMS.business.media.player.playback.state.PlaybackType;
import com.velnevel.iVMS.business.media.player.playback.token.TokenManager;
import com.velnevel.iVMS.business.media.player.util.Logger;
import com.hik.CASClient.CASClient;
import com.hik.CASClient.CASClientCallback;
import com.hik.CASClient.ST_SERVER_INFO;
import com.hik.CASClient.ST_STREAM_INFO;
import com.hik.RtspClient.RtspClient;
import com.hik.RtspClient.RtspClientCallback;
import com.hikvision.shipin7sdk.Shipin7NetSDK;

/**
 * 预览类
 * 
 */
public class EzvizLiveStream extends LiveStreamBase {

    /**
     * Both callbacks are built once by initCallbacks from the constructor and passed to each new
     * session, so every restart reuses the same callback objects.
     */
    private RtspClientCallback rtspCallback = null;
    private CASClientCallback casCallback = null;
    /**
     * Native session handle shared by the CAS and RTSP paths, where -1 means no session is open.
     * Which client created it is known only from playbackType, so it must be closed through that
     * same client.
     */
    private int handle = -1;

    /**
     * Registered with StreamEventHub only after start succeeds and removed in stop. Its onRetry
     * events drive retryPlay.
     */
    private StreamEventHub.StreamListener streamListener = null;

    /**
     * 实例化预览类
     *
     * @param playParams 播放基本信息
     */
    public EzvizLiveStream(PlayInfo playParams) {
        super(playParams);
        initCallbacks();
    }

    /**
     * 停止RTSP取流会话
     */
    private void stopRtspSession() {
        // Resetting to -1 makes a second call a no-op, so stop and startStreamByState can both
        // call this without releasing the engine twice.
        if (-1 != handle) {
            RtspClient.getInstance().stopRtspProc(handle);
            RtspClient.getInstance().releaseRtspClientEngineer(handle);
            handle = -1;
        }
    }

    /**
     * Guards only retryCount, which both the data callbacks and the retry events write.
     */
    private final Object lock = new Object();
    private int retryCount = 0;

    /**
     * Called for each data packet, so the count only builds up across retry events that arrive
     * with no data between them.
     */
    private void resetRetryCount() {
        synchronized (lock) {
            retryCount = 0;
        }
    }

    /**
     * 将云台命令码转换为命令名，未知命令返回null
     */
    private String ptzCommandName(int command) {
        String command_in = null;
        switch (command) {
        case 1:
            command_in = "UP";
            break;
        case 2:
            command_in = "DOWN";
            break;
        case 3:
            command_in = "LEFT";
            break;
        case 4:
            command_in = "RIGHT";
            break;
        case 9:
            command_in = "ZOOMIN";
            break;
        case 10:
            command_in = "ZOOMOUT";
            break;
        case 11:
            command_in = "FOCUSNER";
            break;
        case 12:
            command_in = "FOCUSFAR";
            break;
        case 15:
            command_in = "LIGHT";
            break;
        case 16:
            command_in = "WIPER";
            break;
        case 0:
            command_in = "AUTO";
            break;
        case 13:
            command_in = "IRISSTARTUP";
            break;
        case 14:
            command_in = "IRISSTOPDOWN";
            break;
        case 5:
            command_in = "UPLEFT";
            break;
        case 7:
            command_in = "UPRIGHT";
            break;
        case 6:
            command_in = "DOWNLEFT";
            break;
        case 8:
            command_in = "DOWNRIGHT";
            break;
        case 19:
            command_in = "SET_PRESET";
            break;
        case 20:
            command_in = "CLE_PRESET";
            break;
        case 21:
            command_in = "GOTO_PRESET";
            break;
        default:
            break;
        }
        return command_in;
    }

    @Override
    public boolean controlPtz(int command, int speed) {
        String command_in = ptzCommandName(command);
        if (null == command_in) {
            setError(5606);
            return false;
        }

        // Checked after the name lookup, so an unknown code reports 5606 even when nothing is
        // playing.
        if (-1 == playPort || PlayState.STOP == playState || PlayState.START == playState) {
            setError(5607);
            return false;
        }

        DeviceInfo device_info = getLiveParams().getDeviceInfo();
        ChannelInfo channel_info = getLiveParams().getChannelInfo();
        // Device and channel are read fresh from the live params on every call. On failure,
        // ptzHelper's own last error replaces any earlier one.
        boolean result = ptzHelper.ptzCommand(device_info, channel_info, "START",
                command_in, speed);
        if (!result) {
            int lastError = ptzHelper.getLastError();
            setError(lastError);
            return false;
        }

        return true;
    }

    /**
     * When bBulingStop is true, only a STOP is sent. Otherwise STOP is sent and then START with
     * the same command name and speed. Either send failing returns false at once with ptzHelper's
     * error, so after a failed START the motion is left stopped.
     */
    @Override
    public boolean controlPtzWithStop(boolean bBulingStop, int command, int speed) {
        String command_in = ptzCommandName(command);
        if (null == command_in) {
            setError(5606);
            return false;
        }

        if (-1 == playPort || PlayState.STOP == playState || PlayState.START == playState) {
            setError(5607);
            return false;
        }

        DeviceInfo device_info = getLiveParams().getDeviceInfo();
        ChannelInfo channel_info = getLiveParams().getChannelInfo();
        boolean result = false;
        if (bBulingStop) {
            result = ptzHelper.ptzCommand(device_info, channel_info, "STOP",
                    command_in, speed);
            if (!result) {
                int lastError = ptzHelper.getLastError();
                setError(lastError);
                return false;
            }
        } else {
            result = ptzHelper.ptzCommand(device_info, channel_info, "STOP",
                    command_in, speed);
            if (!result) {
                int lastError = ptzHelper.getLastError();
                setError(lastError);
                return false;
            }
            result = ptzHelper.ptzCommand(device_info, channel_info, "START",
                    command_in, speed);
            if (!result) {
                int lastError = ptzHelper.getLastError();
                setError(lastError);
                return false;
            }
        }

        return true;
    }

    /**
     *
     * 重试播放
     * <p>
     * Attentions: 计数达到上限时才重新起流，起流成功后计数清零。
     * 重试时会选择调用CAS取流还是RTSP取流。
     * </p>
     *
     */
    private void retryPlay() {
        // Lock order here is lock, then super.lock inside startStreamByState. onStreamData takes
        // only lock, so incoming data never waits on super.lock.
        synchronized (lock) {
            retryCount++;
            if (retryCount >= StreamEventHub.MAX_RETRY_COUNT) {
                // Only a successful restart clears the count. After a failure it stays at or above
                // the limit, so every later retry event tries again at once. If the limit were 3,
                // the third event with no data in between would trigger the first restart.
                if (startStreamByState()) {
                    retryCount = 0;
                }
            }
        }
    }

    private boolean startStreamByState() {
        // Stops whichever session playbackType records, because CAS and RTSP share one handle. Then
        // it always tries CAS first and falls back to RTSP, whatever the device video type is.
        // Returns false without touching anything once stop has set STOP.
        synchronized (super.lock) {
            if (playState == PlayState.STOP) {
                return false;
            }

            boolean result = false;
            if (playbackType == PlaybackType.CAS) {
                stopCasSession();
            } else {
                stopRtspSession();
            }
            // A CAS failure leaves handle at -1, so the RTSP attempt starts from a cleared handle.
            result = startCasStream();
            if (!result) {
                result = startRtspStream();
            }

            return result;
        }
    }

    private boolean startCasStream() {
        // playbackType is set before any step that can fail, so it always names the last
        // transport tried. After a CAS failure, the RTSP attempt overwrites it.
        playbackType = PlaybackType.CAS;
        LiveParams params = getLiveParams();
        DeviceInfo device_info = params.getDeviceInfo();
        ChannelInfo channel_info = params.getChannelInfo();
        ST_STREAM_INFO device = new ST_STREAM_INFO();
        device.iChannel = channel_info.getChannelNo();
        device.iStreamType = channel_info.getStreamType();
        device.szClientSession = Shipin7NetSDK.getSessionId();
        // Video type 1 takes the device's LAN address and ports. Any other type, including 0,
        // takes the WAN ones.
        if (1 == device_info.getVideoType()) {
            device.szDevIP = device_info.getLanIp();
            device.iDevCmdPort = device_info.getLanCmdPort();
            device.iDevStreamPort = device_info.getLanStreamPort();
        } else {
            device.szDevIP = device_info.getWanIp();
            device.iDevCmdPort = device_info.getWanCmdPort();
            device.iDevStreamPort = device_info.getWanStreamPort();
        }
        device.szDevSerial = device_info.getSerial();
        device.szPermanetkey = device_info.getPermanentKey();
        device.szKey = device_info.getKey();
        device.szOperationCode = device_info.getOperationCode();
        device.enEncryptType = 1;
        device.szServerIP = device_info.getServerIp();
        device.iServerPort = device_info.getServerPort();

        // A new session is created on each attempt with the shared casCallback, and its id
        // overwrites handle, so any earlier session must already be closed.
        handle = CASClient.getInstance().createSession(casCallback);
        if (-1 == handle) {
            int lastError = CASClient.getInstance().getLastError();
            setCasError(lastError);
            return false;
        }

        boolean casStartResult = CASClient.getInstance().start(handle, device,
                1);
        if (!casStartResult) {
            int lastError = CASClient.getInstance().getLastError();
            setCasError(lastError);
            // The session is destroyed and handle cleared, so no later stop acts on a session that
            // never started.
            CASClient.getInstance().destroySession(handle);
            handle = -1;
            return false;
        }
        return true;
    }

    private boolean startRtspStream() {
        // As in the CAS path, playbackType is set first, so a failure anywhere below still records
        // RTSP as the last transport tried.
        playbackType = PlaybackType.RTSP;
        LiveParams params = getLiveParams();
        DeviceInfo device_info = params.getDeviceInfo();
        ChannelInfo channel_info = params.getChannelInfo();
        ServiceInfo service_info = params.getServiceInfo();
        int type = 0;

        StringBuffer sb = new StringBuffer();
        ST_SERVER_INFO device = new ST_SERVER_INFO();
        device.szServerIP = device_info.getServerIp();
        device.nServerPort = device_info.getServerPort();

        String streamId = Shipin7NetSDK.getSessionId();
        StringBuilder vtduUrl = new StringBuilder()
                .append(service_info.getServerUrl())
                .append("/vtdutoken?ssid=").append(streamId)
                .append("&sn=").append(device_info.getSerial()).append("&cno=")
                .append(channel_info.getChannelNo()).append("&key=")
                .append(device_info.getOperationCode()).append("_")
                .append("1").append("_").append(device_info.getKey());

        // Without a token the method reports 99991 and returns before creating any engine, leaving
        // handle unchanged.
        String token = TokenManager.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            Logger.error(new Throwable("获取token失败"));
            setError(99991);
            return false;
        }

        sb.append("rtsp://").append(device_info.getRtspIp()).append(":")
                .append(device_info.getRtspPort()).append("/")
                .append("hcnp://").append(device_info.getSerial()).append(":")
                .append(channel_info.getChannelNo()).append(":")
                .append(channel_info.getStreamType()).append(":")
                .append(1).append(":")
                .append(1).append(":")
                .append(device_info.getServerIp()).append(":")
                .append(device_info.getServerPort())
                .append("?").append(streamId).append(":").append(token)
                .append(":").append(type);

        // The engine is created with the shared rtspCallback. If the start below fails, the engine
        // is released and handle reset to -1, mirroring the CAS path.
        handle = RtspClient.getInstance().createRtspClientEngine(
                rtspCallback, 0);
        if (-1 == handle) {
            int lastError = RtspClient.getInstance().getLastError();
            setRtspError(lastError);
            return false;
        }

        boolean rtspStartResult = RtspClient.getInstance().startRtspProc(handle,
                sb.toString());
        if (!rtspStartResult) {
            int lastError = RtspClient.getInstance().getLastError();
            setRtspError(lastError);
            RtspClient.getInstance().releaseRtspClientEngineer(handle);
            handle = -1;
            return false;
        }

        return true;
    }

    /**
     * 停止CAS取流会话
     */
    private void stopCasSession() {
        // Stops the stream before destroying the session, then clears handle so repeated calls do
        // nothing.
        if (-1 != handle) {
            CASClient.getInstance().stop(handle);
            CASClient.getInstance().destroySession(handle);
            handle = -1;
        }
    }

    /**
     * Both transport callbacks land here, so a packet from either client resets the retry count
     * before the base class handles the data.
     */
    @Override
    protected void onStreamData(int type, byte[] data, int length) {
        // 确保视频正常，reset retry状态
        resetRetryCount();
        super.onStreamData(type, data, length);
    }

    /*
     * 初始化预览操作 return 返回true-成功，返回false-失败
     */

    @Override
    public boolean start() {
        // Holding super.lock for the whole start keeps stop and retry restarts from running while
        // the session is set up.
        synchronized (super.lock) {
            if (!super.start()) {
                return false;
            }
            LiveParams params = getLiveParams();
            Logger.debug("LiveViewPCEZVIZ", "LiveViewPCEZVIZ  videoType: "
                    + params.getDeviceInfo().getVideoType());
            boolean streamResult = false;
            // Types 0 and 1 try CAS and fall back to RTSP, and type 2 uses RTSP only. Any other
            // type opens nothing and ends in STOP with false.
            switch (params.getDeviceInfo().getVideoType()) {
            case 0:
            case 1:
                streamResult = startCasStream() || startRtspStream();
                break;

            case 2:
                streamResult = startRtspStream();
                break;
            default:
                break;
            }
            // A failed open marks STOP without closing anything, because each start method already
            // cleared its own handle on failure.
            if (!streamResult) {
                playState = PlayState.STOP;
                return false;
            } else if (!waitForDisplay()) {
                if (playbackType == PlaybackType.CAS) {
                    stopCasSession();
                } else {
                    stopRtspSession();
                }
                releaseResources();
                return restart(params);
            }
            // Registration comes only after display succeeded, so retry events never reach a
            // stream that failed to start.
            StreamEventHub.getInstance().register(streamListener);

            playState = PlayState.PLAY;
            // 成功
            return true;
        }
    }

    /**
     * 停止播放操作
     */
    @Override
    public void stop() {
        synchronized (super.lock) {
            // STOP is set first, under super.lock. A retry already inside startStreamByState
            // finishes before this runs, and any later retry sees STOP and does nothing.
            playState = PlayState.STOP;

            if (WakeLockHelper.isHeld()) {
                WakeLockHelper.release();
            }

            // Both stop helpers check handle, so stopping a stream that is already stopped closes
            // nothing further.
            if (playbackType == PlaybackType.CAS) {
                stopCasSession();
            } else {
                stopRtspSession();
            }

            releaseResources();
            // Removing the listener ends retry events for this stream. Any retry already inside
            // startStreamByState finished before this lock was taken.
            StreamEventHub.getInstance().unregister(streamListener);

            super.stop();
        }
    }

    @Override
    protected void initCallbacks() {
        // Only the data callbacks do work. Message and P2P status callbacks are empty, so nothing
        // they report is acted on here.
        casCallback = new CASClientCallback() {
            @Override
            public void onMessageCallBack(int sessionHandle, int messageType, int messageCode,
                    int reserved1, int reserved2, int reserved3) {

            }

            @Override
            public void onDataCallBack(int sessionHandle, int userData, int dataType, byte[] data,
                    int length) {
                Logger.debug("LiveViewPCEZVIZ", "LiveViewPCEZVIZ cas datatype: " + dataType);

                onStreamData(dataType, data, length);
            }

            @Override
            public void onP2PStatus(int sessionHandle, int status) {

            }
        };
        rtspCallback = new RtspClientCallback() {
            @Override
            public void onMessageCallBack(int engineHandle, int messageType, int messageCode,
                    int reserved1, int reserved2) {

            }

            @Override
            public void onDataCallBack(int handle, int codetype, byte[] data, int len,
                    int playHandle, int reserved, int displayChannel) {

                Logger.debug("LiveViewPCEZVIZ", "LiveViewPCEZVIZ rtsp datatype: " + codetype);

                onStreamData(codetype, data, len);
            }
        };
        // Each onRetry event goes through retryPlay, so it counts toward the limit rather than
        // restarting the stream at once.
        streamListener = new StreamEventHub.StreamListener() {
            @Override
            public void onRetry() {
                retryPlay();
            }
        };
    }

    /**
     * Returns the LiveParams view. getLiveParams reads super.getPlayInfo directly, which keeps it
     * from recursing into this override.
     */
    @Override
    protected PlayInfo getPlayInfo() {
        return getLiveParams();
    }

    /**
     * The cast throws ClassCastException if the PlayInfo given to the constructor is not a
     * LiveParams.
     */
    protected LiveParams getLiveParams() {
        return (LiveParams) super.getPlayInfo();
    }
}
