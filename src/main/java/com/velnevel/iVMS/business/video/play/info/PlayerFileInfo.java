/*
 * Adds to PlayInfo the path of the local file to play; the path is fixed at construction and is
 * not checked.
 */
package com.velnevel.iVMS.business.video.play.info;

import android.view.SurfaceHolder;

/**
 * 本地文件播放信息
 */
public class PlayerFileInfo extends PlayInfo {
    private final String filePath;

    public PlayerFileInfo(SurfaceHolder holder, String filePath) {
        super(holder);
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
