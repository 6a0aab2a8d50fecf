/*
 * Builds the start and stop of the current local day as a pair of Calendars.
 */
package com.velnevel.iVMS.ui.control.common;

import java.util.Calendar;

public class TimeRanges {
	/** The whole of today: 00:00:00.000 to 23:59:59.999. */
	public static Calendar[] getDefaultRange() {
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		// Clone so stop is a separate object; midnight plus one day minus 1 ms lands on
		// 23:59:59.999 of the same day.
		Calendar stop = (Calendar) start.clone();
		stop.add(Calendar.DAY_OF_MONTH, 1);
		stop.add(Calendar.MILLISECOND, -1);
		return new Calendar[] { start, stop };
	}
}
