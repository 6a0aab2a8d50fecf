/*
 * Plays a local media file through the PlayM4 Player singleton, on a port owned by this instance,
 * and passes the surface holder from PlayerFileInfo to play. start takes lock and runs startPlay.
 * startPlay takes a port, then opens the file, registers callbacks, and calls syncToAudio, play
 * and startAudio in order, undoing the finished steps on any failure. playState moves from START
 * to PLAY, PAUSE and STOP. pause, resume, seekTo and the time getters refuse with error 5607
 * unless a port is held and the state allows them. stop takes the same lock, marks STOP and frees
 * the port before the base stop.
 */
package com.velnevel.iVMS.business.playback;

import com.velnevel.iVMS.business.video.play.decode.mode.DecodeMode;
import com.velnevel.iVMS.business.video.play.event.PlayEvent;
import com.velnevel.iVMS.business.video.play.info.PlayInfo;
import com.velnevel.iVMS.business.video.play.info.PlayerFileInfo;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;

/**
 * 文件播放器
 */
public class FilePlayer extends BasePlayer {
    /**
     * Built by initCallbacks in the constructor and registered on each new port by startPlay; its
     * handler does nothing with the value it receives.
     */
    private PlayerCallBack.PlayerFileRefCB fileRefCallBack = null;

    /**
     * initCallbacks runs in the body, after the field initializer has set fileRefCallBack to null,
     * so the callback exists before start can register it.
     */
    public FilePlayer(final PlayInfo playInfo) {
        super(playInfo);
        initCallbacks();
    }

    /**
     * Returns the open file's frame count. It returns -1 with error 5607 when no port is held or
     * the state is STOP or START, and -1 with the library's last error when the query fails.
     * seekTo is its only caller here.
     */
    private int getTotalFrames() {
        int iRet = -1;
        if (-1 == playPort || PlayState.STOP == playState || PlayState.START == playState) {
            setError(5607);
            return iRet;
        }

        iRet = Player.getInstance().getFileTotalFrames(playPort);
        if (-1 == iRet) {
            setPlayerError(Player.getInstance().getLastError(playPort));
        }

        return iRet;
    }

