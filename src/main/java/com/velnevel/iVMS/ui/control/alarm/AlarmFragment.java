package com.velnevel.iVMS.ui.control.alarm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.core.alarm.AlarmMessageManager;
import com.velnevel.iVMS.ui.control.main.BaseFragment;

/**
 * The menu's alarm message page: showing it marks the messages read.
 */
public class AlarmFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView page = (TextView) inflater.inflate(R.layout.page_title, container, false);
        page.setText(R.string.main_menu_alarm);
        return page;
    }

    @Override
    protected int getMenuIndex() {
        return MENU_ALARM;
    }

    @Override
    public void onResume() {
        super.onResume();
        AlarmMessageManager.getInstance().clearUnread();
    }
}
