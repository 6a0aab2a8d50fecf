/*
 * Runs the playback screen's grid of video windows. It wraps each child of the window group in a
 * LiveWindow, wires drag, tap and selection callbacks, and subscribes to PlayerManager events.
 * playChannel turns a remembered PlaybackMemoryChannel into a camera or NVR source and request,
 * then startPlayback hands them to the player. Player callbacks are matched back to a window by
 * its surface view and then update that window's state, overlay views, time bar and toolbar.
 * updatePage reconciles PlaybackMemory with the visible page using LiveWindow.State and the static
 * PlaybackChannelListActivity.channelsChanged flag; stopWindow decides whether a window stays in
 * PlaybackMemory.
 */
package com.velnevel.iVMS.ui.control.playback;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.app.CustomApplication;
import com.velnevel.iVMS.business.config.playback.PlaybackSettings;
import com.velnevel.iVMS.business.listener.PlayerListeners;
import com.velnevel.iVMS.business.playback.event.PlayerEvent;
import com.velnevel.iVMS.business.playback.manager.PlayerManager;
import com.velnevel.iVMS.data.camera.CameraRepository;
import com.velnevel.iVMS.data.memory.PlaybackMemory;
import com.velnevel.iVMS.data.nvr.NvrRepository;
import com.velnevel.iVMS.entity.Camera;
import com.velnevel.iVMS.entity.Nvr;
import com.velnevel.iVMS.entity.PlaybackMemoryChannel;
import com.velnevel.iVMS.entity.PlaybackSource;
import com.velnevel.iVMS.entity.RecordFile;
import com.velnevel.iVMS.entity.request.PlainPlaybackRequest;
import com.velnevel.iVMS.entity.request.PlaybackRequest;
import com.velnevel.iVMS.entity.request.QualityPlaybackRequest;
import com.velnevel.iVMS.ui.component.CustomSurfaceView;
import com.velnevel.iVMS.ui.component.PlayItemContainer;
import com.velnevel.iVMS.ui.component.Toolbar;
import com.velnevel.iVMS.ui.component.WindowGroup;
import com.velnevel.iVMS.ui.control.base.BaseControl;
import com.velnevel.iVMS.ui.control.common.PlaybackStatus;
import com.velnevel.iVMS.ui.control.common.TimeRanges;
import com.velnevel.iVMS.ui.control.liveview.LiveWindow;
import com.velnevel.iVMS.ui.control.liveview.WindowCallback;
import com.velnevel.iVMS.ui.control.main.BaseFragment;
import com.velnevel.iVMS.ui.control.playback.quality.model.QualityConfig;
import com.velnevel.iVMS.util.CustomLogger;
import com.velnevel.iVMS.util.format.DateFormats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

/**
 * Uses windowGroup, liveWindows, windowMode, playing and deleteButton, which it inherits from
 * BaseControl because they are not declared here.
 */
public class PlaybackWindowGroupControl extends BaseControl {
	/**
	 * Held so the same listener object stays registered with PlayerManager for the life of this
	 * control.
	 */
	private PlayerListeners.PlayerListener playbackListener;
	private PlaybackFragment fragment;
	private View rootView;

	/**
	 * Windows must be built before the layout is refreshed and before listeners are bound, because
	 * bindListeners loops over liveWindows.
	 */
	public PlaybackWindowGroupControl(PlaybackFragment fragment, View rootView) {
		super(false);
		this.fragment = fragment;
		this.rootView = rootView;
		initWindows();

		// refreshWindowLayout reads the mode back from the window group at once, so this value
		// only stands until that call.
		this.windowMode = 2;
		refreshWindowLayout();
		bindListeners();
	}

