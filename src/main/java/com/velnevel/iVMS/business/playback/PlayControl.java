/*
 * Declares the operations every player here offers: start and stop, pause and resume, seeking,
 * speed, stream, audio and parameter settings, state and time queries, and frame data. It also
 * declares three one-method listener interfaces. FilePlayer and RealPlayer report a refusal by
 * returning false and recording an error code on the player.
 */
package com.velnevel.iVMS.business.playback;

import com.velnevel.iVMS.business.video.play.event.PlayEvent;
import com.velnevel.iVMS.business.video.play.info.param.StreamInfo;
import com.velnevel.iVMS.business.video.play.info.param.StreamParam;

/**
 * 播放控制
 */
public interface PlayControl {

    public void setTimeCallBack(TimeCallBack timeCallBack);

    public void setStopCallBack(StopCallBack stopCallBack);

    public void setPlayEventListener(PlayEvent.PlayEventListener eventLis);

    public void setFinishCallBack(FinishCallBack finishCallBack);

    public boolean pause();

    public boolean setSpeed(int speed);

    public boolean setStreamType(int type, int index);

    /**
     * FilePlayer expects nSeekTime in the unit of getTotalTime and turns it into a frame number.
     */
    public boolean seekTo(long nSeekTime);

    public boolean setStreamInfo(StreamInfo streamInfo);

    public boolean setExtraParam(String paramName, String paramValue);

    public boolean setStreamParam(boolean isOn, int type, int param);

    public boolean setStreamInfos(boolean isFirstShow, StreamParam loginParams,
            StreamParam streamInfo);

    public boolean resume();

    public boolean setAudioEnabled(int audioChannel);

    public long getTotalTime();

    public int getPlayedTime();

    /**
     * FilePlayer and RealPlayer each run start and stop under one lock object.
     */
    public boolean start();

    public void stop();

    public boolean startAudio();

    public boolean setAudioVolume(int volume);

    public boolean isPaused();

    public boolean isFinished();

    public FrameData getFrameData();

    public long getPlayTimestamp();

    public boolean isLive();

    public int getPlaybackRate();

    public boolean isRecording();

    /**
     * FilePlayer discards any TimeCallBack, StopCallBack or event listener it is given.
     */
    public static interface TimeCallBack {

        public void onTime(long timestamp);
    }

    public static interface StopCallBack {

        public void onStop();
    }

    public static interface FinishCallBack {

        public void onFinish();
    }
}
