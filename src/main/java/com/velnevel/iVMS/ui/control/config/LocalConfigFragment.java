/*
 * Local settings page; draws the base class's title view for its menu row.
 */
package com.velnevel.iVMS.ui.control.config;

import com.velnevel.iVMS.ui.control.main.BaseFragment;

/**
 * The menu's local settings page.
 */
public class LocalConfigFragment extends BaseFragment {

    @Override
    protected int getMenuIndex() {
        return MENU_LOCAL_CONFIG;
    }
}
