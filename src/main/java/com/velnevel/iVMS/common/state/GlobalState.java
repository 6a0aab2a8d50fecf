package com.velnevel.iVMS.common.state;

import com.velnevel.iVMS.app.settings.AppSettings;

/**
 * Process-wide flags.
 */
public class GlobalState {
    /**
     * True until the first cloud login succeeds; an account saved by an earlier run counts.
     */
    public static boolean firstLogin = AppSettings.getInstance().getAccount() == null;
}
