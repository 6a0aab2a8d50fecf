/*
 * Plays recorded video for one device channel over a network session, either a CAS session or an
 * RTSP client engine, and feeds the received stream into the decoder port inherited from
 * PlaybackBase. start picks the transport from the device's video type and opens the session for
 * the requested time range. It then waits for display and registers a timer listener that reports
 * play time, detects a stalled stream and flushes the decoder near the end. pause and resume keep
 * decoder and stream in step, stop tears everything down, and only start and stop run under the
 * inherited lock.
 */
package com.velnevel.iVMS.business.playback;

import android.text.TextUtils;

import com.velnevel.iVMS.business.video.play.info.PlayInfo;
import com.velnevel.iVMS.business.video.core.info.PlaybackInfo;
import com.velnevel.iVMS.business.media.player.params.info.ChannelInfo;
import com.velnevel.iVMS.business.media.player.params.info.DeviceInfo;
import com.velnevel.iVMS.business.media.player.params.info.ServiceInfo;
import com.velnevel.iVMS.business.media.player.playback.state.PlaybackType;
import com.velnevel.iVMS.business.media.player.playback.token.TokenManager;
import com.velnevel.iVMS.business.video.core.util.EventManager;
import com.velnevel.iVMS.business.video.core.util.EventManager.PlaybackListener;
import com.velnevel.iVMS.business.media.player.util.Logger;
import com.velnevel.iVMS.business.video.core.util.TimeUtils;
import com.hik.CASClient.CASClient;
import com.hik.CASClient.CASClientCallback;
import com.hik.CASClient.ST_SERVER_INFO;
import com.hik.CASClient.ST_STREAM_INFO;
import com.hik.RtspClient.ABS_TIME;
import com.hik.RtspClient.RtspClient;
import com.hik.RtspClient.RtspClientCallback;
import com.hikvision.shipin7sdk.Shipin7NetSDK;

import java.util.Calendar;

import org.MediaPlayer.PlayM4.Player;

/**
 * 回放控制器
 */
public class PlaybackController extends PlaybackBase {
    /**
     * Built in initCallbacks and handed to the SDK when a session is created; CAS data of type 100
     * and the RTSP playback-end message both lead to markEnd.
     */
    private CASClientCallback casCallback = null;
    private RtspClientCallback rtspCallback = null;
    /**
     * Handle of whichever session playbackType names, a CAS session or an RTSP client engine; -1
     * means none is open, and the stop methods skip teardown then.
     */
    private int sessionHandle = -1;

    /** 已播放时间，用于检测卡顿/结束 */
    private long lastPlayedTime = 0;
    /** 检测到流停住的程序内步数 */
    private int stuckCount = 0;
    /** 是否判定为流已停止 */
    private boolean stalled = false;
    /** 是否已经触发剩余数据刷出 */
    private volatile boolean endMarked = false;

    /**
     * 构造函数
     */
    public PlaybackController(PlayInfo playInfo) {
        super(playInfo);

        // The callbacks must exist before start, because startCas and startRtsp pass casCallback
        // and rtspCallback to the SDK when they create a session.
        initCallbacks();
    }

    /**
     * Raises the stall to the play callback, if one is set, then sets stalled so later timer ticks
     * return early and the stall is not raised again until start clears the flag.
     */
    private void handleStall() {
        if (playCallback != null) {
            playCallback.onStreamStalled();
        }

        stalled = true;
    }

    /**
     * 标记结束并推送空数据让SDK刷出剩余缓冲内容。
     */
    private void markEnd() {
        // Set first so the timer listener skips its stall and end checks from its next tick on;
        // volatile so a write made in an SDK callback is seen by the thread running the timer.
        endMarked = true;
        // Null data with length -1 is the flush signal described above; it is sent on every call,
        // whether the stream-end callbacks or the timer triggered it.
        Player.getInstance().inputData(playPort, null, -1);
    }

