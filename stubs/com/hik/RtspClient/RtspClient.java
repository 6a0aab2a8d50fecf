// Stands in for the RTSP stream client (com.hik.RtspClient.RtspClient): no server is contacted; a started engine
// streams a header and data packets from its own thread, a playback ends with message 256.
package com.hik.RtspClient;

import android.util.Log;

import com.hikvision.netsdk.StreamSender;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class RtspClient {
	public static final int MSG_PLAYBACK_END = 256;
	private static final int BAD_HANDLE = 1, BAD_PARAM = 2, ORDER_ERROR = 3;
	private static final RtspClient INSTANCE = new RtspClient();
	private static volatile boolean logPrint;
	private final Map<Integer, Engine> engines = new HashMap<Integer, Engine>();
	private int nextHandle;
	private volatile int lastError;

	private static class Engine {
		RtspClientCallback cb;
		StreamSender sender;
		boolean playback;
	}

	public static void setLogPrint(boolean print) {
		logPrint = print;
	}

	public static RtspClient getInstance() {
		return INSTANCE;
	}

	public int getLastError() {
		return lastError;
	}

	private boolean fail(int code) {
		lastError = code;
		return false;
	}

	public synchronized int createRtspClientEngine(RtspClientCallback cb, int type) {
		if (cb == null) {
			lastError = BAD_PARAM;
			return -1;
		}
		Engine e = new Engine();
		e.cb = cb;
		engines.put(nextHandle, e);
		return nextHandle++;
	}

	private synchronized Engine engine(int handle) {
		Engine e = engines.get(handle);
		if (e == null) lastError = BAD_HANDLE;
		return e;
	}

	/** rtsp://host:port/...?session:token[:...] with a port above 0 and a token. */
	private static boolean validUrl(String url) {
		if (url == null || !url.startsWith("rtsp://") || url.indexOf('?') < 0) return false;
		String addr = url.substring(7).split("/", 2)[0];
		int colon = addr.lastIndexOf(':');
		String[] query = url.substring(url.indexOf('?') + 1).split(":");
		try {
			return colon > 0 && Integer.parseInt(addr.substring(colon + 1)) > 0 && query.length > 1 && query[1].length() > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static long millis(ABS_TIME t) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(t.dwYear, t.dwMonth - 1, t.dwDay, t.dwHour, t.dwMinute, t.dwSecond);
		return c.getTimeInMillis();
	}

	public boolean startRtspProc(int handle, String url) {
		return open(handle, url, -1);
	}

	/**
	 * user and password are never checked in this stub, so any well-formed url starts the
	 * playback, while the real client uses them to sign in to the server.
	 */
	public boolean playbackByTime(int handle, String url, String user, String password, ABS_TIME start, ABS_TIME stop) {
		if (start == null || stop == null || millis(stop) <= millis(start)) return fail(BAD_PARAM);
		return open(handle, url, (int) ((millis(stop) - millis(start)) / StreamSender.PACKET_MS));
	}

	private boolean open(final int handle, String url, int total) {
		final Engine e = engine(handle);
		if (e == null) return false;
		if (!validUrl(url)) return fail(BAD_PARAM);
		synchronized (e) {
			if (e.sender != null) return fail(ORDER_ERROR);
			e.playback = total >= 0;
			e.sender = new StreamSender(1280, 720, total, Integer.getInteger("rtsp.stallAfter", 0)) {
				protected void onPacket(int type, byte[] data, int len) {
					e.cb.onDataCallBack(handle, type, data, len, handle, 0, 0);
				}

				protected void onEnd() {
					e.cb.onMessageCallBack(handle, MSG_PLAYBACK_END, 0, 0, 0);
				}
			};
			e.sender.start();
			if (logPrint) Log.d("RtspClient", "engine " + handle + " " + url);
			return true;
		}
	}

	private boolean setPaused(int handle, boolean paused) {
		Engine e = engine(handle);
		if (e == null) return false;
		synchronized (e) {
			if (e.sender == null || !e.playback) return fail(ORDER_ERROR);
			e.sender.setPaused(paused);
			return true;
		}
	}

	public boolean pause(int handle) {
		return setPaused(handle, true);
	}

	public boolean resume(int handle) {
		return setPaused(handle, false);
	}

	public boolean stopRtspProc(int handle) {
		Engine e = engine(handle);
		if (e == null) return false;
		StreamSender t;
		synchronized (e) {
			t = e.sender;
			e.sender = null;
		}
		if (t != null) t.halt();
		return true;
	}

	public boolean releaseRtspClientEngineer(int handle) {
		if (!stopRtspProc(handle)) return false;
		synchronized (this) {
			engines.remove(handle);
		}
		return true;
	}
}
