/*
 * Lets the menu work with its screen through fragments, views, a context and unhandled back
 * presses.
 */
package com.velnevel.iVMS.ui.control.main;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * The screen that holds the sliding menu and its pages.
 */
public interface MainHost {
    /**
     * FragmentActivity already supplies this.
     */
    FragmentManager getSupportFragmentManager();

    <T extends View> T findViewById(int id);

    Context getContext();

    /** A back press the menu did not use. */
    void handleBack();
}
