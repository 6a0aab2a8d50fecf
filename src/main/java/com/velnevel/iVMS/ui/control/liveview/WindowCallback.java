/*
 * Receives a live window's refresh and add-channel icon taps.
 */
package com.velnevel.iVMS.ui.control.liveview;

public interface WindowCallback {
	void onRefresh(LiveWindow window);

	void onAddChannel(LiveWindow window);
}
