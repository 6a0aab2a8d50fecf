/*
 * Fills a live window's info text with its source and channel plus an optional second line, taken
 * from a string resource or from the error manager's text for an error code, and can turn on the
 * window's progress bar.
 */
package com.velnevel.iVMS.ui.control.common;

import android.view.View;
import android.widget.TextView;

import com.velnevel.iVMS.common.error.ErrorManager;
import com.velnevel.iVMS.ui.control.liveview.LiveWindow;

/** Writes a window's status into its info text: "source - channel", then the message. */
public class PlaybackStatus {
	/** resId -1 shows the names only. */
	public static void showMessage(LiveWindow window, String name, String channel,
			int resId, boolean showProgress) {
		TextView text = window.getContainer().getWindowInfoText();
		show(window, name, channel, resId == -1 ? null : text.getContext().getString(resId),
				showProgress);
	}

	public static void showError(LiveWindow window, String name, String channel,
			int errorCode, boolean showProgress) {
		show(window, name, channel, ErrorManager.getInstance().getErrorDescription(errorCode),
				showProgress);
	}

	private static void show(LiveWindow window, String name, String channel, String message,
			boolean showProgress) {
		// Example: name "Cam", channel "2", message "Offline" gives "Cam - 2" with "Offline" on a
		// second line; a null message gives only "Cam - 2".
		window.getContainer().getWindowInfoText()
				.setText(name + " - " + channel + (message == null ? "" : "\n" + message));
		// Only ever shows the bar; false leaves it as it was.
		if (showProgress)
			window.getContainer().getProgressBar().setVisibility(View.VISIBLE);
	}
}