	/**
	 * Puts the window into REQUEST_PLAYING with a progress bar and a "starting" message, then asks
	 * PlayerManager to play between playbackTime and endTime. The request type picks the source
	 * cast: a QualityPlaybackRequest goes with a Camera and a PlainPlaybackRequest with an Nvr.
	 * Any other request type makes no player call. The outcome arrives later through
	 * onStartFinished.
	 */
	private void startPlayback(LiveWindow window, PlaybackSource source,
			PlaybackRequest request, long playbackTime, long endTime,
			boolean showStatus) {
		window.setState(LiveWindow.State.REQUEST_PLAYING);
		window.getContainer().setHavePlayingChannel(true);

		PlayItemContainer container = window.getContainer();
		container.getProgressBar().setVisibility(View.VISIBLE);
		container.getAddChannelImageView().setVisibility(View.GONE);
		container.getRefreshImageView().setVisibility(View.GONE);
		container.getSurfaceView().setVisibility(View.VISIBLE);
		container.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSLUCENT);
		this.fragment.getToolbarControl().getWindowInfoControl().update(window, false);
		PlaybackStatus.showMessage(window, source.getName(), request.getChannelName(),
				R.string.kStartingPlayback, false);
		Calendar startTimeCal = Calendar.getInstance();
		startTimeCal.setTimeInMillis(playbackTime);
		Calendar stopTimeCal = Calendar.getInstance();
		stopTimeCal.setTimeInMillis(endTime);

