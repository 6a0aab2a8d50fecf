/*
 * Plays back recorded video for a time range through HCNetSDK and forwards each data callback into
 * onStreamData for the local Player. start opens playback by time, attaches the data callback,
 * optionally applies a quality setting, sends the play control and requests a key frame. It then
 * waits for display before registering the end-of-playback and exception listeners. pause and
 * resume drive both the local Player and the network playback, unless softPlay was set when the
 * network position reached 100. All state changes run under lock, and handle is the only link to
 * the native playback session.
 */
package com.velnevel.iVMS.business.playback;

import com.velnevel.iVMS.util.CustomLogger;
import com.velnevel.iVMS.common.DebugLog;
import com.velnevel.iVMS.common.PlaybackExceptionManager;
import com.velnevel.iVMS.business.video.play.info.PlayInfo;
import com.velnevel.iVMS.business.media.player.params.PlaybackParams;
import com.velnevel.iVMS.business.video.play.info.param.PlaybackChannelInfo;
import com.velnevel.iVMS.business.video.play.info.param.PlaybackServerInfo;
import com.velnevel.iVMS.business.media.player.util.EventManager;
import com.velnevel.iVMS.ui.control.playback.quality.model.QualityConfig;
import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_COMPRESSION_INFO_V30;
import com.hikvision.netsdk.NET_DVR_TIME;
import com.hikvision.netsdk.PlaybackCallBack;

import java.util.Calendar;

import org.MediaPlayer.PlayM4.Player;

/**
 * 回放类
 * 
 */
public class PlaybackStream extends PlaybackBase {

    private PlaybackCallBack playbackCallBack = null;
    /**
     * Native playback handle from NET_DVR_PlayBackByTime, where -1 means none is open. Every
     * failure path in start stops playback and resets it to -1.
     */
    private int handle = -1;

    /**
     * Registered only when start succeeds, and unregistered by stop only while handle is still
     * open.
     */
    private PlaybackExceptionManager.PlaybackExceptionListener exceptionListener = null;

    /**
     * 实例化回放类
     * 
     * @param playParams 播放基本信息
     */
    public PlaybackStream(PlayInfo playParams) {
        super(playParams);
        initCallbacks();
    }

    /**
     * Calendar.MONTH is zero-based, so March is read as 2 and stored as 3. The other fields are
     * copied as read in the calendar's own time zone.
     */
    public static NET_DVR_TIME toNetTime(Calendar calendar) {
        NET_DVR_TIME time = new NET_DVR_TIME();
        time.dwYear = calendar.get(Calendar.YEAR);
        time.dwMonth = calendar.get(Calendar.MONTH) + 1;
        time.dwDay = calendar.get(Calendar.DAY_OF_MONTH);
        time.dwHour = calendar.get(Calendar.HOUR_OF_DAY);
        time.dwMinute = calendar.get(Calendar.MINUTE);
        time.dwSecond = calendar.get(Calendar.SECOND);
        return time;
    }

    /**
     * Asks the SDK for the playback position. Only when it is 100 does this switch to softPlay and
     * pass the player a null buffer of length -1; any other position changes nothing.
     */
    private void markPlaybackEnd() {
        int pos = HCNetSDK.getInstance().NET_DVR_GetPlayBackPos(handle);

        if (pos == 100) {
            softPlay = true;
            Player.getInstance().inputData(playPort, null, -1);
        }

    }

    @Override
    public boolean pause() {
        synchronized (lock) {
            // Pausing is allowed only from PLAY. The local player is paused before the network
            // control is sent, and resumed if that control fails.
            if (-1 == playPort || PlayState.PLAY != playState) {
                setError(5607);
                return false;
            }
            if (!Player.getInstance().pause(playPort, 1)) {
                setPlayerError(Player.getInstance().getLastError(playPort));
                return false;
            }
            // Once softPlay is set the network session is no longer controlled, so the local pause
            // alone decides the result.
            if (softPlay) {
                playState = PlayState.PAUSE;
                return true;
            }
            boolean result = HCNetSDK.getInstance().NET_DVR_PlayBackControl_V40(handle,
                    3, null, 0, null);
            if (result) {
                playState = PlayState.PAUSE;
            } else {
                setError(HCNetSDK.getInstance().NET_DVR_GetLastError());
                Player.getInstance().pause(playPort, 0);
            }
            return result;
        }
    }

    public boolean setQuality(QualityConfig config) {
        synchronized (lock) {
            // A null config disables quality settings. A non-null one enables them. Either way it
            // takes effect at the next start, which always returns true.
            getPlaybackParams().setQualityConfig(config != null, config);
            return true;
        }
    }

