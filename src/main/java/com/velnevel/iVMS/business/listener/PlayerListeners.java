/*
 * Holds the PlayerListener interface through which a player reports start and stop results, pause,
 * end and exceptions, each with a PlayerEvent.
 */
package com.velnevel.iVMS.business.listener;

import com.velnevel.iVMS.business.playback.event.PlayerEvent;

public class PlayerListeners {

	/**
	 * Called on the UI thread.
	 */
	public interface PlayerListener {
		void onStartFinished(boolean success, int error, PlayerEvent event);

		void onStopFinished(PlayerEvent event);

		void onPlaybackPaused(PlayerEvent event);

		void onPlaybackFinished(PlayerEvent event);

		void onPlaybackException(PlayerEvent event);
	}
}