    /**
     * 开始CAS回放
     *
     * @return true：成功；false：失败
     */
    private boolean startCas() {
        boolean flag = false;

        // Recorded up front so pause, resume and stop know which client owns sessionHandle;
        // startRtsp overwrites it when it runs after a CAS failure.
        playbackType = PlaybackType.CAS;

        // 获取回放信息
        PlaybackInfo playbackInfo = getPlaybackInfo();
        // 获取设备信息
        DeviceInfo deviceInfo = playbackInfo.getDeviceInfo();
        // 获取播放通道信息
        ChannelInfo channelInfo = playbackInfo.getChannelInfo();
        // 获取开始时间
        Calendar startTime = playbackInfo.getStartTime();
        // 获取结束时间
        Calendar endTime = playbackInfo.getEndTime();

        // 服务器信息
        ST_SERVER_INFO serverInfo = new ST_SERVER_INFO();
        serverInfo.szServerIP = deviceInfo.getServerIp();
        serverInfo.nServerPort = deviceInfo.getServerPort();

        // 流媒体信息
        ST_STREAM_INFO streamInfo = new ST_STREAM_INFO();
        streamInfo.iChannel = channelInfo.getChannelNo();
        streamInfo.iStreamType = 1;
        streamInfo.szClientSession = Shipin7NetSDK.getSessionId();

        // 设备信息
        if (1 == deviceInfo.getVideoType()) {
            streamInfo.szDevIP = deviceInfo.getLanIp();
            streamInfo.iDevCmdPort = deviceInfo.getLanCmdPort();
            streamInfo.iDevStreamPort = deviceInfo.getLanStreamPort();
        } else {
            streamInfo.szDevIP = deviceInfo.getWanIp();
            streamInfo.iDevCmdPort = deviceInfo.getWanCmdPort();
            streamInfo.iDevStreamPort = deviceInfo.getWanStreamPort();
        }

        streamInfo.szDevSerial = deviceInfo.getSerial();
        streamInfo.szPermanetkey = deviceInfo.getPermanentKey();
        streamInfo.szKey = deviceInfo.getKey();
        streamInfo.szOperationCode = deviceInfo.getOperationCode();
        streamInfo.enEncryptType = 1;
        streamInfo.szServerIP = deviceInfo.getServerIp();
        streamInfo.iServerPort = deviceInfo.getServerPort();

        // 创建CAS回放会话
        sessionHandle = CASClient.getInstance().createSession(casCallback);
        // -1 from createSession means no session exists, so only the SDK error is recorded; when
        // playbackStart fails the session is destroyed before returning false, which lets start
        // fall back to RTSP.
        if (-1 == sessionHandle) {
            setError(CASClient.getInstance().getLastError());
        } else {
            if (!CASClient.getInstance().playbackStart(sessionHandle, streamInfo, TimeUtils.formatTime(startTime), TimeUtils.formatTime(endTime))) {
                setCasError(CASClient.getInstance().getLastError());
                CASClient.getInstance().destroySession(sessionHandle);
            } else {
                flag = true;
            }
        }

        return flag;
    }