    /**
     * Called only from start, under lock. It refuses with 5606 for invalid play info and with 5607
     * if a port is already held, so a second start without stop fails. Each later failure records
     * the library error, sets STOP and undoes the finished steps in reverse: stop after play,
     * closeFile after openFile, then freePort, playPort back to -1 and portCount back down.
     * Returns true only when every step succeeds and the state is PLAY.
     */
    private boolean startPlay() {
        boolean ret = false;
        PlayerFileInfo fileInfo = getFileInfo();
        if (!isPlayInfoValid()) {
            setError(5606);
            return ret;
        }
        else if (-1 != playPort) {
            setError(5607);
            return ret;
        }
        else {
            // The getters and seekTo treat START like STOP until PLAY is set below.
            playState = PlayState.START;
        }

        // From here the player itself receives the surface holder's callbacks.
        fileInfo.getSurfaceHolder().addCallback(this);

        playPort = Player.getInstance().getPort();
        if (-1 == playPort) {
            playState = PlayState.STOP;
            setPlayerError(Player.getInstance().getLastError(playPort));
        }
        else {
            // Incremented as soon as a port is taken, so every later failure path frees the port
            // and decrements it again.
            portCount++;
            if (!Player.getInstance().setFileRefCB(playPort, fileRefCallBack)) {
                playState = PlayState.STOP;
                setPlayerError(Player.getInstance().getLastError(playPort));
                Player.getInstance().freePort(playPort);
                playPort = -1;
                portCount--;
            }
            else if (!Player.getInstance().openFile(playPort, fileInfo.getFilePath())) {
                playState = PlayState.STOP;
                setPlayerError(Player.getInstance().getLastError(playPort));
                Player.getInstance().freePort(playPort);
                playPort = -1;
                portCount--;
            }
            else {
                //设置为软解码，结果不影响后续流程
                Player.getInstance().setHardDecode(playPort, DecodeMode.SOFT.getValue());
                // From here the file is open, so each failure also calls closeFile before
                // freePort.
                if (!Player.getInstance().setDisplayCB(playPort, displayCallBack)) {
                    playState = PlayState.STOP;
                    setPlayerError(Player.getInstance().getLastError(playPort));
                    Player.getInstance().closeFile(playPort);
                    Player.getInstance().freePort(playPort);
                    playPort = -1;
                    portCount--;
                }
                else if (!Player.getInstance().syncToAudio(playPort, 0)) {
                    playState = PlayState.STOP;
                    setPlayerError(Player.getInstance().getLastError(playPort));
                    Player.getInstance().closeFile(playPort);
                    Player.getInstance().freePort(playPort);
                    playPort = -1;
                    portCount--;
                }
                else if (!Player.getInstance().play(playPort, fileInfo.getSurfaceHolder())) {
                    playState = PlayState.STOP;
                    setPlayerError(Player.getInstance().getLastError(playPort));
                    Player.getInstance().closeFile(playPort);
                    Player.getInstance().freePort(playPort);
                    playPort = -1;
                    portCount--;
                }
                else if (!startAudio()) {
                    playState = PlayState.STOP;
                    setPlayerError(Player.getInstance().getLastError(playPort));
                    Player.getInstance().stop(playPort);
                    Player.getInstance().closeFile(playPort);
                    Player.getInstance().freePort(playPort);
                    playPort = -1;
                    portCount--;
                }
                else if (!Player.getInstance().setFileEndCB(playPort, fileEndCallBack)) {
                    playState = PlayState.STOP;
                    setPlayerError(Player.getInstance().getLastError(playPort));
                    Player.getInstance().stop(playPort);
                    Player.getInstance().closeFile(playPort);
                    Player.getInstance().freePort(playPort);
                    playPort = -1;
                    portCount--;
                }
                else if (!waitForDisplay()) {
                    Player.getInstance().stop(playPort);
                    Player.getInstance().closeFile(playPort);
                    Player.getInstance().freePort(playPort);
                    playPort = -1;
                    portCount--;
                    //允许重试时关闭重试标记后重新开始播放
                    if (fileInfo.canRetry()) {
                        // The flag is cleared before calling start, which limits this to one
                        // retry. The nested start re-enters lock, which Java monitors allow for
                        // the same thread, and its result becomes this call's result.
                        fileInfo.setCanRetry(false);
                        ret = start();
                    }
                    else {
                        setPlayerError(200);
                        playState = PlayState.STOP;
                    }
                }
                else {
                    playState = PlayState.PLAY;
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * This player keeps no time, stop or event listener, so these three setters have no effect.
     */
    @Override
    public void setTimeCallBack(PlayControl.TimeCallBack timeCallBack) {
    }

    @Override
    public void setStopCallBack(PlayControl.StopCallBack stopCallBack) {
    }

    @Override
    public void setPlayEventListener(PlayEvent.PlayEventListener eventLis) {
    }

    /**
     * Allowed only from PLAY. pause(port, 1) pauses, and success moves the state to PAUSE, which
     * resume requires.
     */
    @Override
    public boolean pause() {
        boolean ret = false;
        if (-1 == playPort || PlayState.PLAY != playState) {
            setError(5607);
            return ret;
        }

        if (!Player.getInstance().pause(playPort, 1)) {
            setPlayerError(Player.getInstance().getLastError(playPort));
        }
        else {
            playState = PlayState.PAUSE;
            ret = true;
        }

        return ret;
    }

    /**
     * Stream types do not apply to a file, so this method, setExtraParam and setStreamParam return
     * false without setting an error.
     */
    @Override
    public boolean setStreamType(int type, int index) {
        return false;
    }

    /**
     * Turns a time position into a frame by its share of the total time. nSeekTime must be in the
     * unit getTotalTime returns. Example: total 120000, seek 30000 and 3000 frames give 0.25 ×
     * 3000 = frame 750, and the int cast drops any fraction. A total of 0 or less returns false
     * without seeking.
     */
    @Override
    public boolean seekTo(long nSeekTime) {
        boolean ret = false;
        if (-1 == playPort || PlayState.STOP == playState || PlayState.START == playState) {
            setError(5607);
            return ret;
        }

        long totalTime = getTotalTime();
        if (totalTime > 0) {
            int frameNum = (int) (((double) nSeekTime / (double) totalTime) * getTotalFrames());
            if (!Player.getInstance().setCurrentFrameNum(playPort, frameNum)) {
                setPlayerError(Player.getInstance().getLastError(playPort));
            }
            else {
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public boolean setExtraParam(String paramName, String paramValue) {
        return false;
    }

    @Override
    public boolean setStreamParam(boolean isFirstShow, int type, int param) {
        return false;
    }

    /**
     * Allowed only from PAUSE. pause(port, 0) lifts the pause and returns the state to PLAY.
     */
    @Override
    public boolean resume() {
        boolean ret = false;
        if (-1 == playPort || PlayState.PAUSE != playState) {
            setError(5607);
            return ret;
        }
        if (!Player.getInstance().pause(playPort, 0)) {
            setPlayerError(Player.getInstance().getLastError(playPort));
        }
        else {
            playState = PlayState.PLAY;
            ret = true;
        }

        return ret;
    }

    /**
     * Returns -1 both when refused (error 5607) and when the library query fails (library error),
     * so the value alone cannot tell these apart.
     */
    @Override
    public long getTotalTime() {
        long totalTime = -1L;
        if (-1 == playPort || PlayState.STOP == playState || PlayState.START == playState) {
            setError(5607);
            return totalTime;
        }

        totalTime = Player.getInstance().getFileTime(playPort);
        if (-1L == totalTime) {
            setPlayerError(Player.getInstance().getLastError(playPort));
        }

        return totalTime;
    }

    /**
     * Uses the same guard and -1 convention as getTotalTime, for the played time the library
     * reports.
     */
    @Override
    public int getPlayedTime() {
        int playedTime = -1;
        if (-1 == playPort || PlayState.STOP == playState || PlayState.START == playState) {
            setError(5607);
            return playedTime;
        }

        playedTime = Player.getInstance().getPlayedTime(playPort);
        if (-1 == playedTime) {
            setPlayerError(Player.getInstance().getLastError(playPort));
        }

        return playedTime;
    }

    /**
     * Takes lock so start and stop cannot interleave on the port and the state.
     */
    @Override
    public boolean start() {
        synchronized (lock) {
            return startPlay();
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            playState = PlayState.STOP;
            // releaseResources runs only when a port is held. super.stop always runs.
            if (playPort >= 0) {
                releaseResources();
            }

            super.stop();
        }

    }

    @Override
    public boolean startAudio() {
        if (!Player.getInstance().playSound(playPort)) {
            setPlayerError(Player.getInstance().getLastError(playPort));
        }
        audioOn = true;
        return audioOn;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    /**
     * startPlay registers the result with setFileRefCB, and start fails if that registration
     * fails.
     */
    @Override
    protected void initCallbacks() {
        this.fileRefCallBack = new PlayerCallBack.PlayerFileRefCB() {

            @Override
            public void onFileRefDone(int i) {
            }
        };
    }

    /**
     * getFileInfo casts the base class's play info, so a PlayInfo that is not a PlayerFileInfo
     * throws ClassCastException here.
     */
    @Override
    protected PlayInfo getPlayInfo() {
        return getFileInfo();
    }

    /**
     * Calls super.getPlayInfo so the override above does not call itself.
     */
    protected PlayerFileInfo getFileInfo() {
        return (PlayerFileInfo) super.getPlayInfo();
    }
}
