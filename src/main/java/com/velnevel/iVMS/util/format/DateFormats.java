/*
 * Holds one shared SimpleDateFormat; that class is not thread-safe, so the instance must stay on
 * one thread.
 */
package com.velnevel.iVMS.util.format;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormats {
	/** Date and time of day; used on the UI thread only. */
	public static final SimpleDateFormat TIME = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);
}