    /**
     * 开始RTSP回放
     *
     * @return true：成功；false：失败
     */
    private boolean startRtsp() {
        boolean flag = false;

        // Overwrites the CAS type left by a failed startCas, so later teardown goes to the RTSP
        // engine.
        playbackType = PlaybackType.RTSP;
        // 获取回放信息
        PlaybackInfo playbackInfo = getPlaybackInfo();
        // 获取设备信息
        DeviceInfo deviceInfo = playbackInfo.getDeviceInfo();
        // 获取播放通道信息
        ChannelInfo channelInfo = playbackInfo.getChannelInfo();
        // 获取服务信息
        ServiceInfo serviceInfo = playbackInfo.getServiceInfo();
        // 获取开始时间
        Calendar startTime = playbackInfo.getStartTime();
        // 获取结束时间
        Calendar endTime = playbackInfo.getEndTime();

        // 创建RtspClient
        sessionHandle = RtspClient.getInstance().createRtspClientEngine(rtspCallback, 0);
        // On -1 there is no engine to free; every later failure path frees the engine and resets
        // sessionHandle to -1 so a later stopRtsp does nothing.
        if (-1 == sessionHandle) {
            setError(RtspClient.getInstance().getLastError());
        } else {
            StringBuffer sbFormat = new StringBuffer();
            sbFormat.append("").append(serviceInfo.getServerUrl()).append("/vtdutoken").append("?ssid=").append(Shipin7NetSDK.getSessionId()).append("&sn=").append(deviceInfo.getSerial()).append("&cno=")
                    .append(channelInfo.getChannelNo()).append("&key=").append(deviceInfo.getOperationCode()).append("_").append(1).append("_").append(deviceInfo.getKey());
            String strToken = TokenManager.getInstance().getToken();
            // Without a token the attempt ends with error 99991 and the engine is released at
            // once.
            if (TextUtils.isEmpty(strToken)) {
                Logger.error(new Throwable("获取token失败"));
                setError(99991);
                RtspClient.getInstance().releaseRtspClientEngineer(sessionHandle);
                sessionHandle = -1;
            } else {
                String strPermanetKey = deviceInfo.getPermanentKey();
                // An empty or null key is written as the literal text null, so the colon-separated
                // query keeps the same number of fields.
                if (TextUtils.isEmpty(strPermanetKey)) {
                    strPermanetKey = "null";
                }

                StringBuffer urlBuffer = new StringBuffer();
                // The path carries serial, channel, the formatted start and end times and the CAS
                // server address, separated by colons; the query carries session id, token and
                // permanent key, followed by the fixed 0 and 3 fields.
                urlBuffer.append("rtsp://").append(deviceInfo.getRtspIp()).append(":").append(deviceInfo.getRtspPort()).append("/Cfile://").append(deviceInfo.getSerial()).append(":").append(channelInfo.getChannelNo()).append(":")
                        .append("0").append(":").append("0").append(":").append(TimeUtils.formatTime(startTime)).append(":").append(TimeUtils.formatTime(endTime)).append(":").append(deviceInfo.getServerIp()).append(":")
                        .append(deviceInfo.getServerPort()).append("?").append(Shipin7NetSDK.getSessionId()).append(":").append(strToken).append(":").append(strPermanetKey).append(":").append(0).append(":").append(3);

                String url = urlBuffer.toString();

                // The same time range also goes to playbackByTime as ABS_TIME values, beside the
                // text copies inside the URL.
                ABS_TIME startTimeInfo = TimeUtils.toAbsTime(startTime);
                ABS_TIME endTimeInfo = TimeUtils.toAbsTime(endTime);

                // A missing user name falls back to a fixed default, and the password is the
                // permanent key, or a fixed default when that is empty.
                String strUserName = deviceInfo.getUserName();
                if (TextUtils.isEmpty(strUserName)) {
                    strUserName = "admin";
                }

                String strPassword = deviceInfo.getPermanentKey();
                if (TextUtils.isEmpty(strPassword)) {
                    strPassword = "ABCDEF";
                }

                if (!RtspClient.getInstance().playbackByTime(sessionHandle, url, strUserName, strPassword, startTimeInfo, endTimeInfo)) {
                    setRtspError(RtspClient.getInstance().getLastError());
                    RtspClient.getInstance().releaseRtspClientEngineer(sessionHandle);
                    sessionHandle = -1;
                } else {
                    flag = true;
                }
            }
        }

        return flag;
    }

    /**
     * 停止CAS回放
     */
    private void stopCas() {
        // Stop comes before destroy; resetting the handle to -1 makes a second call do nothing.
        if (sessionHandle != -1) {
            CASClient.getInstance().playbackStop(sessionHandle);
            CASClient.getInstance().destroySession(sessionHandle);

            sessionHandle = -1;
        }
    }

    /**
     * 停止RTSP回放
     */
    private void stopRtsp() {
        // Same order as stopCas: stop fetching first, then release the engine.
        if (sessionHandle != -1) {
            // 停止取流
            RtspClient.getInstance().stopRtspProc(sessionHandle);
            // 销毁RTSP回放会话
            RtspClient.getInstance().releaseRtspClientEngineer(sessionHandle);
            sessionHandle = -1;
        }
    }

