/*
 * One playback window. initViews inflates the window item layout into this container and caches
 * its child views, so it has to run before any getter is used. The container also carries the
 * window's serial, which is its place among the group's windows, and a flag for whether a channel
 * plays in it. The nested WindowLayout turns selection into a state only one window of the group
 * holds at a time, and it reports each change to the LiveWindow kept in the container's tag.
 */
package com.velnevel.iVMS.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.ui.control.liveview.LiveWindow;

/** One window of a WindowGroup: surface, add/refresh icons, progress bar and info text. */
public class PlayItemContainer extends FrameLayout {
	private WindowLayout windowLayout;
	private View surfaceViewBG;
	private View recordFrame;
	private CustomSurfaceView surfaceView;
	private ProgressBar progressBar;
	private ImageView addChannelImageView;
	private ImageView refreshImageView;
	private TextView windowInfoText;
	/**
	 * The index of this window among the controller's windows; WindowGroup places the window by
	 * this value.
	 */
	private int windowSerial;
	private boolean havePlayingChannel;

	public PlayItemContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.playback_window_item, this);
		windowLayout = (WindowLayout) findViewById(R.id.window_layout);
		surfaceViewBG = findViewById(R.id.window_surface_bg);
		recordFrame = findViewById(R.id.window_record_frame);
		surfaceView = (CustomSurfaceView) findViewById(R.id.window_surface);
		progressBar = (ProgressBar) findViewById(R.id.window_progress);
		addChannelImageView = (ImageView) findViewById(R.id.window_add);
		refreshImageView = (ImageView) findViewById(R.id.window_refresh);
		windowInfoText = (TextView) findViewById(R.id.window_info);
	}

	public WindowLayout getWindowLayout() {
		return windowLayout;
	}

	public View getWindowSurfaceViewBG() {
		return surfaceViewBG;
	}

	public CustomSurfaceView getSurfaceView() {
		return surfaceView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public ImageView getAddChannelImageView() {
		return addChannelImageView;
	}

	public ImageView getRefreshImageView() {
		return refreshImageView;
	}

	public TextView getWindowInfoText() {
		return windowInfoText;
	}

	public void setRecordFrameVisible(boolean visible) {
		// GONE, so the frame takes no space while hidden.
		recordFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public int getWindowSerial() {
		return windowSerial;
	}

	public void setWindowSerial(int windowSerial) {
		this.windowSerial = windowSerial;
	}

	public boolean hasChannel() {
		return havePlayingChannel;
	}

	public void setHavePlayingChannel(boolean havePlayingChannel) {
		this.havePlayingChannel = havePlayingChannel;
	}

	public static class WindowLayout extends FrameLayout {
		public WindowLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Selecting a window deselects the other windows of its group. The container's
		 * LiveWindow hears of every change.
		 */
		public void setViewSelected(boolean selected) {
			// The parent is cast to PlayItemContainer, so a WindowLayout must sit directly inside
			// one.
			PlayItemContainer container = (PlayItemContainer) getParent();
			// Other windows are deselected before the early return below. Selecting a window that
			// is already selected therefore still clears any other selection.
			if (selected && container.getParent() instanceof WindowGroup)
				((WindowGroup) container.getParent()).clearSelection(container);
			// A repeated call with the same value stops here, so the LiveWindow hears only real
			// changes.
			if (container.isSelected() == selected)
				return;
			container.setSelected(selected);
			// The change is reported only when the container's tag holds a LiveWindow.
			if (container.getTag() instanceof LiveWindow)
				((LiveWindow) container.getTag()).onViewSelected(selected);
		}
	}
}
