/*
 * A BaseFragment page at the MENU_ALARM menu index. Each time it resumes, it clears the alarm
 * message manager's unread messages.
 */
package com.velnevel.iVMS.ui.control.alarm;

import com.velnevel.iVMS.core.alarm.AlarmMessageManager;
import com.velnevel.iVMS.ui.control.main.BaseFragment;

/**
 * The menu's alarm message page: showing it marks the messages read.
 */
public class AlarmFragment extends BaseFragment {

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
