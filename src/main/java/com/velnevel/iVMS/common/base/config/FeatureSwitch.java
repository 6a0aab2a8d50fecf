/*
 * Each constant carries a fixed default that isEnabled returns; nothing changes it at run time.
 */
package com.velnevel.iVMS.common.base.config;

/**
 * Build-time feature switches, each with its default.
 */
public enum FeatureSwitch {
    /** Skip the start-up check for a second copy of the app. */
    CLOSE_DOUBLE_SIGN_APP(false);

    private final boolean enabled;

    FeatureSwitch(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
