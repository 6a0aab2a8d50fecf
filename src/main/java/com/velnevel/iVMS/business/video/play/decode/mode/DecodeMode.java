/*
 * Maps each decode mode to an int; only SOFT, value 0, is defined.
 */
package com.velnevel.iVMS.business.video.play.decode.mode;

/**
 * 解码方式，值传给播放库 setHardDecode
 */
public enum DecodeMode {
    SOFT(0);

    private final int value;

    DecodeMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
