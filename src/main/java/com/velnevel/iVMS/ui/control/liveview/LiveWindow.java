/*
 * Ties one PlayItemContainer to its play state, request and source. It forwards the container's
 * add-channel and refresh taps to a WindowCallback, and selection changes to a SelectionListener.
 * Both listeners may be set at any time; until then, taps and selection changes are dropped.
 */
package com.velnevel.iVMS.ui.control.liveview;

import android.view.View;

import com.velnevel.iVMS.entity.PlaybackSource;
import com.velnevel.iVMS.entity.request.PlaybackRequest;
import com.velnevel.iVMS.ui.component.PlayItemContainer;

/**
 * One play window: its container view, what it plays and how far it got. The container's
 * add and refresh icons call the WindowCallback; its selection calls the SelectionListener.
 */
public class LiveWindow {
	public enum State {
		/**
		 * setState takes any value in any order; this class sets none itself but the initial IDLE.
		 */
		IDLE, REQUEST_PLAYING, PLAYING, PLAY_FAIL
	}

	public enum Size {
		ONE
	}

	public interface SelectionListener {
		void onSelectionChanged(LiveWindow window, boolean selected);
	}

	private final PlayItemContainer container;
	private State state = State.IDLE;
	private Size size = Size.ONE;
	private PlaybackRequest request;
	private PlaybackSource source;
	private SelectionListener selectionListener;
	private WindowCallback windowCallback;

	/**
	 * Wires the two icons once; the container must already hold both image views.
	 */
	public LiveWindow(PlayItemContainer container) {
		this.container = container;
		// The tag lets code that holds only the container view find its LiveWindow.
		container.setTag(this);
		container.getAddChannelImageView().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Read at tap time, so a callback set after construction is used, and while it is
				// null the tap is ignored.
				if (windowCallback != null)
					windowCallback.onAddChannel(LiveWindow.this);
			}
		});
		container.getRefreshImageView().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (windowCallback != null)
					windowCallback.onRefresh(LiveWindow.this);
			}
		});
	}

	/** Called by the container's window layout when its selection changes. */
	public void onViewSelected(boolean selected) {
		if (selectionListener != null)
			selectionListener.onSelectionChanged(this, selected);
	}

	public PlayItemContainer getContainer() {
		return container;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public void setSize(Size size) {
		this.size = size;
	}

	public PlaybackRequest getRequest() {
		return request;
	}

	public void setRequest(PlaybackRequest request) {
		this.request = request;
	}

	public PlaybackSource getSource() {
		return source;
	}

	public void setSource(PlaybackSource source) {
		this.source = source;
	}

	public void setSelectionListener(SelectionListener listener) {
		this.selectionListener = listener;
	}

	public void setWindowCallback(WindowCallback callback) {
		this.windowCallback = callback;
	}
}
