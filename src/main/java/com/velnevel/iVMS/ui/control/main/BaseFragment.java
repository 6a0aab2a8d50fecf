/*
 * Base for the main menu's pages: each page reports its menu row through getMenuIndex. The static
 * currentTab follows whichever page is shown: it is set on resume when the page is not hidden, and
 * again when the page is unhidden. Pages with no view of their own get a title view, taken from
 * the menu titles array at that row.
 */
package com.velnevel.iVMS.ui.control.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnevel.iVMS.R;

/**
 * A page of the main menu.
 */
public class BaseFragment extends Fragment implements MainMenuController.MenuStateListener {
    // Menu rows, in the order of the menu_titles and menu_icons arrays
    public static final int MENU_NONE = -1;
    public static final int MENU_LIVE_VIEW = 0;
    public static final int MENU_PLAYBACK = 1;
    public static final int MENU_DEVICES = 2;
    public static final int MENU_ALARM = 3;
    public static final int MENU_PICTURES = 4;
    public static final int MENU_EZVIZ = 5;
    public static final int MENU_LOCAL_CONFIG = 6;

    /**
     * Alias of MENU_PLAYBACK, so both names give row 1.
     */
    public static final int TAB_PLAYBACK = MENU_PLAYBACK;
    /** The menu row of the page on screen. */
    public static int currentTab = MENU_NONE;

    /**
     * Set by the menu; null until setMenuController is called.
     */
    protected MainMenuController menuController;

    public void setMenuController(MainMenuController menuController) {
        this.menuController = menuController;
    }

    /** A plain page: its menu row's title. Pages with their own views override this. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView page = (TextView) inflater.inflate(R.layout.page_title, container, false);
        // getMenuIndex must give a row inside menu_titles; the default MENU_NONE, -1, would be out
        // of range.
        page.setText(getResources().getStringArray(R.array.menu_titles)[getMenuIndex()]);
        return page;
    }

    /** The menu row of this page. */
    protected int getMenuIndex() {
        return MENU_NONE;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden page also resumes with its activity, so only the shown one claims currentTab.
        if (!isHidden()) {
            currentTab = getMenuIndex();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            currentTab = getMenuIndex();
        }
    }

    @Override
    public void setMenuOpen(boolean menuOpen) {
    }

    /** The main screen is back in front of the user. */
    public void resume() {
    }
}
