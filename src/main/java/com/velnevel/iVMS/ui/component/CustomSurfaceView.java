/*
 * A SurfaceView that hands its touches to a GestureDetector set from outside, or handles them
 * normally while none is set.
 */
package com.velnevel.iVMS.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

/** The surface a player draws on; touches go to its gesture detector. */
public class CustomSurfaceView extends SurfaceView {
	private GestureDetector gestureDetector;

	public CustomSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector detector) {
		this.gestureDetector = detector;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector == null)
			return super.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Every event is consumed, so the whole gesture keeps arriving here whatever the detector
		// returned.
		return true;
	}
}
