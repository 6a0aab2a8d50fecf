package com.velnevel.iVMS.business.video.play.info.param;

/**
 * 取流参数（PlayControl.setStreamInfos 的参数；这里的播放器都不使用）
 */
public class StreamParam {
}
