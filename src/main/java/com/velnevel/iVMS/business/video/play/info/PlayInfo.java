/*
 * Holds what a player needs to start: the surface to draw on and a retry flag. The flag starts
 * true and changes only through setCanRetry. PlayerFileInfo and PlayerRealInfo extend this class
 * with their source.
 */
package com.velnevel.iVMS.business.video.play.info;

import android.view.SurfaceHolder;

import java.util.Calendar;

/**
 * 播放信息：显示的界面和一次失败后是否可以重试
 */
public class PlayInfo {
    private final SurfaceHolder surfaceHolder;
    private boolean canRetry = true;

    public PlayInfo(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    public boolean canRetry() {
        return canRetry;
    }

    public void setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
    }

    /**
     * 回放的开始时间，播放时间从它算起；预览和文件没有，返回null
     */
    public Calendar getStartTime() {
        return null;
    }
}
