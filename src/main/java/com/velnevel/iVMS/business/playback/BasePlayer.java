/*
 * Shared base of the stream players built on the PlayM4 decoder: it holds play state, the last
 * error, one decoder port and the callbacks a caller sets. A subclass calls start to reset state,
 * then routes its stream callbacks into onStreamData, where the first header packet (type 1) takes
 * and opens a port and later packets are fed into it. waitForDisplay blocks until the decoder's
 * display callback reports a frame, and restart gives one retry when none comes. To end playback a
 * subclass frees the port with releaseResources and then calls stop, which notifies the stop
 * callback and event listener.
 */
package com.velnevel.iVMS.business.playback;

import android.view.SurfaceHolder;

import com.velnevel.iVMS.business.media.player.playback.state.PlaybackType;
import com.velnevel.iVMS.business.video.play.event.PlayEvent;
import com.velnevel.iVMS.business.video.play.info.PlayInfo;
import com.velnevel.iVMS.business.video.play.info.param.StreamInfo;
import com.velnevel.iVMS.business.video.play.info.param.StreamParam;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;

/**
 * 播放器基类：状态、错误码、解码端口和回调。取流的播放器在收到码流头时打开解码端口，
 * 之后的码流数据都送进这个端口。
 */
public abstract class BasePlayer implements PlayControl, SurfaceHolder.Callback {
    /** 等待画面出现的最长时间(ms) */
    public static int displayTimeoutMs = 3000;

    /** 所有播放器占用的解码端口数 */
    protected static int portCount = 0;

    protected final Object lock = new Object();
    protected volatile PlayState playState = PlayState.STOP;
    /**
     * -1 while no decoder port is held; only openStream sets it and only releaseResources clears
     * it.
     */
    protected volatile int playPort = -1;
    protected boolean audioOn = false;
    protected PlaybackType playbackType = null;
    protected final Recorder recorder = new Recorder();
    protected final PlayerCallBack.PlayerDisplayCB displayCallBack;
    protected final PlayerCallBack.PlayerPlayEndCB fileEndCallBack;

    private final PlayInfo playInfo;
    private final Object displayLock = new Object();
    private final Object portLock = new Object();
    /**
     * Read and written under displayLock, so the display callback's notify and waitForDisplay's
     * wait stay paired.
     */
    private boolean displayed = false;
    private boolean streamOpen = false;
    private volatile boolean finished = false;
    private volatile int lastError = 0;
    /**
     * Replaced by a freshly filled object on each frame, so getFrameData returns one frame's
     * fields together.
     */
    private volatile FrameData frameData = new FrameData();
    private volatile long frameTime = -1;
    private TimeCallBack timeCallBack = null;
    private StopCallBack stopCallBack = null;
    private FinishCallBack finishCallBack = null;
    private PlayEvent.PlayEventListener eventListener = null;

    protected BasePlayer(PlayInfo playInfo) {
        this.playInfo = playInfo;
        displayCallBack = new PlayerCallBack.PlayerDisplayCB() {
            @Override
            public void onDisplay(int port, byte[] data, int length, int width, int height,
                    int time, int type, int reserved) {
                // Runs on the decoder's thread for every displayed frame, not only the first.
                FrameData frame = new FrameData();
                frame.data = data;
                frame.length = length;
                frame.width = width;
                frame.height = height;
                frameData = frame;
                frameTime = time;
                synchronized (displayLock) {
                    displayed = true;
                    displayLock.notifyAll();
                }
                if (timeCallBack != null) {
                    timeCallBack.onTime(time);
                }
            }
        };
        fileEndCallBack = new PlayerCallBack.PlayerPlayEndCB() {
            @Override
            public void onPlayEnd(int port) {
                // 同一次播放只报告一次结束
                if (!finished) {
                    finished = true;
                    if (finishCallBack != null) {
                        finishCallBack.onFinish();
                    }
                }
            }
        };
    }

    protected abstract void initCallbacks();

    protected PlayInfo getPlayInfo() {
        return playInfo;
    }

    protected boolean isPlayInfoValid() {
        // start fails with 5606 when either the play info or its surface holder is null.
        return null != playInfo && null != playInfo.getSurfaceHolder();
    }

    public int getLastError() {
        return lastError;
    }

    protected void setError(int errorCode) {
        lastError = errorCode;
    }