		// Debug traces of the default range and the requested range; they do not affect playback.
		CustomLogger.d("PlaybackWindowGroupControl",
				"jdoe...PlayBackTimeUtil..startTime=" + DateFormats.TIME.format(TimeRanges.getDefaultRange()[0].getTime()));
		CustomLogger.d("PlaybackWindowGroupControl",
				"jdoe...PlayBackTimeUtil..endTime=" + DateFormats.TIME.format(TimeRanges.getDefaultRange()[1].getTime()));
		CustomLogger.d("PlaybackWindowGroupControl",
				"jdoe...startTime=" + DateFormats.TIME.format(startTimeCal.getTime()));
		CustomLogger.d("PlaybackWindowGroupControl",
				"jdoe...endTime=" + DateFormats.TIME.format(stopTimeCal.getTime()));
		if ((request instanceof QualityPlaybackRequest)) {
			PlayerManager.getInstance().startPlayback(container.getSurfaceView(),
					(Camera) source,
					(QualityPlaybackRequest) request, startTimeCal,
					stopTimeCal, showStatus);
		} else if ((request instanceof PlainPlaybackRequest)) {
			PlayerManager.getInstance().startPlayback(container.getSurfaceView(),
					(Nvr) source,
					(PlainPlaybackRequest) request, startTimeCal, stopTimeCal,
					showStatus);
		}
	}

	/**
	 * Wraps every child of the window group in a LiveWindow, in child order, so a window's serial
	 * equals its index in liveWindows. Window 0 starts out selected. The delete button is cached
	 * for the drag callbacks.
	 */
	private void initWindows() {
		this.windowGroup = ((WindowGroup) this.rootView
				.findViewById(R.id.playback_window_group));
		this.windowGroup.setAllowScroll(false);

		// Cleared first so that a repeat call does not duplicate windows.
		this.liveWindows.clear();
		for (int i = 0; i < this.windowGroup.getChildCount(); i++) {
			PlayItemContainer container = (PlayItemContainer) this.windowGroup.getChildAt(i);
			container.initViews();
			LiveWindow window = new LiveWindow(container);

			window.getContainer().setVisibility(View.VISIBLE);
			this.liveWindows.add(window);

			if (i == 0) {
				container.getWindowLayout().setViewSelected(true);
			}
			window.getContainer().setWindowSerial(i);
			window.getContainer().setHavePlayingChannel(false);
		}
		// Applies the selected colors to whichever window currentWindow() reports, after all
		// windows exist.
		setWindowSelected(true, currentWindow());
		this.deleteButton = this.fragment.getDeleteBar().getDeleteButton();
	}

	/**
	 * Registers group-level drag and selection callbacks, per-window tap, selection and
	 * refresh/add callbacks, and one player listener. Every player callback locates its window
	 * through findWindow.
	 */
	private void bindListeners() {
		this.windowGroup
				.setOnWindowLongClickListener(new WindowGroup.OnWindowLongClickListener() {
					// Hides the delete bar before anything else. While playing, the current window
					// is stopped with a reset, so its request is cleared and it leaves
					// PlaybackMemory. Otherwise only the playing state is turned off.
					public void onDeleteWindow() {
						PlaybackWindowGroupControl.this.fragment.getDeleteBar()
								.reset();
						PlaybackWindowGroupControl.this.fragment.getDeleteBar()
								.setVisible(false);
						if (PlaybackWindowGroupControl.this.playing) {
							PlaybackWindowGroupControl.this.stopWindow(
									PlaybackWindowGroupControl.this
											.currentWindow(), true);
						} else {
							PlaybackWindowGroupControl.this
									.setPlayingState(false);
						}
					}

					// Only a window that holds a channel shows the delete bar, with its disabled
					// icon, and hides the popup.
					public void onDragStart(PlayItemContainer container) {
						PlaybackWindowGroupControl.this.resetSelection();
						if (container.hasChannel()) {
							PlaybackWindowGroupControl.this.fragment.getPopupControl()
									.getView().setVisibility(View.GONE);
							PlaybackWindowGroupControl.this.fragment.getDeleteBar()
									.setVisible(true);
							PlaybackWindowGroupControl.this.deleteButton
									.setBackgroundResource(R.mipmap.delete_dis);
						}
					}

					// currentWindowMode is stored as the group's last mode before it is toggled.
					// The layout is then refreshed and updatePage starts or stops windows for the
					// new page size.
					public void onWindowModeChange(int lastWindowMode,
							PlayItemContainer container,
							int currentWindowMode, int currentWindowIndex) {
						PlaybackWindowGroupControl.this.windowGroup
								.setLastWindowMode(currentWindowMode);

						// Toggles between one and two windows per row: a current mode of 1 gives 2,
						// and 2 gives 1. Any other value keeps the current mode.
						if (1 == currentWindowMode) {
							PlaybackWindowGroupControl.this.windowMode = 2;
						} else if (2 == currentWindowMode) {
							PlaybackWindowGroupControl.this.windowMode = 1;
						}
						PlaybackWindowGroupControl.this.windowGroup
								.setWindowMode(PlaybackWindowGroupControl.this.windowMode);
						container.getWindowLayout().setViewSelected(true);

						PlaybackWindowGroupControl.this
								.refreshWindowLayout();

						PlaybackWindowGroupControl.this.updatePage();
					}

					public void onWindowSwap(PlayItemContainer fromContainer,
							PlayItemContainer toContainer) {
						PlaybackWindowGroupControl.this.swapWindows(
								fromContainer, toContainer);
					}
				});
		// A tap on the selected window and a confirmed single tap on any surface both reach
		// fragment.onWindowClicked.
		this.windowGroup.setOnCurrentSelectedWindowListener(new WindowGroup.OnCurrentSelectedWindowListener() {
					public void onSelected() {
						PlaybackWindowGroupControl.this.fragment.onWindowClicked();
					}
				});
		for (LiveWindow window : this.liveWindows) {
			CustomSurfaceView surfaceView = window.getContainer().getSurfaceView();
			surfaceView.setGestureDetector(new GestureDetector(
					new GestureDetector.SimpleOnGestureListener() {
						public boolean onSingleTapConfirmed(MotionEvent e) {
							PlaybackWindowGroupControl.this.fragment.onWindowClicked();
							return super.onSingleTapConfirmed(e);
						}
					}));
		}
		// On selection, a non-idle window with a request loads its record files and time into the
		// time bar, while an idle window clears the bar. Deselection only recolors the window.
		for (LiveWindow window : this.liveWindows) {
			window.setSelectionListener(new LiveWindow.SelectionListener() {
				public void onSelectionChanged(LiveWindow window, boolean selected) {
					PlaybackWindowGroupControl.this.setWindowSelected(
							selected, window);
					if (selected) {
						if (window.getState() != LiveWindow.State.IDLE) {
							PlaybackRequest request = window.getRequest();
							if (request == null)
								return;
							LinkedList<RecordFile> updateFileInfoList = request.getRecordFiles();
							CustomLogger.d("PlaybackWindowGroupControl",
									"jdoe...onWindowSelected...updateFileInfoList="
											+ updateFileInfoList.size());
							PlaybackWindowGroupControl.this.fragment.getTimeBar()
									.setRecordFiles(updateFileInfoList);

							// A playback time of 0 means no position has been set yet, so the
							// start of the default range is shown instead.
							long startTime = request.getPlaybackTime();
							if (0L == startTime) {
								startTime = TimeRanges.getDefaultRange()[0]
										.getTimeInMillis();
							}
							PlaybackWindowGroupControl.this.fragment.getTimeBar()
									.setCurrentTime(startTime);
						} else {
							PlaybackWindowGroupControl.this.fragment.getTimeBar()
									.clear();
						}

						// The toolbar follows the newly selected window whether or not it is
						// playing.
						PlaybackWindowGroupControl.this.fragment.getToolbarControl()
								.updateState(window);
					}
				}
			});
			window.setWindowCallback(new WindowCallback() {
				// Replays the channel remembered for this window from the request's current time.
				// If that time is 0, playChannel falls back to the channel's own range or the
				// default one. If memory has no channel for the window, nothing happens.
				public void onRefresh(LiveWindow window) {
					PlaybackMemoryChannel channel = PlaybackMemory
							.getInstance().getChannel(window);
					PlaybackWindowGroupControl.this.playChannel(window,
							channel, window.getRequest().getPlaybackTime());
				}

				// Selects the window first so the channel list result applies to it. The slide-in
				// direction of the animation follows the RTL layout setting.
				public void onAddChannel(LiveWindow window) {
					PlaybackWindowGroupControl.this.fragment
							.setChannelListOpened(true);

					int windowIndex = window.getContainer().getWindowSerial();
					PlaybackWindowGroupControl.this.selectWindow(windowIndex);
					Intent intent = new Intent();
					intent.setClass(
							PlaybackWindowGroupControl.this.fragment
									.getActivity(),
							PlaybackChannelListActivity.class);
					// PlaybackChannelListActivity receives the window index. Its result comes back
					// under REQUEST_CHANNEL_LIST.
					intent.putExtra("selected_single_window_index",
							windowIndex);
					PlaybackWindowGroupControl.this.fragment
							.startActivityForResult(intent, PlaybackFragment.REQUEST_CHANNEL_LIST);

					if (CustomApplication.getInstance().getSettings().isRtlLayout()) {
						PlaybackWindowGroupControl.this
								.fragment
								.getActivity()
								.overridePendingTransition(R.anim.push_left_in, 0);
					} else {
						PlaybackWindowGroupControl.this
								.fragment
								.getActivity()
								.overridePendingTransition(R.anim.push_right_in, 0);
					}
				}
			});
		}
		// Every callback except onStartFinished ignores events while another tab is active.
		this.playbackListener = new PlayerListeners.PlayerListener() {
			// Returns the stopped window to its empty look: idle state, add-channel icon, no
			// surface, no progress bar or info text. When it is the current window, the time bar
			// is cleared and the toolbar refreshed. In single-window landscape mode, entry 2 of
			// the speed control is also selected.
			public void onStopFinished(PlayerEvent event) {
				if (BaseFragment.currentTab == BaseFragment.TAB_PLAYBACK) {
					// Checked before this window is reset, so it reflects the state of the windows
					// at the moment the stop arrives.
					if (!PlaybackWindowGroupControl.this.hasPlayingWindow()) {
						PlaybackWindowGroupControl.this.fragment.onNoPlayingWindow();
					}
					LiveWindow window = PlaybackWindowGroupControl.this
							.findWindow(event);
					if (window != null) {
						window
								.setState(LiveWindow.State.IDLE);
						window
								.setSize(LiveWindow.Size.ONE);
						window
								.getContainer().setHavePlayingChannel(false);

						window.getContainer().getSurfaceView()
								.setVisibility(View.INVISIBLE);
						window.getContainer()
								.getAddChannelImageView()
								.setVisibility(View.VISIBLE);
						window.getContainer().getRefreshImageView()
								.setVisibility(View.GONE);
						window.getContainer().getProgressBar()
								.setVisibility(View.GONE);
						window.getContainer().getWindowInfoText()
								.setText("");
						window.getContainer()
								.setRecordFrameVisible(false);
						if (event.getSurfaceView() ==
								PlaybackWindowGroupControl.this
										.currentWindow().getContainer()
										.getSurfaceView()) {
							PlaybackWindowGroupControl.this
									.fragment.getTimeBar()
									.clear();
							PlaybackWindowGroupControl.this
									.fragment.getToolbarControl()
									.updateState(window);

							if (1 == PlaybackWindowGroupControl.this.windowMode) {
								if (PlaybackWindowGroupControl.this.fragment.isLandscape()) {
									PlaybackWindowGroupControl.this.getSpeedControl()
											.select(2);
								}
							}
						}
					}
				}
			}

			// A pause needs no UI change in this control.
			public void onPlaybackPaused(PlayerEvent event) {
			}

			public void onPlaybackFinished(PlayerEvent event) {
				if (BaseFragment.currentTab == BaseFragment.TAB_PLAYBACK) {
					LiveWindow window = PlaybackWindowGroupControl.this
							.findWindow(event);
					if (window != null) {
						PlaybackStatus.showMessage(window, event.getSource()
										.getName(), event.getRequest().getChannelName(),
								R.string.kPlaybackFinished, false);
					}
				}
			}

			// Marks the window PLAY_FAIL and shows the refresh icon so that onRefresh can retry
			// it. The toolbar is updated only for the current window.
			public void onPlaybackException(PlayerEvent event) {
				if (BaseFragment.currentTab == BaseFragment.TAB_PLAYBACK) {
					LiveWindow window = PlaybackWindowGroupControl.this
							.findWindow(event);
					if (window != null) {
						PlaybackRequest request = event.getRequest();

						window
								.setState(LiveWindow.State.PLAY_FAIL);
						window
								.setSize(LiveWindow.Size.ONE);
						window.getContainer().getSurfaceView()
								.setVisibility(View.INVISIBLE);
						window.getContainer().getRefreshImageView()
								.setVisibility(View.VISIBLE);

						PlaybackStatus.showError(window, event
								.getSource().getName(), request
								.getChannelName(), 5301, false);
						if (event.getSurfaceView() ==
								PlaybackWindowGroupControl.this.currentWindow()
										.getContainer().getSurfaceView()) {
							PlaybackWindowGroupControl.this.fragment
									.getToolbarControl()
									.updateState(window);
						}
					}
				}
			}

			// Handles the player's answer to startPlayback. It has no tab check, so it updates the
			// window even if the user has left the tab.
			public void onStartFinished(boolean success, int error,
					PlayerEvent event) {
				LiveWindow playingWindow = PlaybackWindowGroupControl.this
						.findWindow(event);
				if (playingWindow != null) {
					playingWindow.getContainer().getProgressBar()
							.setVisibility(View.GONE);
					playingWindow.getContainer().getAddChannelImageView()
							.setVisibility(View.GONE);
					playingWindow.getContainer().setHavePlayingChannel(true);
					playingWindow.setSize(LiveWindow.Size.ONE);

					PlaybackRequest playbackRequest = event.getRequest();

					// Success clears the status message and marks the request as started. Failure
					// shows the error with a refresh icon.
					if (success) {
						PlaybackWindowGroupControl.this.fragment.hideLoading();
						PlaybackWindowGroupControl.this.fragment.refreshToolbar();
						playingWindow.setState(LiveWindow.State.PLAYING);
						playingWindow.getContainer().getRefreshImageView()
								.setVisibility(View.GONE);
						PlaybackStatus.showMessage(playingWindow, event
								.getSource().getName(), playbackRequest
								.getChannelName(), -1, false);
						playingWindow.getRequest().setStarted(true);
					} else {
						playingWindow.setState(LiveWindow.State.PLAY_FAIL);
						playingWindow.getContainer().getSurfaceView()
								.setVisibility(View.INVISIBLE);
						playingWindow.getContainer().getRefreshImageView()
								.setVisibility(View.VISIBLE);
						PlaybackStatus.showError(playingWindow, event
								.getSource().getName(), playbackRequest
								.getChannelName(), error, false);
						// When the event asks for a time reset, playback time 0 is saved to
						// memory. The next playChannel then starts from the channel's range or the
						// default range instead of the failed position.
						if (event.shouldResetTime()) {
							playingWindow.getRequest().setPlaybackTime(0L);

							PlaybackMemory.getInstance().saveWindow(
									playingWindow);
							playingWindow.setSize(LiveWindow.Size.ONE);
						}
					}
					// Only the current window drives the time bar, which receives this request's
					// record files. The loop below only logs each file's start and stop.
					if (event.getSurfaceView() ==
							PlaybackWindowGroupControl.this.currentWindow()
									.getContainer().getSurfaceView()) {
						LinkedList<RecordFile> updateFileInfoList = playbackRequest.getRecordFiles();
						CustomLogger.d("PlaybackWindowGroupControl",
								"jdoe...onStartFinishBG...updateFileInfoList="
										+ updateFileInfoList.size());
						if (updateFileInfoList.size() > 0) {
							CustomLogger
									.d("PlaybackWindowGroupControl",
											"jdoe...remoteFileList.getFirst().getStartTime()="
													+ DateFormats.TIME
													.format(updateFileInfoList
															.getFirst()
															.getStartTime().getTime()));
							CustomLogger
									.d("PlaybackWindowGroupControl",
											"jdoe...remoteFileList.getLast().getStopTime()="
													+ DateFormats.TIME
													.format(updateFileInfoList
															.getLast()
															.getStopTime().getTime()));
							for (int n = 0; n < updateFileInfoList
									.size(); n++) {
								CustomLogger
										.d("PlaybackWindowGroupControl",
												"jdoe...fileInfo..."
														+ n
														+ "="
														+ DateFormats.TIME
														.format(updateFileInfoList
																.get(n)
																.getStartTime()
																.getTime()));
								CustomLogger
										.d("PlaybackWindowGroupControl",
												"jdoe...fileInfo..."
														+ n
														+ "="
														+ DateFormats.TIME
														.format(updateFileInfoList
																.get(n)
																.getStopTime()
																.getTime()));
							}

						}
						PlaybackWindowGroupControl.this.fragment.getTimeBar()
								.setRecordFiles(updateFileInfoList);
						PlaybackWindowGroupControl.this.fragment.getToolbarControl()
								.updateState(playingWindow);
					}
					// The record control is refreshed for every window that reports a start,
					// current or not.
					PlaybackWindowGroupControl.this.fragment.getToolbarControl()
							.getRecordControl().refresh(playingWindow);
				}
			}
		};
		// The listener sits on the PlayerManager singleton, so it hears every managed player.
		// findWindow keeps events to this group's windows.
		PlayerManager.getInstance().addListener(this.playbackListener);
	}

	/**
	 * Matches by surface view identity. Returns null when an event belongs to a surface outside
	 * this group, and callers then skip it.
	 */
	public LiveWindow findWindow(PlayerEvent event) {
		for (LiveWindow window : this.liveWindows) {
			if (window.getContainer().getSurfaceView() == event.getSurfaceView()) {
				return window;
			}
		}
		return null;
	}

	/**
	 * The group's mode is the source of truth: windowMode is copied from it before the windows are
	 * laid out.
	 */
	public void refreshWindowLayout() {
		this.windowMode = this.windowGroup.getWindowMode();

		layoutWindows(this.windowGroup, this.liveWindows);
	}

	/**
	 * Resolves the channel to a source and request through the repositories and records both on
	 * the window before starting playback. A null window, a null channel, an unknown channel type,
	 * a missing source or a missing request all return without touching the window.
	 */
	public void playChannel(LiveWindow window,
			PlaybackMemoryChannel channel, long playbackTime) {
		if ((window == null) || (channel == null))
			return;
		PlaybackSource source;
		PlaybackRequest request;
		// A camera or an NVR channel; any other type starts nothing.
		if (PlaybackMemoryChannel.TYPE_CAMERA == channel.getType()) {
			source = CameraRepository.getInstance().getCamera(
					channel.getCameraId());
			request = source == null ? null : ((Camera) source).getPlaybackRequest(channel.getStreamType(),
					channel.getChannelNo());
		} else if (PlaybackMemoryChannel.TYPE_NVR == channel
				.getType()) {
			source = NvrRepository.getInstance().getNvr(
					channel.getNvrId());
			request = source == null ? null : ((Nvr) source)
					.getPlaybackRequest(channel.getChannelNo());
		} else
			return;
		if ((source != null) && (request != null)) {
			request.setPlaybackTime(playbackTime);
			window.setSource(source);
			window.setRequest(request);

			// Only when both stored times are 0 is the default range used. For example, start 0
			// and stop 5000 keep 0 and 5000, while 0 and 0 become the default range.
			long startTime = channel.getStartTime();
			long stopTime = channel.getStopTime();
			if ((0L == startTime) && (0L == stopTime)) {
				startTime = TimeRanges.getDefaultRange()[0]
						.getTimeInMillis();
				stopTime = TimeRanges.getDefaultRange()[1]
						.getTimeInMillis();
			}
			// A non-zero playbackTime overrides only the start: with playbackTime 1000 and a
			// channel range of 500..9000, playback runs 1000..9000.
			if (0L != playbackTime) {
				startTime = playbackTime;
			}
			// Status is shown after a channel list change, or when the request has no record files
			// yet. A null file list keeps it shown.
			boolean showStatus = true;
			if (PlaybackChannelListActivity.channelsChanged) {
				showStatus = true;
			} else {
				LinkedList<RecordFile> updateFileInfoList = request.getRecordFiles();
				if (updateFileInfoList != null) {
					showStatus = updateFileInfoList.size() <= 0;
				}
			}
			startPlayback(window, source, request,
					startTime, stopTime, showStatus);
		}
	}

	/**
	 * Requires the window to have a source and request, as set by playChannel. With
	 * resetPlaybackFinished true, the request is cleared and the window leaves PlaybackMemory, so
	 * updatePage will not restart it. With false, the window is saved so it can resume. The state
	 * becomes IDLE at once with a "stopping" message, and onStopFinished later finishes the view
	 * cleanup.
	 */
	public void stopWindow(LiveWindow window,
			boolean resetPlaybackFinished) {
		// Enlarge mode is exited for this surface before the player is stopped.
		if (this.fragment.getToolbarControl().getToolbar()
				.isSelected(Toolbar.Item.ENLARGE)) {
			this.fragment.getToolbarControl().getEnlargeControl()
					.exitEnlarge(window.getContainer().getSurfaceView());
		}
		PlayerManager.getInstance().stopPlayback(window.getContainer()
				.getSurfaceView(), resetPlaybackFinished);
		if (resetPlaybackFinished) {
			window.getRequest().reset();
			window.getRequest().setPlaybackTime(0L);

			window.setSize(LiveWindow.Size.ONE);
			PlaybackMemory.getInstance().removeWindow(window);
		} else {
			PlaybackMemory.getInstance().saveWindow(window);
		}

		window.setState(LiveWindow.State.IDLE);
		window.getContainer().getProgressBar().setVisibility(View.VISIBLE);
		PlaybackStatus.showMessage(window, window.getSource().getName(),
				window.getRequest().getChannelName(), R.string.kStopping, false);
	}

	/**
	 * A dark background is black; otherwise the common background color from resources is used.
	 */
	public void setBackgroundDark(boolean dark) {
		if (dark)
			this.windowGroup.setBackgroundColor(Color.BLACK);
		else
			this.windowGroup.setBackgroundColor(this.fragment.getResources()
					.getColor(R.color.bg_common_color));
	}

	/**
	 * Only recolors the surface background and info text; it does not change which window is
	 * current.
	 */
	public void setWindowSelected(boolean selected, LiveWindow window) {
		int windowSelectedColor;
		int windowTVSelectedColor;
		int windowUnselectedColor;
		int windowTVUnselectedColor;
		if (selected) {
			windowSelectedColor = this.fragment.getResources().getColor(
					R.color.window_selected_bg);
			windowTVSelectedColor = this.fragment.getResources().getColor(
					R.color.window_tv_selected_bg);

			window.getContainer().getWindowSurfaceViewBG()
					.setBackgroundColor(windowSelectedColor);
			window.getContainer().getWindowInfoText()
					.setBackgroundColor(windowTVSelectedColor);
		} else {
			windowUnselectedColor = this.fragment.getResources().getColor(
					R.color.window_unselected_bg);
			windowTVUnselectedColor = this.fragment.getResources().getColor(
					R.color.window_tv_bg);

			window.getContainer().getWindowSurfaceViewBG()
					.setBackgroundColor(windowUnselectedColor);
			window.getContainer().getWindowInfoText()
					.setBackgroundColor(windowTVUnselectedColor);
		}
	}

	/**
	 * With useVideoQualityConfig true, the request's own config is applied to the player. With
	 * false, the player config is cleared, and only if that succeeds is the request's config reset
	 * and a null config saved. Returns whether the player accepted the change.
	 */
	public boolean playWithQuality(LiveWindow window,
			QualityPlaybackRequest request, boolean useVideoQualityConfig) {
		boolean isSuccess = false;
		CustomSurfaceView surfaceView = window.getContainer()
				.getSurfaceView();
		if (useVideoQualityConfig) {
			QualityConfig config = request.getQualityConfig();
			isSuccess = PlayerManager.getInstance().setQualityConfig(surfaceView, config);
		} else {
			if (PlayerManager.getInstance().setQualityConfig(
					surfaceView, null)) {
				request.resetQualityConfig();
				PlaybackSettings.getInstance().saveQualityConfig(request, null);
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	/**
	 * First stops, with a reset, any non-idle window that has no channel in PlaybackMemory. It
	 * then works over the memory channels whose window index falls on the current page.
	 */
	public void updatePage() {
		ArrayList<PlaybackMemoryChannel> channels = PlaybackMemory
				.getInstance().getChannels();
		// 遍历每个window，若该window需要停止，停止相应channel的播放
		for (int windowIndex = 0; windowIndex < this.liveWindows.size(); windowIndex++) {
			if (!PlaybackMemory.getInstance().hasChannel(windowIndex)
					&& (this.liveWindows.get(windowIndex).getState() != LiveWindow.State.IDLE)) {
				stopWindow(this.liveWindows
						.get(windowIndex), true);
			}
		}
		//  获取当前页的第一个窗口和最后一个窗口
		int page = currentPage() / (windowGroup.getWindowMode() * windowGroup.getWindowMode());
		// startIndex is mode squared times page, and endIndex is one less than mode squared times
		// page plus one. With mode 2 and page 1 this gives 4..7; with mode 1 and page 3 it gives
		// 3..3.
		int start = windowGroup.getWindowMode() * (page);
		int startIndex = (windowGroup.getWindowMode() * start);
		int endIndex = (windowGroup.getWindowMode() * (page + 1) * (windowGroup.getWindowMode()) - 1);
		CustomLogger.d(
				"PlaybackWindowGroupControl",
				"jdoe...page:" + page + ",startIndex:" + startIndex+ ",endIndex:" + endIndex);
		// 遍历每个有播放数据的channel，若当前页中该channel需要播放
		if (PlaybackChannelListActivity.channelsChanged) {
			for (PlaybackMemoryChannel channel : channels) {
				LiveWindow window = this.liveWindows
						.get(channel.getWindowIndex());
				if ((startIndex <= channel.getWindowIndex()) && (channel.getWindowIndex() <= endIndex))
					playChannel(window, channel, channel.getPlaybackTime());
			}
			PlaybackChannelListActivity.channelsChanged = false;
		} else {
			for (PlaybackMemoryChannel channel : channels) {
				LiveWindow window = this.liveWindows
						.get(channel.getWindowIndex());
				if ((startIndex <= channel.getWindowIndex()) && (channel.getWindowIndex() <= endIndex)) {
					if (window.getState() == LiveWindow.State.IDLE) {
						CustomLogger.d(
								"PlaybackWindowGroupControl",
								"jdoe...start windowIndex:" + channel.getWindowIndex());
						playChannel(window, channel,
								channel.getPlaybackTime());
					}
				} else {
					if (window.getState() != LiveWindow.State.IDLE) {
						CustomLogger.d("PlaybackWindowGroupControl",
								"jdoe...stop windowIndex:" + channel.getWindowIndex());
						stopWindow(window, false);
					}
				}
			}
		}
	}

	/**
	 * Resets the request of each non-idle window. The player is not called here.
	 */
	public void pauseAllWindows() {
		for (LiveWindow window : this.liveWindows) {
			if (window.getState() != LiveWindow.State.IDLE) {
				window.getRequest().reset();
			}
		}
	}

	/**
	 * Turning play on resumes through updatePage. Turning it off re-enables sound on playing
	 * windows and then stops all of them while keeping their memory.
	 */
	public void applyPlayState(boolean playing) {
		if (playing) {
			updatePage();
		} else {
			setSoundEnabled(true);
			stopAll(false);
		}
	}

	/**
	 * The flag is passed through as stopWindow's reset. With true, every window's request is
	 * cleared and PlaybackMemory is emptied afterwards. With false, each window is saved so that
	 * updatePage can restart it.
	 */
	public void stopAll(boolean pause) {
		for (LiveWindow window : this.liveWindows) {
			if (window.getState() != LiveWindow.State.IDLE) {
				stopWindow(window, pause);
			}
		}
		if (pause)
			PlaybackMemory.getInstance().clear();
	}

	/**
	 * Acts only on windows in PLAYING state, taken from the fragment's window group control, and
	 * opens or closes sound on each one's surface.
	 */
	public void setSoundEnabled(boolean enabled) {
		ArrayList<LiveWindow> windows = this.fragment.getWindowGroupControl()
				.getWindows();
		for (LiveWindow window : windows)
			if (window.getState() == LiveWindow.State.PLAYING)
				if (enabled)
					PlayerManager.getInstance().openSound(window.getContainer()
							.getSurfaceView());
				else
					PlayerManager.getInstance().closeSound(window.getContainer()
							.getSurfaceView());
	}
}
