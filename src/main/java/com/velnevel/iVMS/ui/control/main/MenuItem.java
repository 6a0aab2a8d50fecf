package com.velnevel.iVMS.ui.control.main;

public class MenuItem {
    private String title;
    private int iconRes;
    private boolean selected = false;
    private String badgeText = "0";

    public MenuItem() {
    }

    public MenuItem(String title, int iconRes, boolean selected) {
        this.title = title;
        this.iconRes = iconRes;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setIconRes(int res) {
        this.iconRes = res;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isSelected() {
        return selected;
    }


}