    /**
     * These three all write the same lastError, so the latest failure from any source wins.
     */
    protected void setPlayerError(int errorCode) {
        setError(errorCode);
    }

    protected void setCasError(int errorCode) {
        setError(errorCode);
    }

    protected void setRtspError(int errorCode) {
        setError(errorCode);
    }

    /**
     * 取流播放的开始：子类随后打开码流，码流头到达时才占用解码端口
     */
    @Override
    public boolean start() {
        synchronized (lock) {
            if (!isPlayInfoValid()) {
                setError(5606);
                return false;
            }
            // Example: calling start again while a port is still open fails with 5607 and leaves
            // that play running.
            if (-1 != playPort) {
                setError(5607);
                return false;
            }
            // Cleared here so waitForDisplay waits for a frame of this play, not one left from an
            // earlier one.
            synchronized (displayLock) {
                displayed = false;
            }
            finished = false;
            playState = PlayState.START;
            return true;
        }
    }

    /**
     * 子类释放自己的资源后调用
     */
    @Override
    public void stop() {
        // The port is not freed here; releaseResources has to run before, or the port stays held.
        playState = PlayState.STOP;
        frameTime = -1;
        // Drops the wake lock that waitForDisplay took.
        if (WakeLockHelper.isHeld()) {
            WakeLockHelper.release();
        }
        if (stopCallBack != null) {
            stopCallBack.onStop();
        }
        if (eventListener != null) {
            eventListener.onPlayEvent(PlayEvent.STOPPED);
        }
    }

    /**
     * 码流回调：类型1是码流头，打开解码端口并开始显示；其他类型是数据，送进解码端口
     */
    protected void onStreamData(int type, byte[] data, int length) {
        // portLock orders packets with releaseResources, so no packet is fed to a port being
        // freed; while the state is STOP every packet is dropped.
        synchronized (portLock) {
            if (PlayState.STOP == playState) {
                return;
            }
            if (1 == type) {
                // A later header is ignored while a port is open; after a failed open, the next
                // header tries again.
                if (-1 == playPort) {
                    openStream(data, length);
                }
            } else if (-1 != playPort && length > 0
                    && !Player.getInstance().inputData(playPort, data, length)) {
                // Data before a port exists or with length 0 is dropped; a packet the decoder
                // rejects records its error and playback goes on.
                setPlayerError(Player.getInstance().getLastError(playPort));
            }
        }
    }

    private void openStream(byte[] header, int length) {
        Player player = Player.getInstance();
        int port = player.getPort();
        if (-1 == port) {
            setPlayerError(player.getLastError(port));
            return;
        }
        // Live players open the port in real-time mode, others in file mode.
        int mode = isLive() ? Player.STREAM_REALTIME : Player.STREAM_FILE;
        if (!player.setStreamOpenMode(port, mode)
                || !player.openStream(port, header, length, 2 * 1024 * 1024)) {
            // Each failure undoes what had succeeded before it: here only the port, below also the
            // opened stream.
            setPlayerError(player.getLastError(port));
            player.freePort(port);
            return;
        }
        if (!player.setDisplayCB(port, displayCallBack) || !player.setFileEndCB(port, fileEndCallBack)
                || !player.play(port, playInfo.getSurfaceHolder())) {
            setPlayerError(player.getLastError(port));
            player.closeStream(port);
            player.freePort(port);
            return;
        }
        // playPort is published only after all steps pass, since elsewhere a value other than -1
        // means a fully open port.
        streamOpen = true;
        playPort = port;
        // portCount totals ports over all players; example: two players each holding a port make
        // it 2.
        portCount++;
    }

    /**
     * 释放解码端口
     */
    protected void releaseResources() {
        synchronized (portLock) {
            synchronized (displayLock) {
                displayed = false;
            }
            if (-1 == playPort) {
                return;
            }
            Player player = Player.getInstance();
            // Sound is stopped first so audioOn never stays true for a freed port.
            if (audioOn) {
                player.stopSound();
                audioOn = false;
            }
            player.stop(playPort);
            if (streamOpen) {
                player.closeStream(playPort);
            } else {
                player.closeFile(playPort);
            }
            player.freePort(playPort);
            streamOpen = false;
            playPort = -1;
            portCount--;
        }
    }

