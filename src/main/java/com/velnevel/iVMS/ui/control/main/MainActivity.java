/*
 * Hosts the sliding menu and its pages, leaving selection, back handling and page resume to a
 * MainMenuController built with this activity as its host. The selected row survives re-creation
 * through the saved state.
 */
package com.velnevel.iVMS.ui.control.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velnevel.iVMS.R;

/**
 * The launcher screen: a sliding menu over the pages.
 */
public class MainActivity extends FragmentActivity implements MainHost {
    private static final String KEY_MENU_INDEX = "menu_index";
    private MainMenuController menuController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        menuController = new MainMenuController(this);
        if (savedInstanceState == null) {
            // A fresh start opens live view; a restore only sets the saved index back.
            menuController.selectMenuItem(BaseFragment.MENU_LIVE_VIEW);
        } else {
            menuController.setSelectedIndex(savedInstanceState.getInt(KEY_MENU_INDEX));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_MENU_INDEX, menuController.getSelectedIndex());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when coming back from the stopped state, so pages resume on return,
        // not on first start.
        menuController.resumeFragments();
    }

    @Override
    protected void onDestroy() {
        menuController.unregisterListeners();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        menuController.onBackPressed();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void handleBack() {
        // Calls super, not onBackPressed, so an unused back press does the default action instead
        // of going back to the menu controller.
        super.onBackPressed();
    }
}
