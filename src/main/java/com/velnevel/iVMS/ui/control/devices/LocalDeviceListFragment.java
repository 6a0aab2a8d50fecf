package com.velnevel.iVMS.ui.control.devices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.ui.control.main.BaseFragment;

/**
 * The menu's device page.
 */
public class LocalDeviceListFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView page = (TextView) inflater.inflate(R.layout.page_title, container, false);
        page.setText(R.string.main_menu_devices);
        return page;
    }

    @Override
    protected int getMenuIndex() {
        return MENU_DEVICES;
    }
}