    /**
     * 等待第一帧画面，最多 displayTimeoutMs
     */
    protected boolean waitForDisplay() {
        // One deadline covers the whole wait; example: with 3000 ms and an early wake-up after
        // 1200 ms, the next wait is about 1800 ms.
        long end = System.currentTimeMillis() + displayTimeoutMs;
        synchronized (displayLock) {
            while (!displayed) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    displayLock.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        // Reached only after a frame: the wake lock is taken and DISPLAY_START is sent.
        WakeLockHelper.acquire();
        if (eventListener != null) {
            eventListener.onPlayEvent(PlayEvent.DISPLAY_START);
        }
        return true;
    }

    /**
     * 画面没有出现时：允许重试则清掉重试标记再开始一次，否则记录200并停止
     */
    protected boolean restart(PlayInfo info) {
        // One retry per PlayInfo: the flag is cleared before start, so the next failure takes the
        // error branch.
        if (info.canRetry()) {
            info.setCanRetry(false);
            // start fails with 5607 while a port is still held, so the caller releases it before
            // restarting.
            return start();
        }
        setPlayerError(200);
        // Only the state changes; stop() is not called, so no stop callback or STOPPED event
        // fires.
        playState = PlayState.STOP;
        return false;
    }

    private boolean unsupported() {
        // Shared failure path for controls this class does not implement; subclasses override the
        // ones they support.
        setError(5606);
        return false;
    }

    @Override
    public void setTimeCallBack(TimeCallBack timeCallBack) {
        this.timeCallBack = timeCallBack;
    }

    @Override
    public void setStopCallBack(StopCallBack stopCallBack) {
        this.stopCallBack = stopCallBack;
    }

    @Override
    public void setPlayEventListener(PlayEvent.PlayEventListener eventLis) {
        this.eventListener = eventLis;
    }

    @Override
    public void setFinishCallBack(FinishCallBack finishCallBack) {
        this.finishCallBack = finishCallBack;
    }

    @Override
    public boolean pause() {
        return unsupported();
    }

    @Override
    public boolean resume() {
        return unsupported();
    }

    @Override
    public boolean setSpeed(int speed) {
        return unsupported();
    }

    @Override
    public boolean setStreamType(int type, int index) {
        return unsupported();
    }

    @Override
    public boolean seekTo(long nSeekTime) {
        return unsupported();
    }

    @Override
    public boolean setStreamInfo(StreamInfo streamInfo) {
        return unsupported();
    }

    @Override
    public boolean setExtraParam(String paramName, String paramValue) {
        return unsupported();
    }

    @Override
    public boolean setStreamParam(boolean isOn, int type, int param) {
        return unsupported();
    }

    @Override
    public boolean setStreamInfos(boolean isFirstShow, StreamParam loginParams,
            StreamParam streamInfo) {
        return unsupported();
    }

    @Override
    public boolean setAudioEnabled(int audioChannel) {
        return unsupported();
    }

    @Override
    public boolean setAudioVolume(int volume) {
        return unsupported();
    }

    @Override
    public long getTotalTime() {
        // -1 means the time is unknown here.
        return -1L;
    }

    @Override
    public int getPlayedTime() {
        return -1;
    }

    @Override
    public boolean startAudio() {
        // Sound needs an open port, so before the header arrives this fails with 5607.
        if (-1 == playPort) {
            setError(5607);
            return false;
        }
        if (!Player.getInstance().playSound(playPort)) {
            setPlayerError(Player.getInstance().getLastError(playPort));
            return false;
        }
        // Tracked so stopAudio and releaseResources stop sound only when it was started.
        audioOn = true;
        return true;
    }

    public boolean stopAudio() {
        if (audioOn) {
            Player.getInstance().stopSound();
            audioOn = false;
        }
        return true;
    }

    @Override
    public boolean isPaused() {
        return PlayState.PAUSE == playState;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public FrameData getFrameData() {
        return frameData;
    }

    /**
     * 当前画面的时间(ms，从码流开始算)，没有画面时为-1
     */
    @Override
    public long getPlayTimestamp() {
        return frameTime;
    }

    @Override
    public int getPlaybackRate() {
        return 1;
    }

    @Override
    public boolean isRecording() {
        return recorder.isRecording();
    }

    /**
     * Surface events are ignored; the holder is used only when openStream calls play.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * 录像：本应用没有开始录像的入口，停止播放时只需结束正在进行的录像
     */
    protected static class Recorder {
        private volatile boolean recording = false;

        public boolean isRecording() {
            return recording;
        }

        public void stopRecord() {
            recording = false;
        }
    }
}
