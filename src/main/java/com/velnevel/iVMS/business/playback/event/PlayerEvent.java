/*
 * Immutable event naming the surface, the playback source and request, and whether the next try
 * should start from the start of the range.
 */
package com.velnevel.iVMS.business.playback.event;

import com.velnevel.iVMS.entity.PlaybackSource;
import com.velnevel.iVMS.entity.request.PlaybackRequest;
import com.velnevel.iVMS.ui.component.CustomSurfaceView;

/**
 * What PlayerManager reports about the play on one surface.
 */
public class PlayerEvent {
	private CustomSurfaceView surfaceView;
	private PlaybackSource source;
	private PlaybackRequest request;
	private boolean resetTime;

	public PlayerEvent(CustomSurfaceView surfaceView, PlaybackSource source,
			PlaybackRequest request, boolean resetTime) {
		this.surfaceView = surfaceView;
		this.source = source;
		this.request = request;
		// PlayerManager passes true when a start fails after login. For a stop it passes the
		// caller's reset value. It passes false on success, on login failure and at playback end.
		this.resetTime = resetTime;
	}

	public CustomSurfaceView getSurfaceView() {
		return surfaceView;
	}

	public PlaybackSource getSource() {
		return source;
	}

	public PlaybackRequest getRequest() {
		return request;
	}

	/**
	 * True when the play failed at its position, so the next try should start from the range.
	 */
	public boolean shouldResetTime() {
		return resetTime;
	}
}