    /**
     * 暂停
     *
     * @return true：成功；false：失败
     */
    @Override
    public boolean pause() {
        boolean flag = false;

        // Only allowed with an open decoder port while playing; otherwise error 5607 is set and
        // false returned without touching decoder or stream.
        if (-1 != playPort && PlayState.PLAY == playState) {
            // 暂停解码
            if (!Player.getInstance().pause(playPort, 1)) {
                setPlayerError(Player.getInstance().getLastError(playPort));
            } else {
                // In soft play only the decoder is paused and the network session is left as is.
                if (softPlay) {
                    playState = PlayState.PAUSE;
                    flag = true;
                } else {
                    if (playbackType == PlaybackType.CAS) {
                        // 暂停回放
                        if (!CASClient.getInstance().playbackPause(sessionHandle)) {
                            setCasError(CASClient.getInstance().getLastError());
                            // Undoes the decoder pause so decoder and stream stay in the same
                            // state when the stream refuses to pause.
                            Player.getInstance().pause(playPort, 0);
                        } else {
                            playState = PlayState.PAUSE;
                            flag = true;
                        }
                    } else {
                        if (!RtspClient.getInstance().pause(sessionHandle)) {
                            setRtspError(RtspClient.getInstance().getLastError());
                            Player.getInstance().pause(playPort, 0);
                        } else {
                            playState = PlayState.PAUSE;
                            flag = true;
                        }
                    }
                }
            }
        } else {
            setError(5607);
        }

        return flag;
    }

    /**
     * 恢复
     *
     * @return true：成功；false：失败
     */
    @Override
    public boolean resume() {
        boolean flag = false;

        // Mirrors pause: it needs an open port and the PAUSE state, resumes decoding first, then
        // the stream unless in soft play.
        if (-1 != playPort && PlayState.PAUSE == playState) {
            // 恢复解码
            if (!Player.getInstance().pause(playPort, 0)) {
                setPlayerError(Player.getInstance().getLastError(playPort));
            } else {
                if (softPlay) {
                    playState = PlayState.PLAY;
                    flag = true;
                } else {
                    if (playbackType == PlaybackType.CAS) {
                        // 恢复回放
                        if (!CASClient.getInstance().playbackResume(sessionHandle)) {
                            setCasError(CASClient.getInstance().getLastError());
                        } else {
                            playState = PlayState.PLAY;
                            flag = true;
                        }
                    } else {
                        if (!RtspClient.getInstance().resume(sessionHandle)) {
                            setRtspError(RtspClient.getInstance().getLastError());
                        } else {
                            playState = PlayState.PLAY;
                            flag = true;
                        }
                    }
                }
            }
        } else {
            setError(5607);
        }

        return flag;
    }

    /**
     * 开始
     *
     * @return true：成功；false：失败
     */
    @Override
    public boolean start() {
        synchronized (lock) {
            boolean flag = false;

            // Nothing is opened unless the base start succeeds; flag then stays false and the
            // method returns false.
            if (super.start()) {
                PlaybackInfo playbackInfo = getPlaybackInfo();
                switch (playbackInfo.getDeviceInfo().getVideoType()) {
                    case 1:
                        // Types 0 and 1 try CAS first and reach RTSP only if CAS fails, since ||
                        // short-circuits; type 2 uses RTSP alone, and any other type leaves flag
                        // false, which sets the state to STOP.
                        flag = startCas() || startRtsp();

                        break;
                    case 0:
                        flag = startCas() || startRtsp();
                        break;
                    case 2:
                        flag = startRtsp();
                        break;
                    default:
                        break;
                }
                if (!flag) {
                    playState = PlayState.STOP;
                } else {
                    // If waitForDisplay returns false, the session named by playbackType, which is
                    // the transport that actually opened, is closed before the decoder is
                    // released.
                    if (!waitForDisplay()) {
                        // 停止回放
                        if (playbackType == PlaybackType.CAS) {
                            stopCas();
                        } else {
                            stopRtsp();
                        }

                        // 停止解码库
                        releaseResources();

                        // Both the stream session and the decoder are already closed here, so
                        // restart alone decides the returned result.
                        flag = restart(playbackInfo);
                    } else {
                        // Cleared before the listener is registered, so the first tick of this run
                        // is not skipped or ended by a flag, count or time left from an earlier run.
                        endMarked = false;
                        stalled = false;
                        stuckCount = 0;
                        lastPlayedTime = 0;

                        // 注册事件
                        EventManager.getInstance().addListener(timerListener);

                        // 设置状态
                        playState = PlayState.PLAY;
                        flag = true;
                    }
                }
            }

            return flag;
        }
    }

