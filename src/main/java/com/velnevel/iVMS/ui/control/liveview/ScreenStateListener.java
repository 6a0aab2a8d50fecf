/*
 * Lets a listener react to screen broadcasts; the intent's action tells which one arrived.
 */
package com.velnevel.iVMS.ui.control.liveview;

import android.content.Context;
import android.content.Intent;

/**
 * Told of the screen going on (Intent.ACTION_SCREEN_ON) or off (Intent.ACTION_SCREEN_OFF).
 */
public interface ScreenStateListener {
    void onScreenStateChanged(Context context, Intent intent);
}
