/*
 * Device page; draws the base class's title view for its menu row.
 */
package com.velnevel.iVMS.ui.control.devices;

import com.velnevel.iVMS.ui.control.main.BaseFragment;

/**
 * The menu's device page.
 */
public class LocalDeviceListFragment extends BaseFragment {

    @Override
    protected int getMenuIndex() {
        return MENU_DEVICES;
    }
}