    /**
     * 停止
     */
    @Override
    public void stop() {
        synchronized (lock) {
            // STOP is set first, so any timer tick from here on returns at its state check while
            // the session and decoder are being released.
            playState = PlayState.STOP;

            // 注销事件
            if (timerListener != null) {
                // The listener is removed before the session and decoder go away, so it stops
                // reading play time from them.
                EventManager.getInstance().removeListener(timerListener);
            }

            // An active recording is ended before its stream source is closed.
            if (recorder.isRecording()) {
                recorder.stopRecord();
            }

            // 停止回放
            if (playbackType == PlaybackType.CAS) {
                stopCas();
            } else {
                stopRtsp();
            }

            // 停止解码库
            releaseResources();

            super.stop();
        }
    }

    /**
     * 初始化回调
     */
    @Override
    protected void initCallbacks() {
        // 初始化CAS回调
        casCallback = new CASClientCallback() {
            // 媒体码流数据
            @Override
            public void onDataCallBack(final int sessionWindowSerial, final int channel, final int dataType, final byte[] data, final int dataLen) {
                Logger.debug("PlayBackPCEZVIZ", "PlayBackPCEZVIZ CAS   dataType: " + dataType + " len: " + dataLen);

                // On CAS, data type 100 is not fed to the decoder; it triggers markEnd and the
                // decoder flush.
                if (100 == dataType) {
                    markEnd();
                } else {
                    onStreamData(dataType, data, dataLen);
                }
            }

            // 消息
            @Override
            public void onMessageCallBack(final int messageType, final int element1, final int element2, final int element3, final int element4, final int userid) {
            }

            @Override
            public void onP2PStatus(final int sessionWindowSerial, final int status) {
            }
        };

        // 初始化RTSP回调
        rtspCallback = new RtspClientCallback() {
            // 媒体码流数据
            @Override
            public void onDataCallBack(int handle, int dataType, byte[] data, int dataLen, int streamID, int frameInfoAsInt, int userID) {
                Logger.debug("PlayBackPCEZVIZ", "PlayBackPCEZVIZ Rtsp   dataType: " + dataType + " len: " + dataLen);
                // RTSP data is always fed to the decoder; the end of the stream arrives through
                // onMessageCallBack instead.
                onStreamData(dataType, data, dataLen);
            }

            // 消息
            @Override
            public void onMessageCallBack(int h, int messageType, int errorCode, int reserved, int userID) {
                // 回放结束
                if (RtspClient.MSG_PLAYBACK_END == messageType) {
                    markEnd();
                }
            }
        };

        // 初始化监听器
        timerListener = new PlaybackListener() {
            @Override
            public void onTimer() {
                // Nothing happens once a stall or the end has been flagged, or while not playing,
                // so a pause also freezes the stall count.
                if (stalled || endMarked || PlayState.PLAY != playState) {
                    return;
                }
                long playedTime = getPlayTime();
                // -1 means no play time is available; the tick is skipped without changing the
                // stall count or the stored time.
                if (-1L == playedTime) {
                    return;
                }
                // Equal readings on consecutive ticks count up; at the 100th in a row the stall is
                // raised, and any changed reading resets the count to 0.
                if (lastPlayedTime == playedTime) {
                    stuckCount++;
                    if (stuckCount >= 100) {
                        handleStall();
                    }
                } else {
                    stuckCount = 0;
                }
                // 接近文件结尾：通知SDK刷出剩余缓冲内容。
                if (lastPlayedTime >= getPlaybackInfo().getEndTime().getTimeInMillis() - 1000L) {
                    markEnd();
                }
                lastPlayedTime = playedTime;
                // The time is still reported on the tick that raises a stall or marks the end.
                if (playTimeCallback != null) {
                    playTimeCallback.onPlayTime(playedTime);
                }
            }

        };

    }

    /**
     * 获取播放信息
     *
     * @return 播放信息
     */
    @Override
    protected PlayInfo getPlayInfo() {
        // Returns the same object as getPlaybackInfo, typed as PlayInfo for the base class.
        return getPlaybackInfo();
    }

    /**
     * 获取回放信息
     *
     * @return 回放信息
     */
    protected PlaybackInfo getPlaybackInfo() {
        // Must call super.getPlayInfo, because calling the overridden getPlayInfo would call back
        // into this method without end; the cast fails unless the constructor got a PlaybackInfo.
        return (PlaybackInfo) super.getPlayInfo();
    }

}
