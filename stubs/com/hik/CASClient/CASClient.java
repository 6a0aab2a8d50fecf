// Stands in for the cloud stream client (com.hik.CASClient.CASClient): no server is contacted; a started session
// streams a header and data packets from its own thread, a playback ends with data type 100.
package com.hik.CASClient;

import android.text.TextUtils;
import android.util.Log;

import com.hikvision.netsdk.StreamSender;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class CASClient {
	private static final int BAD_HANDLE = 1, BAD_PARAM = 2, ORDER_ERROR = 3;
	private static final CASClient INSTANCE = new CASClient();
	private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private int nextHandle;
	private volatile int lastError;
	private volatile boolean logPrint;

	private static class Session {
		CASClientCallback cb;
		StreamSender sender;
		boolean playback;
	}

	public static CASClient getInstance() {
		return INSTANCE;
	}

	public void setLogPrint(boolean print, boolean toFile) {
		logPrint = print;
	}

	public int getLastError() {
		return lastError;
	}

	private boolean fail(int code) {
		lastError = code;
		return false;
	}

	public synchronized int createSession(CASClientCallback cb) {
		if (cb == null) {
			lastError = BAD_PARAM;
			return -1;
		}
		Session s = new Session();
		s.cb = cb;
		sessions.put(nextHandle, s);
		return nextHandle++;
	}

	private synchronized Session session(int handle) {
		Session s = sessions.get(handle);
		if (s == null) lastError = BAD_HANDLE;
		return s;
	}

	private static boolean validDevice(ST_STREAM_INFO info) {
		return info != null && !TextUtils.isEmpty(info.szDevSerial) && !TextUtils.isEmpty(info.szDevIP)
				&& info.iDevCmdPort > 0 && info.iDevStreamPort > 0;
	}

	/** action START or STOP, a command name, speed 1..7. */
	public boolean ptzControl(ST_STREAM_INFO info, String action, String command, int speed) {
		return validDevice(info) && ("START".equals(action) || "STOP".equals(action)) && !TextUtils.isEmpty(command)
				&& speed >= 1 && speed <= 7 || fail(BAD_PARAM);
	}

	public boolean start(int handle, ST_STREAM_INFO info, int type) {
		return open(handle, info, -1);
	}

	/** Times as yyyyMMdd'T'HHmmss, a trailing Z allowed. */
	public boolean playbackStart(int handle, ST_STREAM_INFO info, String startTime, String stopTime) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		f.setLenient(false);
		long ms;
		try {
			ms = f.parse(stopTime.replace("Z", "")).getTime() - f.parse(startTime.replace("Z", "")).getTime();
		} catch (ParseException | NullPointerException e) {
			return fail(BAD_PARAM);
		}
		return ms > 0 ? open(handle, info, (int) (ms / StreamSender.PACKET_MS)) : fail(BAD_PARAM);
	}

	private boolean open(final int handle, ST_STREAM_INFO info, int total) {
		final Session s = session(handle);
		if (s == null) return false;
		if (!validDevice(info)) return fail(BAD_PARAM);
		synchronized (s) {
			if (s.sender != null) return fail(ORDER_ERROR);
			s.playback = total >= 0;
			s.sender = new StreamSender(1280, 720, total, Integer.getInteger("cas.stallAfter", 0)) {
				protected void onPacket(int type, byte[] data, int len) {
					s.cb.onDataCallBack(handle, 0, type, data, len);
				}

				protected void onEnd() {
					s.cb.onDataCallBack(handle, 0, 100, null, 0);
				}
			};
			s.sender.start();
			if (logPrint) Log.d("CASClient", "session " + handle + (s.playback ? " playback" : " live") + " started");
			return true;
		}
	}

	public boolean stop(int handle) {
		Session s = session(handle);
		if (s == null) return false;
		StreamSender t;
		synchronized (s) {
			t = s.sender;
			s.sender = null;
		}
		if (t != null) t.halt();
		return true;
	}

	public boolean playbackStop(int handle) {
		return stop(handle);
	}

	private boolean setPaused(int handle, boolean paused) {
		Session s = session(handle);
		if (s == null) return false;
		synchronized (s) {
			if (s.sender == null || !s.playback) return fail(ORDER_ERROR);
			s.sender.setPaused(paused);
			return true;
		}
	}

	public boolean playbackPause(int handle) {
		return setPaused(handle, true);
	}

	public boolean playbackResume(int handle) {
		return setPaused(handle, false);
	}

	public boolean destroySession(int handle) {
		if (!stop(handle)) return false;
		synchronized (this) {
			sessions.remove(handle);
		}
		return true;
	}
}
