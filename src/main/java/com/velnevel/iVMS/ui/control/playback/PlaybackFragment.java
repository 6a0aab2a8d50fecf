/*
 * Wires the playback page's views to their controllers: ToolbarControl, DeleteBar, PopupControl,
 * the TimeBar view and PlaybackWindowGroupControl, all built in onCreateView and reached by other
 * code through the getters. The tool bar always follows windowGroupControl.currentWindow(), and
 * refreshToolbar is called on creation and on every window click. The channelListOpened flag must
 * be set through setChannelListOpened(true) before the channel list is started, so that onPause
 * skips stopping playback. The inner classes are not static and use fragment fields such as
 * loading and toolbarControl directly.
 */
package com.velnevel.iVMS.ui.control.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.entity.RecordFile;
import com.velnevel.iVMS.entity.request.QualityPlaybackRequest;
import com.velnevel.iVMS.ui.component.CustomSurfaceView;
import com.velnevel.iVMS.ui.component.Toolbar;
import com.velnevel.iVMS.ui.component.WindowGroup;
import com.velnevel.iVMS.ui.control.common.TimeRanges;
import com.velnevel.iVMS.ui.control.liveview.LiveWindow;
import com.velnevel.iVMS.ui.control.main.BaseFragment;
import com.velnevel.iVMS.util.format.DateFormats;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

/**
 * The playback page: tool bar, time bar and the window group; a delete bar shows over the tool
 * bar while a window is dragged, the quality popup over the windows. Playback stops while the
 * app is away and resumes on return, unless the away screen is the channel list.
 */
public class PlaybackFragment extends BaseFragment {
	/**
	 * Request code used to start the channel list; onActivityResult ignores every other code.
	 */
	static final int REQUEST_CHANNEL_LIST = 111;

