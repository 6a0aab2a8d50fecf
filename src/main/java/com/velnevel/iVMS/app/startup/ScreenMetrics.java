/*
 * Holds screen and layout numbers shared by the UI. The constructor reads only density and screen
 * width from DisplayMetrics; every other field stays 0 or false until a caller sets it, so getters
 * return those defaults before then. isLandscapeOrientation reads the live configuration on each
 * call, while isLandscape returns only what was last passed to setLandscape.
 */
package com.velnevel.iVMS.app.startup;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * 屏幕参数及布局相关
 *
 */
public class ScreenMetrics {

	private Context context;

	/** 屏幕密度 */
	private float density;
	/** 屏幕宽度（像素） */
	private int screenWidth;
	/** 是否横屏 */
	private boolean landscape;
	/**
	 * This and the layout fields below are set and read only by callers; nothing here derives them
	 * from the display.
	 */
	private int contentHeight;
	private int toolbarHeight;

	private int columnCount;
	private int titleHeight;
	private int itemHeight;
	private int rowCount;
	private int footerHeight;
	private int gridSpacing;

	private int spacing;

	private int pageCount;

	public ScreenMetrics(Context context) {
		this.context = context;
		readDisplayMetrics();
	}

	/**
	 * Reads the values once at construction, so screenWidth is not refreshed after a rotation.
	 */
	private void readDisplayMetrics() {
		DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
		setDensity(metrics.density);
		setScreenWidth(metrics.widthPixels);
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setDensity(float density) {
		this.density = density;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}

	public int getContentHeight() {
		return contentHeight;
	}

	public void setContentHeight(int contentHeight) {
		this.contentHeight = contentHeight;
	}

	public int getToolbarHeight() {
		return toolbarHeight;
	}

	public void setToolbarHeight(int toolbarHeight) {
		this.toolbarHeight = toolbarHeight;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public int getTitleHeight() {
		return titleHeight;
	}

	public void setTitleHeight(int titleHeight) {
		this.titleHeight = titleHeight;
	}

	public int getItemHeight() {
		return itemHeight;
	}

	public void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setGridSpacing(int gridSpacing) {
		this.gridSpacing = gridSpacing;
	}

	public int getFooterHeight() {
		return footerHeight;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public boolean isLandscape() {
		return landscape;
	}

	public void setFooterHeight(int footerHeight) {
		this.footerHeight = footerHeight;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	/**
	 * Unlike isLandscape, asks the current Configuration on each call; any orientation other than
	 * landscape, including undefined, gives false.
	 */
	public boolean isLandscapeOrientation() {
		boolean landscape = false;
		final int orientation = context.getResources()
				.getConfiguration().orientation;
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			landscape = true;
			break;
		default:
			break;
		}
		return landscape;
	}

}