    @Override
    public boolean resume() {
        synchronized (lock) {
            // Mirrors pause: allowed only from PAUSE, local player first with flag 0, then control
            // code 4 unless softPlay is set.
            if (-1 == playPort || PlayState.PAUSE != playState) {
                setError(5607);
                return false;
            }
            if (!Player.getInstance().pause(playPort, 0)) {
                setPlayerError(Player.getInstance().getLastError(playPort));
                return false;
            }

            if (softPlay) {
                playState = PlayState.PLAY;
                return true;
            }
            boolean result = HCNetSDK.getInstance().NET_DVR_PlayBackControl_V40(handle,
                    4, null, 0, null);
            if (result) {
                playState = PlayState.PLAY;
            } else {
                setError(HCNetSDK.getInstance().NET_DVR_GetLastError());
            }
            return result;
        }
    }

    /*
     * 初始化回放操作 return 返回true-成功，返回false-失败
     */
    @Override
    public boolean start() {
        synchronized (lock) {
            // The base start runs first, and if it fails nothing native has been opened here.
            if (!super.start()) {
                return false;
            }

            PlaybackParams params = getPlaybackParams();
            PlaybackServerInfo serverInfo = params.getDeviceInfo();
            PlaybackChannelInfo channelInfo = params.getChannelInfo();
            NET_DVR_TIME startTime = toNetTime(params.getStartTime());
            NET_DVR_TIME stopTime = toNetTime(params.getStopTime());
            // Both times go through toNetTime, and the session is opened on the channel under the
            // stored login user id.
            handle = HCNetSDK.getInstance().NET_DVR_PlayBackByTime(serverInfo.getUserId(),
                    channelInfo.getChannelNo(), startTime, stopTime);
            if (-1 == handle) {
                playState = PlayState.STOP;
                setError(HCNetSDK.getInstance().NET_DVR_GetLastError());
                return false;
            }

            // From here on, each failure stops the opened playback and resets handle to -1 before
            // returning false, so no session is left open.
            if (!HCNetSDK.getInstance().NET_DVR_SetPlayDataCallBack(handle,
                    playbackCallBack)) {
                playState = PlayState.STOP;
                setError(HCNetSDK.getInstance().NET_DVR_GetLastError());
                HCNetSDK.getInstance().NET_DVR_StopPlayBack(handle);
                handle = -1;
                return false;
            }

            // Quality applies only when enabled through setQuality. An enabled but null config
            // aborts start.
            if (params.isQualityEnabled()) {
                QualityConfig config = params.getQualityConfig();
                if (null == config) {
                    playState = PlayState.STOP;
                    setError(HCNetSDK.getInstance().NET_DVR_GetLastError());
                    HCNetSDK.getInstance().NET_DVR_StopPlayBack(handle);
                    handle = -1;
                    return false;
                }

                NET_DVR_COMPRESSION_INFO_V30 ptrCompressionCfg = new NET_DVR_COMPRESSION_INFO_V30();
                // The cast keeps only the low 8 bits of the resolution. For example, 300 becomes
                // 44.
                ptrCompressionCfg.byResolution = (byte) config.getResolution();
                ptrCompressionCfg.dwVideoFrameRate = config.getFrameRate();
                ptrCompressionCfg.dwVideoBitrate = config.getBitrate();

                // The compression settings go out with control code 33 before the play control
                // below.
                boolean iSettingResult = HCNetSDK.getInstance()
                        .NET_DVR_PlayBackControl_V50(handle,
                                33,
                                ptrCompressionCfg, null);
                if (!iSettingResult) {
                    playState = PlayState.STOP;
                    setError(HCNetSDK.getInstance().NET_DVR_GetLastError());
                    HCNetSDK.getInstance().NET_DVR_StopPlayBack(handle);
                    handle = -1;
                    return false;
                }
            }

            boolean playbackResult = HCNetSDK.getInstance().NET_DVR_PlayBackControl_V40(
                    handle, 1, null, 0, null);
            if (!playbackResult) {
                playState = PlayState.STOP;
                setError(HCNetSDK.getInstance().NET_DVR_GetLastError());
                HCNetSDK.getInstance().NET_DVR_StopPlayBack(handle);
                handle = -1;
                return false;
            }
            // Stream type 0 requests a key frame with NET_DVR_MakeKeyFrame and type 1 with
            // NET_DVR_MakeKeyFrameSub. Their results are ignored, and other types request none.
            switch (channelInfo.getStreamType()) {
            case 0:
                HCNetSDK.getInstance().NET_DVR_MakeKeyFrame(serverInfo.getUserId(),
                        channelInfo.getChannelNo());
                break;
            case 1:
                HCNetSDK.getInstance().NET_DVR_MakeKeyFrameSub(
                        serverInfo.getUserId(), channelInfo.getChannelNo());
                break;
            default:
                break;
            }
            // If no picture appears, playback is stopped and resources released. restart's result
            // becomes the return value, and no listener is registered.
            if (!waitForDisplay()) {
                HCNetSDK.getInstance().NET_DVR_StopPlayBack(handle);
                handle = -1;
                releaseResources();
                return restart(params);
            }
            // softPlay is cleared only on a successful start, so pause and resume go back to
            // sending network controls.
            softPlay = false;
            EventManager.getInstance().register(playEventListener);
            
            playState = PlayState.PLAY;
            PlaybackExceptionManager.getInstance().register(exceptionListener);
            return true;
        }
    }

