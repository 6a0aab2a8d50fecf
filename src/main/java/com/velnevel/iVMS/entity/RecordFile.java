/*
 * Holds the start and stop Calendar of one recording. The constructor stores the two references as
 * given, and the getters return them.
 */
package com.velnevel.iVMS.entity;

import java.util.Calendar;

/**
 * A recording found on the device.
 */
public class RecordFile {
	private Calendar startTime;
	private Calendar stopTime;

	public RecordFile(Calendar startTime, Calendar stopTime) {
		this.startTime = startTime;
		this.stopTime = stopTime;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public Calendar getStopTime() {
		return stopTime;
	}
}
