/*
 * Pictures and videos page; draws the base class's title view for its menu row.
 */
package com.velnevel.iVMS.ui.control.images;

import com.velnevel.iVMS.ui.control.main.BaseFragment;

/**
 * The menu's pictures and videos page.
 */
public class PictureVideoFragment extends BaseFragment {

    @Override
    protected int getMenuIndex() {
        return MENU_PICTURES;
    }
}
