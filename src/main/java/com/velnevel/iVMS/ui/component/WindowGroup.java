/*
 * While no drag is running, touches go to a GestureDetector and to the children. Once a long press
 * sets dragged, dispatchTouchEvent moves that window with the finger, settles the drop itself, and
 * passes every event on to the children as a cancel. Selection goes through each container's
 * WindowLayout, which calls clearSelection here. Measuring and layout both split the group into
 * windowMode × windowMode equal cells.
 */
package com.velnevel.iVMS.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Grid of PlayItemContainer windows, windowMode windows per row and column. Only the windows
 * left visible (the shown page) are laid out, each at its serial's place in the page. A tap
 * selects a window, a double tap changes the window mode, a long press drags a window: dropped
 * above the group it is deleted, dropped on another window the two swap.
 */
public class WindowGroup extends ViewGroup {
	public interface OnWindowLongClickListener {
		void onDeleteWindow();

		void onDragStart(PlayItemContainer container);

		void onWindowModeChange(int lastWindowMode, PlayItemContainer container,
				int currentWindowMode, int currentWindowIndex);

		void onWindowSwap(PlayItemContainer fromContainer, PlayItemContainer toContainer);
	}

	public interface OnCurrentSelectedWindowListener {
		void onSelected();
	}

	/**
	 * The number of windows per row and per column. It must be above 0, since measure and layout
	 * divide by it.
	 */
	private int windowMode = 2;
	/**
	 * Only passed on to onWindowModeChange; it is set from outside.
	 */
	private int lastWindowMode = 2;
	private OnWindowLongClickListener longClickListener;
	private OnCurrentSelectedWindowListener selectedListener;
	private View deleteView;
	private PlayItemContainer dragged;
	/**
	 * The touch-down point, which is the origin of the drag translation.
	 */
	private float downX;
	private float downY;
	private final GestureDetector detector;

	public WindowGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			public boolean onDown(MotionEvent e) {
				downX = e.getX();
				downY = e.getY();
				return true;
			}

			public boolean onSingleTapUp(MotionEvent e) {
				// Passing null as skip lets any visible window under the point count.
				PlayItemContainer container = windowAt(e.getX(), e.getY(), null);
				if (container != null) {
					container.getWindowLayout().setViewSelected(true);
					if (selectedListener != null)
						selectedListener.onSelected();
				}
				return true;
			}

			public boolean onDoubleTap(MotionEvent e) {
				PlayItemContainer container = windowAt(e.getX(), e.getY(), null);
				if (container != null && longClickListener != null)
					longClickListener.onWindowModeChange(lastWindowMode, container,
							windowMode, container.getWindowSerial());
				return true;
			}

			public void onLongPress(MotionEvent e) {
				PlayItemContainer container = windowAt(e.getX(), e.getY(), null);
				if (container == null || longClickListener == null)
					return;
				// From here on, dispatchTouchEvent handles the rest of the gesture itself.
				dragged = container;
				container.getWindowLayout().setViewSelected(true);
				longClickListener.onDragStart(container);
			}
		});
	}

	/** Playback windows never scroll: the shown page follows the selected window. */
	public void setAllowScroll(boolean allowScroll) {
	}

	public int getWindowMode() {
		return windowMode;
	}

	public void setWindowMode(int windowMode) {
		this.windowMode = windowMode;
		requestLayout();
	}

	public void setLastWindowMode(int lastWindowMode) {
		this.lastWindowMode = lastWindowMode;
	}

	public void setOnWindowLongClickListener(OnWindowLongClickListener listener) {
		this.longClickListener = listener;
	}

	public void setOnCurrentSelectedWindowListener(OnCurrentSelectedWindowListener listener) {
		this.selectedListener = listener;
	}

	/** The view shown above the group while a window is dragged; hidden when it is not hit. */
	public void setDeleteView(View deleteView) {
		this.deleteView = deleteView;
	}

	/**
	 * Package-private so WindowLayout.setViewSelected can call it. Each deselection goes back
	 * through setViewSelected, so the LiveWindows hear of it.
	 */
	void clearSelection(PlayItemContainer except) {
		for (int i = 0; i < getChildCount(); i++) {
			PlayItemContainer child = (PlayItemContainer) getChildAt(i);
			if (child != except && child.isSelected())
				child.getWindowLayout().setViewSelected(false);
		}
	}

	/**
	 * Windows that are GONE or INVISIBLE, and the skip view, are never hit. The first match in
	 * child order wins.
	 */
	private PlayItemContainer windowAt(float x, float y, View skip) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The right and bottom edges are exclusive, so a point on a shared border belongs to
			// only one window.
			if (child != skip && child.getVisibility() == VISIBLE && x >= child.getLeft()
					&& x < child.getRight() && y >= child.getTop() && y < child.getBottom())
				return (PlayItemContainer) child;
		}
		return null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (dragged == null) {
			// Both the detector and the children see each event, and the group always claims the
			// gesture.
			detector.onTouchEvent(ev);
			super.dispatchTouchEvent(ev);
			return true;
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			// The translation is the distance from the touch-down point, so the window keeps the
			// spot where it was grabbed under the finger.
			dragged.setTranslationX(ev.getX() - downX);
			dragged.setTranslationY(ev.getY() - downY);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			PlayItemContainer from = dragged;
			// dragged is cleared first, so any later event takes the normal path again.
			dragged = null;
			from.setTranslationX(0);
			from.setTranslationY(0);
			// The dragged window is skipped, so dropping it back on its own place finds no target.
			PlayItemContainer to = windowAt(ev.getX(), ev.getY(), from);
			// Releasing above the group's top, where y is negative, deletes the window. A cancel
			// never deletes or swaps.
			if (action == MotionEvent.ACTION_UP && ev.getY() < 0) {
				longClickListener.onDeleteWindow();
			} else {
				if (deleteView != null)
					deleteView.setVisibility(INVISIBLE);
				if (action == MotionEvent.ACTION_UP && to != null)
					longClickListener.onWindowSwap(from, to);
			}
		}
		// The children lose the gesture that became a drag.
		ev.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Each visible window gets exactly one cell: mode 2 on 800×600 gives 400×300.
		int childWidth = MeasureSpec.makeMeasureSpec(width / windowMode, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(height / windowMode, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i).getVisibility() != GONE)
				getChildAt(i).measure(childWidth, childHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = (r - l) / windowMode;
		int height = (b - t) / windowMode;
		for (int i = 0; i < getChildCount(); i++) {
			PlayItemContainer child = (PlayItemContainer) getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			// The serial modulo the page size gives the cell, which is filled row by row, so every
			// page uses the same cells. For example, mode 2 and serial 6 give place 2, which is
			// column 0, row 1.
			int place = child.getWindowSerial() % (windowMode * windowMode);
			int left = (place % windowMode) * width;
			int top = (place / windowMode) * height;
			child.layout(left, top, left + width, top + height);
		}
	}
}
