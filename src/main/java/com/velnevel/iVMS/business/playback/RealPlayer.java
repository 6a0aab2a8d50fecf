/*
 * Plays a live device preview: start runs the base start, then opens a stream through HCNetSDK
 * whose data callback hands each packet to onStreamData. Channel type 3 opens through
 * NET_DVR_ZeroStartPlay and other channels through NET_DVR_RealPlay_V30. The returned realHandle
 * is shared with setStreamType and setStreamParam, which translate type codes through
 * convertStreamType before passing them to streamConfig. If nothing displays, the stream is
 * stopped, resources are released and restart is tried. start and stop hold lock, and stop ends
 * any recording and the device stream before releasing resources.
 */
package com.velnevel.iVMS.business.playback;

import com.velnevel.iVMS.common.DebugLog;
import com.velnevel.iVMS.common.config.debug.DebugOption;
import com.velnevel.iVMS.business.video.play.info.PlayInfo;
import com.velnevel.iVMS.business.video.play.info.PlayerRealInfo;
import com.velnevel.iVMS.business.video.play.info.param.PlaybackChannelInfo;
import com.velnevel.iVMS.business.video.play.info.param.PlaybackServerInfo;
import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_CLIENTINFO;
import com.hikvision.netsdk.RealPlayCallBack;

import org.MediaPlayer.PlayM4.Player;

/**
 * 预览播放器
 */
public class RealPlayer extends LiveStreamBase {
    /* 预览回调实例 */
    private RealPlayCallBack dataCallBack = null;
    /**
     * Holds -1 while no device stream is open. start sets it from the SDK call, and it is passed
     * to streamConfig for stream type and parameter changes.
     */
    private int realHandle = -1;

    public RealPlayer(final PlayInfo playInfo) {
        super(playInfo);
        initCallbacks();
    }