    /**
     * 停止回放操作
     * <p>
     * Attentions: 释放相应的回放资源。
     * </p>
     *
     */
    @Override
    public void stop() {
        synchronized (lock) {
            // Because STOP is set first under lock, any pause or resume that takes lock afterwards
            // fails its state check.
            playState = PlayState.STOP;
            if (null != playEventListener) {
                EventManager.getInstance().unregister(playEventListener);
            }
            if (WakeLockHelper.isHeld()) {
                WakeLockHelper.release();
            }
            // The exception listener is removed only inside this open-handle check, while the
            // playback event listener is removed whenever it exists.
            if (-1 != handle) {
                PlaybackExceptionManager.getInstance().unregister(exceptionListener);
                HCNetSDK.getInstance().NET_DVR_StopPlayBack(handle);
                handle = -1;
            }
            releaseResources();
            super.stop();
        }
    }

    @Override
    protected void initCallbacks() {
        // The callback's handle parameter shadows the field, so the logs show the handle the SDK
        // reports.
        playbackCallBack = new PlaybackCallBack() {
            @Override
            public void fPlayDataCallBack(int handle, int datatype, byte[] databuf,
                    int size) {
                DebugLog.getInstance().writeLog(
                        "++++ SDK回调： iPlayHandle: "
                                + handle + "     iDataType: " + datatype
                                + "     iDataSize: " + size);
                onStreamData(datatype, databuf, size);
                DebugLog.getInstance().writeLog(
                        "---- SDK回调： iPlayHandle: "
                                + handle + "     iDataType: " + datatype
                                + "     iDataSize: " + size);
            }
        };
        // At the end of playback the position is checked for softPlay, then the current play time
        // is reported to progressListener if one is set.
        playEventListener = new EventManager.PlaybackListener() {
            @Override
            public void onPlaybackEnd() {
                markPlaybackEnd();
                long progress = getPlayTime();
                if (progressListener != null) {
                    progressListener.onProgress(progress);
                }
            }
        };
        exceptionListener = new PlaybackExceptionManager.PlaybackExceptionListener() {
            // Captured once, when initCallbacks runs from the constructor.
            PlaybackParams params = getPlaybackParams();

            @Override
            public void onPlaybackException(int execeptionType, int iUserID,
                    int iHandle)
            {
                CustomLogger.info("CustomLog", "回放失败回调execeptionType="
                        + execeptionType);
                DebugLog.getInstance()
                        .writeLog("APP上层异常捕获：  回放失败回调execeptionType="
                                + execeptionType);
                // Matches on either the login user id or this stream's handle, and only for
                // HCNetSDK.EXCEPTION_PLAYBACK. With no errorListener, the exception is only logged
                // and the stream is not stopped.
                if ((params.getDeviceInfo().getUserId() == iUserID || handle == iHandle)
                        && HCNetSDK.EXCEPTION_PLAYBACK == execeptionType) {
                    if (null != errorListener) {
                        errorListener.onPlayBackExceptionBG();
                        CustomLogger
                                .info("CustomLog",
                                        "回放失败回调执行了mExceptionListener.onPlayBackExceptionBG()");
                        DebugLog.getInstance()
                                .writeLog("APP上层异常捕获： 回放失败回调执行了mExceptionListener.onPlayBackExceptionBG()");
                        // stop unregisters this listener and closes the handle, so later
                        // exceptions no longer reach this stream.
                        stop();
                    }
                }
            }
        };
    }

    /**
     * Returns the PlaybackParams view. getPlaybackParams reads super.getPlayInfo directly, which
     * keeps it from recursing into this override.
     */
    @Override
    protected PlayInfo getPlayInfo() {
        return getPlaybackParams();
    }

    /**
     * The cast throws ClassCastException if the PlayInfo given to the constructor is not a
     * PlaybackParams.
     */
    protected PlaybackParams getPlaybackParams() {
        return (PlaybackParams) super.getPlayInfo();
    }
}
