/*
 * Keeps the LiveWindows of a WindowGroup in a list indexed by window serial, and keeps the group's
 * shown page in step with the selected window. swapWindows exchanges two windows both in the list
 * and in their serials. For playback it also moves their saved channels to the new indexes before
 * laying the group out again. Subclasses decide through setWindowSelected how a window shows
 * selection, and resetSelection applies it to every window.
 */
package com.velnevel.iVMS.ui.control.base;

import android.view.View;

import com.velnevel.iVMS.data.memory.PlaybackMemory;
import com.velnevel.iVMS.entity.PlaybackMemoryChannel;
import com.velnevel.iVMS.ui.component.PlayItemContainer;
import com.velnevel.iVMS.ui.component.WindowGroup;
import com.velnevel.iVMS.ui.control.liveview.LiveWindow;

import java.util.ArrayList;

/**
 * Window bookkeeping shared by the window group controls. liveWindows.get(i) is the window
 * with serial i; the selected container is the current window and its page is shown.
 */
public abstract class BaseControl {
	protected WindowGroup windowGroup;
	/**
	 * The index equals the container's window serial, and swapWindows changes both together.
	 */
	protected final ArrayList<LiveWindow> liveWindows = new ArrayList<LiveWindow>();
	protected int windowMode;
	protected View deleteButton;
	/** Whether the window picked for a drag is busy. */
	protected boolean playing;
	private final boolean liveView;
	private final SpeedControl speedControl = new SpeedControl();

	/** liveView: live windows; otherwise playback windows, whose PlaybackMemory follows a swap. */
	public BaseControl(boolean liveView) {
		this.liveView = liveView;
	}

	public abstract void setWindowSelected(boolean selected, LiveWindow window);

	/**
	 * Returns the first window whose container is selected, or null when none is.
	 */
	public LiveWindow currentWindow() {
		for (LiveWindow window : liveWindows)
			if (window.getContainer().isSelected())
				return window;
		return null;
	}

	public void setPlayingState(boolean playing) {
		this.playing = playing;
	}

	/** Colours the windows after the current one and takes its busy state for the drag. */
	public void resetSelection() {
		LiveWindow current = currentWindow();
		// Every window is told, whether selected or not, so subclasses can restyle all of them.
		for (LiveWindow window : liveWindows)
			setWindowSelected(window == current, window);
		setPlayingState(current.getState() != LiveWindow.State.IDLE);
	}

	public void swapWindows(PlayItemContainer from, PlayItemContainer to) {
		int fromIndex = from.getWindowSerial();
		int toIndex = to.getWindowSerial();
		LiveWindow fromWindow = liveWindows.get(fromIndex);
		LiveWindow toWindow = liveWindows.get(toIndex);
		PlaybackMemory memory = PlaybackMemory.getInstance();
		// Only playback windows have remembered channels. For live view both stay null and the
		// memory is never touched.
		PlaybackMemoryChannel fromChannel = liveView ? null : memory.getChannel(fromWindow);
		PlaybackMemoryChannel toChannel = liveView ? null : memory.getChannel(toWindow);
		// Both old entries are removed before either channel is saved at its new index.
		if (fromChannel != null)
			memory.removeWindow(fromWindow);
		if (toChannel != null)
			memory.removeWindow(toWindow);
		// Serial and list position change together, so liveWindows.get(i) stays the window with
		// serial i. Swapping serials 1 and 3 puts the first window at index 3 and the second at
		// index 1.
		from.setWindowSerial(toIndex);
		to.setWindowSerial(fromIndex);
		liveWindows.set(toIndex, fromWindow);
		liveWindows.set(fromIndex, toWindow);
		if (fromChannel != null) {
			fromChannel.setWindowIndex(toIndex);
			memory.saveChannel(fromChannel);
		}
		if (toChannel != null) {
			toChannel.setWindowIndex(fromIndex);
			memory.saveChannel(toChannel);
		}
		// Laying out again puts each container at its new serial's cell and refreshes which
		// windows are shown.
		layoutWindows(windowGroup, liveWindows);
	}

	/** Shows the windows of the current page and hides the others. */
	public void layoutWindows(WindowGroup group, ArrayList<LiveWindow> windows) {
		// Uses the selected window's page, so a current window must exist.
		int first = currentPage();
		int count = group.getWindowMode() * group.getWindowMode();
		for (LiveWindow window : windows) {
			int serial = window.getContainer().getWindowSerial();
			window.getContainer().setVisibility(
					serial >= first && serial < first + count ? View.VISIBLE : View.GONE);
		}
		group.requestLayout();
	}

	public boolean hasPlayingWindow() {
		for (LiveWindow window : liveWindows)
			if (window.getState() != LiveWindow.State.IDLE)
				return true;
		return false;
	}

	public void selectWindow(int index) {
		// Goes through WindowLayout, so the other windows are deselected and the LiveWindows are
		// told.
		liveWindows.get(index).getContainer().getWindowLayout().setViewSelected(true);
	}

	/** The first window index of the shown page. */
	public int currentPage() {
		int count = windowGroup.getWindowMode() * windowGroup.getWindowMode();
		// Rounds the selected serial down to a multiple of the page size: mode 3 and serial 11
		// give 9.
		return currentWindow().getContainer().getWindowSerial() / count * count;
	}

	public SpeedControl getSpeedControl() {
		return speedControl;
	}

	public ArrayList<LiveWindow> getWindows() {
		return liveWindows;
	}

	/** The playback speed step; index 2 is normal speed. */
	public static class SpeedControl {
		private int selected = 2;

		public void select(int index) {
			selected = index;
		}
	}
}
