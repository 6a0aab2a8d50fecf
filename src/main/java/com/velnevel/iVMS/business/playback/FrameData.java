/*
 * Plain holder for one frame: a byte buffer, its used length, width and height.
 */
package com.velnevel.iVMS.business.playback;

/**
 * 视频帧数据
 */
public class FrameData {

    public byte[] data = null;
    public int length = 0;
    public int width = 0;
    public int height = 0;
}
