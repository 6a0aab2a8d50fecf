/*
 * Each call rereads the property; only "true", in any case, enables an option.
 */
package com.velnevel.iVMS.common.config.debug;

/**
 * 调试开关，默认关闭；系统属性 "debug.&lt;名字&gt;" 可以打开
 */
public enum DebugOption {
    PRINT_APP_LOG_TO_SDCARD;

    public boolean isEnabled() {
        return Boolean.getBoolean("debug." + name());
    }
}
