package com.velnevel.iVMS.business.video.play.info.param;

/**
 * 取流信息（PlayControl.setStreamInfo 的参数；这里的播放器都不使用）
 */
public class StreamInfo {
}
