package com.velnevel.iVMS.ui.control.main;

public interface MainBackListener {
    void onBackPressed();
}