    /**
     * The type is translated first, so an unknown code fails with 5606 even when nothing is
     * playing; only after that does the state guard give 5607. The change is sent on realHandle,
     * not the player port, and a failure carries streamConfig's error.
     */
    @Override
    public boolean setStreamType(int type, int index) {
        boolean ret = false;
        int realType = convertStreamType(type);
        if (-1 == realType) {
            setError(5606);
            return ret;
        }
        else if (-1 == playPort || PlayState.STOP == playState || PlayState.START == playState) {
            setError(5607);
            return ret;
        }
        if (!streamConfig.setStreamType(realHandle, realType, index)) {
            setError(streamConfig.getLastError());
        }
        else {
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean setStreamParam(boolean isFirstShow, int type, int param) {
        boolean ret = false;
        int realType = convertStreamType(type);
        if (-1 == realType) {
            setError(5606);
            return ret;
        }
        else if (-1 == playPort || PlayState.STOP == playState || PlayState.START == playState) {
            setError(5607);
            return ret;
        }
        //先设置默认码流类型后，再设置码流参数
        if (isFirstShow || streamConfig.setStreamParam(realHandle, true, realType, param)) {
            if (!streamConfig.setStreamParam(realHandle, isFirstShow, realType, param)) {
                setError(streamConfig.getLastError());
            }
            else {
                ret = true;
            }
        }
        else {
            setError(streamConfig.getLastError());
        }
        return ret;
    }

    /**
     * Does nothing more if the base start fails. Otherwise it opens the device stream with
     * dataCallBack, so packets begin reaching onStreamData. Returns true only when the display
     * wait succeeds; otherwise it returns restart's result.
     */
    @Override
    public boolean start() {
        boolean ret = false;
        synchronized (lock) {
            if (super.start()) {
                PlayerRealInfo realInfo = getRealInfo();
                PlaybackServerInfo serverInfo = realInfo.getServerInfo();
                PlaybackChannelInfo channelInfo = realInfo.getChannelInfo();

                //开启预览，使用回调函数模式
                if (channelInfo.getChannelType() == 3) {
                    // Channel type 3 always opens with lChannel 1 and link mode 0, whatever the
                    // channel number or stream type.
                    NET_DVR_CLIENTINFO clientInfo = new NET_DVR_CLIENTINFO();
                    clientInfo.lChannel = 1;
                    clientInfo.lLinkMode = 0;
                    clientInfo.sMultiCastIP = null;

                    realHandle = HCNetSDK.getInstance().NET_DVR_ZeroStartPlay(serverInfo.getUserId(), clientInfo, dataCallBack, true);
                }
                else {
                    NET_DVR_CLIENTINFO clientInfo = new NET_DVR_CLIENTINFO();
                    clientInfo.lChannel = channelInfo.getChannelNo();
                    // Stream type 0 gives link mode 0, and any other value gives 0x80000000.
                    clientInfo.lLinkMode = channelInfo.getStreamType() == 0 ? 0 : 0x80000000;
                    clientInfo.sMultiCastIP = null;

                    realHandle = HCNetSDK.getInstance().NET_DVR_RealPlay_V30(serverInfo.getUserId(), clientInfo, dataCallBack, true);
                }

                // On failure the error code comes from HCNetSDK's last error, not from the player
                // library.
                if (-1 == realHandle) {
                    playState = PlayState.STOP;
                    setError(HCNetSDK.getInstance().NET_DVR_GetLastError());
                }
                else    //请求I帧
                {
                    // Type 3 channels skip the key frame request. Stream type 0 uses
                    // NET_DVR_MakeKeyFrame, 1 uses NET_DVR_MakeKeyFrameSub, and any other type
                    // requests nothing; both results are ignored.
                    if (channelInfo.getChannelType() != 3) {
                        switch (channelInfo.getStreamType()) {
                            case 0:
                                HCNetSDK.getInstance().NET_DVR_MakeKeyFrame(serverInfo.getUserId(), channelInfo.getChannelNo());
                                break;
                            case 1:
                                HCNetSDK.getInstance().NET_DVR_MakeKeyFrameSub(serverInfo.getUserId(), channelInfo.getChannelNo());
                                break;
                        }
                    }

                    // realHandle is closed and reset before releaseResources, in the same order
                    // stop uses.
                    if (!waitForDisplay()) {
                        HCNetSDK.getInstance().NET_DVR_StopRealPlay(realHandle);
                        realHandle = -1;
                        releaseResources();
                        ret = restart(realInfo);
                    }
                    else {
                        playState = PlayState.PLAY;
                        ret = true;
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Under lock the state goes to STOP, then recording ends, then the device stream, then
     * releaseResources and the base stop. Unlike FilePlayer, releaseResources runs whether or not
     * a port is held.
     */
    @Override
    public void stop() {
        synchronized (lock) {
            playState = PlayState.STOP;

            //停止录像
            if (recorder.isRecording()) {
                recorder.stopRecord();
            }

            //停止预览
            if (-1 != realHandle) {
                // The device stream is stopped before releaseResources, because its callback passes
                // data to onStreamData for playPort.
                HCNetSDK.getInstance().NET_DVR_StopRealPlay(realHandle);
                realHandle = -1;
            }

            releaseResources();
            super.stop();
        }
    }

    /**
     * Maps the caller's types 0 to 21 onto the codes streamConfig takes. Any other value gives -1,
     * which both callers report as 5606. The mapping is not in order: 6 gives 27 and 7 gives 26,
     * while 9 gives 11.
     */
    protected int convertStreamType(int type) {
        int realType = -1;
        switch (type) {
            case 0:
                realType = 29;
                break;
            case 1:
                realType = 21;
                break;
            case 2:
                realType = 22;
                break;
            case 3:
                realType = 23;
                break;
            case 4:
                realType = 24;
                break;
            case 5:
                realType = 25;
                break;
            case 6:
                realType = 27;
                break;
            case 7:
                realType = 26;
                break;
            case 8:
                realType = 28;
                break;
            case 9:
                realType = 11;
                break;
            case 10:
                realType = 12;
                break;
            case 11:
                realType = 13;
                break;
            case 12:
                realType = 14;
                break;
            case 13:
                realType = 15;
                break;
            case 14:
                realType = 16;
                break;
            case 15:
                realType = 2;
                break;
            case 16:
                realType = 3;
                break;
            case 17:
                realType = 4;
                break;
            case 18:
                realType = 5;
                break;
            case 19:
                realType = 8;
                break;
            case 20:
                realType = 9;
                break;
            case 21:
                realType = 39;
                break;
        }

        return realType;
    }

    @Override
    protected void initCallbacks() {
        // Every SDK packet goes to onStreamData. With the debug option on, the SDK and player state
        // are logged just before and just after.
        this.dataCallBack = new RealPlayCallBack() {

            @Override
            public void fRealDataCallBack(int iRealHandle, int iDataType, byte[] pDataBuffer, int iDataSize) {
                //打印到SD卡
                if (DebugOption.PRINT_APP_LOG_TO_SDCARD.isEnabled()) {
                    // Picture size is read only for the log. The same queries run again after
                    // onStreamData, so the IN and OUT lines bracket the handling of one packet.
                    Player.MPInteger width = new Player.MPInteger();
                    Player.MPInteger height = new Player.MPInteger();
                    Player.getInstance().getPictureSize(playPort, width, height);
                    DebugLog.getInstance().writeLog("++++ IN  【预览】SDK回调： iRealHandle: " + iRealHandle + "     iDataType: " + iDataType + "     iDataSize: " + iDataSize + "     NET_DVR_GetSDKVersion(): " + HCNetSDK.getInstance().NET_DVR_GetSDKVersion() + "     NET_DVR_GetSDKBuildVersion(): " + HCNetSDK.getInstance().NET_DVR_GetSDKBuildVersion());
                    DebugLog.getInstance().writeLog("++++ IN  【预览】播放库接口： mPlayPort: " + playPort + "     getSourceBufferRemain(): " + Player.getInstance().getSourceBufferRemain(playPort) + "     width: " + width.value + "     height: " + height.value + "     getCurrentFrameNum(): " + Player.getInstance().getCurrentFrameNum(playPort) + "     getCurrentFrameRate(): " + Player.getInstance().getCurrentFrameRate(playPort) + "     getDecoderType(): " + Player.getInstance().getDecoderType(playPort) + "     getSdkVersion(): " + Player.getInstance().getSdkVersion());
                }
                // Only this call passes the packet on; the logging around it reads state but does
                // not change the data.
                onStreamData(iDataType, pDataBuffer, iDataSize);
                if (DebugOption.PRINT_APP_LOG_TO_SDCARD.isEnabled()) {
                    Player.MPInteger width = new Player.MPInteger();
                    Player.MPInteger height = new Player.MPInteger();
                    Player.getInstance().getPictureSize(playPort, width, height);
                    DebugLog.getInstance().writeLog("---- OUT 【预览】SDK回调： iRealHandle: " + iRealHandle + "     iDataType: " + iDataType + "     iDataSize: " + iDataSize + "     NET_DVR_GetSDKVersion(): " + HCNetSDK.getInstance().NET_DVR_GetSDKVersion() + "     NET_DVR_GetSDKBuildVersion(): " + HCNetSDK.getInstance().NET_DVR_GetSDKBuildVersion());
                    DebugLog.getInstance().writeLog("---- OUT 【预览】播放库接口： mPlayPort: " + playPort + "     getSourceBufferRemain(): " + Player.getInstance().getSourceBufferRemain(playPort) + "     width: " + width.value + "     height: " + height.value + "     getCurrentFrameNum(): " + Player.getInstance().getCurrentFrameNum(playPort) + "     getCurrentFrameRate(): " + Player.getInstance().getCurrentFrameRate(playPort) + "     getDecoderType(): " + Player.getInstance().getDecoderType(playPort) + "     getSdkVersion(): " + Player.getInstance().getSdkVersion());
                }
            }
        };
    }

    /**
     * getRealInfo casts the base play info, so any PlayInfo that is not a PlayerRealInfo throws
     * ClassCastException.
     */
    @Override
    protected PlayInfo getPlayInfo() {
        return getRealInfo();
    }

    /**
     * Calls super.getPlayInfo so it does not loop back through the override above.
     */
    protected PlayerRealInfo getRealInfo() {
        return (PlayerRealInfo) super.getPlayInfo();
    }
}