	private View loading;
	private ToolbarControl toolbarControl;
	private DeleteBar deleteBar;
	private PopupControl popupControl;
	private TimeBar timeBar;
	private PlaybackWindowGroupControl windowGroupControl;
	private final PlayController playController = new PlayController();
	/**
	 * Cleared only in onActivityResult for REQUEST_CHANNEL_LIST, so while it is true no pause
	 * stops the windows.
	 */
	private boolean channelListOpened;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.playback_page, container, false);
		loading = rootView.findViewById(R.id.playback_loading);
		toolbarControl = new ToolbarControl(rootView);
		deleteBar = new DeleteBar(rootView);
		popupControl = new PopupControl(rootView);
		timeBar = (TimeBar) rootView.findViewById(R.id.playback_time_bar);
		// The window group control gets the fragment itself, so it can reach the other controls
		// through the getters.
		windowGroupControl = new PlaybackWindowGroupControl(this, rootView);
		((WindowGroup) rootView.findViewById(R.id.playback_window_group))
				.setDeleteView(deleteBar.bar);
		// Needs toolbarControl and windowGroupControl to be built already, so it runs last.
		refreshToolbar();
		return rootView;
	}

	@Override
	protected int getMenuIndex() {
		return MENU_PLAYBACK;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreateView, so the windows always
		// reflect the current page.
		windowGroupControl.updatePage();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Skipped while the channel list is open, so opening it leaves the windows playing.
		if (!channelListOpened)
			windowGroupControl.applyPlayState(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CHANNEL_LIST)
			return;
		// Cleared for every result code, including a cancel, so the next pause stops playback
		// again.
		setChannelListOpened(false);
		if (resultCode == Activity.RESULT_OK)
			windowGroupControl.updatePage();
	}

	public ToolbarControl getToolbarControl() {
		return toolbarControl;
	}

	public DeleteBar getDeleteBar() {
		return deleteBar;
	}

	public PopupControl getPopupControl() {
		return popupControl;
	}

	public TimeBar getTimeBar() {
		return timeBar;
	}

	public PlaybackWindowGroupControl getWindowGroupControl() {
		return windowGroupControl;
	}

	public PlayController getPlayController() {
		return playController;
	}

	public void setChannelListOpened(boolean opened) {
		channelListOpened = opened;
	}

	/**
	 * A click can change the current window, so the popup is closed and the tool bar is moved to
	 * the new window.
	 */
	public void onWindowClicked() {
		popupControl.getView().setVisibility(View.GONE);
		refreshToolbar();
	}

	/**
	 * Only the SOUND item's selection is cleared here; the windows' sound setting is not touched.
	 */
	public void onNoPlayingWindow() {
		hideLoading();
		toolbarControl.getToolbar().setSelected(Toolbar.Item.SOUND, false);
	}

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public void hideLoading() {
		loading.setVisibility(View.GONE);
	}

	public void refreshToolbar() {
		toolbarControl.updateState(windowGroupControl.currentWindow());
	}

	/**
	 * useConfig is true from the config button and false from the default button. The popup closes
	 * either way, but nothing is replayed unless the current window's request is a
	 * QualityPlaybackRequest.
	 */
	private void applyQuality(boolean useConfig) {
		popupControl.getView().setVisibility(View.GONE);
		LiveWindow window = windowGroupControl.currentWindow();
		if (window.getRequest() instanceof QualityPlaybackRequest)
			windowGroupControl.playWithQuality(window,
					(QualityPlaybackRequest) window.getRequest(), useConfig);
	}

	/**
	 * Exactly one instance exists per fragment, held in a final field; stop() needs
	 * windowGroupControl, so it works only after onCreateView.
	 */
	public class PlayController {
		/** Leaving the page: every window stops and is forgotten. */
		public void stop() {
			windowGroupControl.stopAll(true);
		}
	}

	/**
	 * Routes tool bar clicks to the current window or to windowGroupControl; its EnlargeControl
	 * and RecordControl are created with it and shared through the getters.
	 */
	public class ToolbarControl implements Toolbar.OnItemClickListener {
		private final Toolbar toolbar;
		private final WindowInfoControl windowInfoControl;
		private final EnlargeControl enlargeControl = new EnlargeControl();
		private final RecordControl recordControl = new RecordControl();

		ToolbarControl(View rootView) {
			toolbar = (Toolbar) rootView.findViewById(R.id.playback_toolbar);
			toolbar.setOnItemClickListener(this);
			windowInfoControl = new WindowInfoControl(
					(TextView) rootView.findViewById(R.id.playback_window_info));
		}

		public Toolbar getToolbar() {
			return toolbar;
		}

		public WindowInfoControl getWindowInfoControl() {
			return windowInfoControl;
		}

		public EnlargeControl getEnlargeControl() {
			return enlargeControl;
		}

		public RecordControl getRecordControl() {
			return recordControl;
		}

		/** The items follow the given (current) window. */
		public void updateState(LiveWindow window) {
			// Sound and enlarge are enabled only for a PLAYING window, and quality also needs a
			// QualityPlaybackRequest. An IDLE window clears the info; any other state shows its
			// name, with the loading sign only while it is REQUEST_PLAYING.
			boolean playing = window.getState() == LiveWindow.State.PLAYING;
			toolbar.getItemView(Toolbar.Item.SOUND).setEnabled(playing);
			toolbar.getItemView(Toolbar.Item.ENLARGE).setEnabled(playing);
			toolbar.getItemView(Toolbar.Item.QUALITY).setEnabled(
					playing && window.getRequest() instanceof QualityPlaybackRequest);
			if (window.getState() == LiveWindow.State.IDLE)
				windowInfoControl.clear();
			else
				windowInfoControl.update(window,
						window.getState() != LiveWindow.State.REQUEST_PLAYING);
		}

		public void onItemClick(Toolbar.Item item) {
			LiveWindow window = windowGroupControl.currentWindow();
			// Works as a toggle: applyPlayState(false) when any window is playing, and true when
			// none is.
			if (item == Toolbar.Item.PLAY) {
				windowGroupControl.applyPlayState(!windowGroupControl.hasPlayingWindow());
			} else if (item == Toolbar.Item.SOUND) {
				// The new sound state is the opposite of the item's current selection; it is
				// applied to the group first and then shown on the item.
				boolean on = !toolbar.isSelected(item);
				windowGroupControl.setSoundEnabled(on);
				toolbar.setSelected(item, on);
			} else if (item == Toolbar.Item.QUALITY) {
				// The cast relies on updateState enabling QUALITY only for a
				// QualityPlaybackRequest. The config button is enabled only when that request has
				// a quality config.
				popupControl.getView().findViewById(R.id.popup_quality_config).setEnabled(
						((QualityPlaybackRequest) window.getRequest()).getQualityConfig() != null);
				popupControl.getView().setVisibility(View.VISIBLE);
			} else if (toolbar.isSelected(item)) {
				enlargeControl.exitEnlarge(window.getContainer().getSurfaceView());
			} else {
				window.getContainer().getSurfaceView().setScaleX(2f);
				window.getContainer().getSurfaceView().setScaleY(2f);
				toolbar.setSelected(item, true);
			}
		}
	}

	/** Names the window in the tool bar; the loading sign shows until it has loaded. */
	public class WindowInfoControl {
		private final TextView text;

		WindowInfoControl(TextView text) {
			this.text = text;
		}

		/**
		 * The loading view is the fragment's own, the same view that hideLoading hides, so each
		 * update can undo the other.
		 */
		public void update(LiveWindow window, boolean loaded) {
			text.setText(window.getSource().getName() + " - "
					+ window.getRequest().getChannelName());
			loading.setVisibility(loaded ? View.GONE : View.VISIBLE);
		}

		void clear() {
			text.setText("");
			loading.setVisibility(View.GONE);
		}
	}

	/**
	 * Puts the surface back to scale 1 and unselects ENLARGE, whichever surface view is passed in.
	 */
	public class EnlargeControl {
		public void exitEnlarge(CustomSurfaceView surfaceView) {
			surfaceView.setScaleX(1f);
			surfaceView.setScaleY(1f);
			toolbarControl.getToolbar().setSelected(Toolbar.Item.ENLARGE, false);
		}
	}

	/** Frames a window while it plays a recording. */
	public class RecordControl {
		/**
		 * The frame is hidden in every state other than PLAYING.
		 */
		public void refresh(LiveWindow window) {
			window.getContainer().setRecordFrameVisible(
					window.getState() == LiveWindow.State.PLAYING);
		}
	}

	/**
	 * onCreateView hands this bar to the WindowGroup as its delete view.
	 */
	public class DeleteBar {
		private final View bar;
		private final View button;

		DeleteBar(View rootView) {
			bar = rootView.findViewById(R.id.playback_delete_bar);
			button = rootView.findViewById(R.id.playback_delete_button);
		}

		public View getDeleteButton() {
			return button;
		}

		/**
		 * Puts back the delete_dis background.
		 */
		public void reset() {
			button.setBackgroundResource(R.mipmap.delete_dis);
		}

		public void setVisible(boolean visible) {
			// INVISIBLE rather than GONE, so the hidden bar keeps its space in the layout.
			bar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/** The quality popup: the request's quality config, or none. */
	public class PopupControl {
		/**
		 * Shown by the QUALITY item; hidden by window clicks and by both of its own buttons.
		 */
		private final View view;

		PopupControl(View rootView) {
			view = rootView.findViewById(R.id.playback_popup);
			view.findViewById(R.id.popup_quality_config).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					applyQuality(true);
				}
			});
			view.findViewById(R.id.popup_quality_default).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					applyQuality(false);
				}
			});
		}

		public View getView() {
			return view;
		}
	}

	/** The current window's time as text over its record files drawn across today. */
	public static class TimeBar extends TextView {
		/**
		 * setRecordFiles stores the caller's list itself, so later changes to that list show up at
		 * the next draw.
		 */
		LinkedList<RecordFile> recordFiles = new LinkedList<RecordFile>();
		private final Paint paint = new Paint();

		public TimeBar(Context context, AttributeSet attrs) {
			super(context, attrs);
			paint.setColor(context.getResources().getColor(R.color.window_record));
		}

		public void setRecordFiles(LinkedList<RecordFile> files) {
			recordFiles = files;
			invalidate();
		}

		public void setCurrentTime(long time) {
			// time is in epoch milliseconds; the shared DateFormats.TIME instance means this must
			// run on the UI thread.
			setText(DateFormats.TIME.format(new Date(time)));
		}

		public void clear() {
			setRecordFiles(new LinkedList<RecordFile>());
			setText("");
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Maps the default range onto the view width: x = (t - start) * width / (end - start).
			// For a 24-hour range and a width of 960, a file from 06:00 to 12:00 spans x 240 to
			// 480, drawn in the lower half. Times outside the range give x below 0 or past the
			// width and fall outside the view.
			Calendar[] day = TimeRanges.getDefaultRange();
			long start = day[0].getTimeInMillis();
			float scale = getWidth() / (float) (day[1].getTimeInMillis() - start);
			for (RecordFile file : recordFiles)
				canvas.drawRect((file.getStartTime().getTimeInMillis() - start) * scale,
						getHeight() / 2, (file.getStopTime().getTimeInMillis() - start) * scale,
						getHeight(), paint);
			// Runs after the bars, so the time text is drawn over them.
			super.onDraw(canvas);
		}
	}
}
