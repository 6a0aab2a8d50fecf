// Stands in for the device SDK (com.hikvision.netsdk.HCNetSDK): devices come from a properties file
// (stubs/netsdk-devices.properties or system property netsdk.devices); logins, plays and searches are kept in memory.
package com.hikvision.netsdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class HCNetSDK {
	public static final int NET_DVR_FILE_SUCCESS = 1000, NET_DVR_FILE_NOFIND = 1001, NET_DVR_ISFINDING = 1002,
			NET_DVR_NOMOREFILE = 1003, NET_DVR_FILE_EXCEPTION = 1004;
	public static final int EXCEPTION_PLAYBACK = 0x8010;
	private static final HCNetSDK INSTANCE = new HCNetSDK();

	private final ThreadLocal<Integer> lastError = new ThreadLocal<Integer>();
	private final NET_DVR_SDKLOCAL_CFG localCfg = new NET_DVR_SDKLOCAL_CFG();
	private final Map<Integer, Login> logins = new HashMap<Integer, Login>();
	private final Map<Integer, Play> plays = new HashMap<Integer, Play>();
	private final Map<Integer, Find> finds = new HashMap<Integer, Find>();
	private int nextId, connectTime = 3000;
	private File logDir;
	private volatile ExceptionCallBack exceptionCallBack;

	private static class Login {
		final Properties p; final String k; final int chanNum, startChan;
		Login(Properties p, String k) {
			this.p = p; this.k = k;
			chanNum = Integer.parseInt(p.getProperty(k + "channels", "1").trim());
			startChan = Integer.parseInt(p.getProperty(k + "startChan", "1").trim());
		}
		boolean hasChannel(int ch) { return ch >= startChan && ch < startChan + chanNum; }
		/** Daily recording window in minutes {from, to}, null when the channel does not record. */
		int[] window(int ch) {
			String w = p.getProperty(k + "record." + ch, p.getProperty(k + "record", "00:00-24:00")).trim();
			if ("none".equals(w)) return null;
			String[] t = w.split("[-:]");
			return new int[] {Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]), Integer.parseInt(t[2]) * 60 + Integer.parseInt(t[3])};
		}
		/** Files {start, stop}: the daily recording window intersected with [from, to), cut at whole hours. */
		List<long[]> recorded(int ch, long from, long to) {
			List<long[]> files = new ArrayList<long[]>();
			int[] win = window(ch);
			if (win == null) return files;
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(from);
			day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			day.set(Calendar.MILLISECOND, 0);
			for (; day.getTimeInMillis() < to; day.add(Calendar.DAY_OF_MONTH, 1)) {
				long d = day.getTimeInMillis(), end = d + win[1] * 60000L;
				for (long s = d + win[0] * 60000L; s < end;) {
					long e = Math.min(d + ((s - d) / 3600000 + 1) * 3600000, end);
					long a = Math.max(s, from), b = Math.min(e, to);
					if (a < b) files.add(new long[] {a, b});
					s = e;
				}
			}
			return files;
		}
	}

	private static class Play {
		int userId; boolean playback; StreamSender sender; PlaybackCallBack playCb; int failAfter, packets;
	}

	private static class Find {
		final List<long[]> files = new ArrayList<long[]>(); int next = -1;
	}

	public static HCNetSDK getInstance() {
		return INSTANCE;
	}

	private <T> T fail(int code, T ret) {
		lastError.set(code);
		return ret;
	}

	public int NET_DVR_GetLastError() {
		Integer e = lastError.get();
		return e == null ? 0 : e;
	}

	/**
	 * Sets nothing up and always returns true in this stub, so the other calls work without it,
	 * while the real SDK must be initialized by this call before its other functions can be used.
	 */
	public boolean NET_DVR_Init() {
		return true;
	}

	public boolean NET_DVR_SetSimAbilityPath(String libPath, String sdcardPath) {
		return libPath != null && sdcardPath != null || fail(17, false);
	}

	public synchronized boolean NET_DVR_GetSDKLocalConfig(NET_DVR_SDKLOCAL_CFG cfg) {
		if (cfg == null) return fail(17, false);
		cfg.byEnableAbilityParse = localCfg.byEnableAbilityParse;
		cfg.byCompatibleType = localCfg.byCompatibleType;
		System.arraycopy(localCfg.byProtectKey, 0, cfg.byProtectKey, 0, cfg.byProtectKey.length);
		return true;
	}

	public synchronized boolean NET_DVR_SetSDKLocalConfig(NET_DVR_SDKLOCAL_CFG cfg) {
		if (cfg == null) return fail(17, false);
		localCfg.byEnableAbilityParse = cfg.byEnableAbilityParse;
		localCfg.byCompatibleType = cfg.byCompatibleType;
		System.arraycopy(cfg.byProtectKey, 0, localCfg.byProtectKey, 0, localCfg.byProtectKey.length);
		return true;
	}

	/**
	 * The time is only stored and written into the log line of NET_DVR_SetLogToFile; logins in
	 * this stub read a local file and never wait, while the real SDK uses it as the connection
	 * timeout.
	 */
	public boolean NET_DVR_SetConnectTime(int ms) {
		if (ms <= 0) return fail(17, false);
		connectTime = ms;
		return true;
	}

	public synchronized boolean NET_DVR_SetLogToFile(int level, String dir, boolean autoDel) {
		logDir = new File(dir);
		logDir.mkdirs();
		return log("log level " + level + ", connect time " + connectTime) || fail(17, false);
	}

	private synchronized boolean log(String line) {
		if (logDir == null) return true;
		try (FileWriter w = new FileWriter(new File(logDir, "netsdk.log"), true)) {
			w.write(line + "\n");
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A fixed value in this stub, the same as NET_DVR_GetSDKBuildVersion, where the real SDK
	 * reports the version of the library actually loaded.
	 */
	public int NET_DVR_GetSDKVersion() {
		return 0x0502000a;
	}

	public int NET_DVR_GetSDKBuildVersion() {
		return 0x0502000a;
	}

	public boolean NET_DVR_SetExceptionCallBack(ExceptionCallBack cb) {
		exceptionCallBack = cb;
		return true;
	}

	private static Properties devices() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("netsdk.devices", "stubs/netsdk-devices.properties"))) {
			p.load(in);
		} catch (IOException e) {
			// no devices file: no device answers
		}
		return p;
	}

	/**
	 * No network is used here: ip and port only select an entry of the devices file, and of info
	 * only byStartChan is filled, whereas the real login connects to the device and fills in its
	 * details.
	 */
	public int NET_DVR_Login_V30(String ip, int port, String user, String pwd, NET_DVR_DEVICEINFO_V30 info) {
		Properties p = devices();
		for (int n = 1; p.getProperty("device." + n + ".ip") != null; n++) {
			String k = "device." + n + ".";
			if (!p.getProperty(k + "ip").trim().equals(ip) || !p.getProperty(k + "port", "8000").trim().equals(String.valueOf(port))) continue;
			if (!p.getProperty(k + "user", "").trim().equals(user) || !p.getProperty(k + "password", "").trim().equals(pwd)) {
				log("login refused " + ip + ":" + port + " " + user);
				return fail(1, -1);
			}
			Login l = new Login(p, k);
			info.byStartChan = (byte) l.startChan;
			synchronized (this) {
				logins.put(nextId, l);
				log("login " + ip + ":" + port + " user id " + nextId);
				return nextId++;
			}
		}
		return fail(7, -1);
	}

	public boolean NET_DVR_Logout_V30(int userId) {
		List<Play> stopped = new ArrayList<Play>();
		synchronized (this) {
			if (logins.remove(userId) == null) return fail(47, false);
			for (Iterator<Play> it = plays.values().iterator(); it.hasNext();) {
				Play p = it.next();
				if (p.userId == userId) { stopped.add(p); it.remove(); }
			}
		}
		for (Play p : stopped) if (p.sender != null) p.sender.halt();
		return true;
	}

	private synchronized Login login(int userId, int channel) {
		Login l = logins.get(userId);
		return l == null ? fail(47, (Login) null) : l.hasChannel(channel) ? l : fail(4, (Login) null);
	}

	/**
	 * Only the login and channel are checked here and no device is asked for anything, where the
	 * real call requests a key frame from the device; the sub-stream version below is the same.
	 */
	public boolean NET_DVR_MakeKeyFrame(int userId, int channel) {
		return login(userId, channel) != null;
	}

	public boolean NET_DVR_MakeKeyFrameSub(int userId, int channel) {
		return login(userId, channel) != null;
	}

	public int NET_DVR_RealPlay_V30(int userId, NET_DVR_CLIENTINFO ci, RealPlayCallBack cb, boolean blocked) {
		if (login(userId, ci.lChannel) == null) return -1;
		boolean sub = (ci.lLinkMode & 0x80000000) != 0;
		return startReal(userId, cb, sub ? 640 : 1280, sub ? 360 : 720);
	}

	public int NET_DVR_ZeroStartPlay(int userId, NET_DVR_CLIENTINFO ci, RealPlayCallBack cb, boolean blocked) {
		synchronized (this) {
			if (!logins.containsKey(userId)) return fail(47, -1);
		}
		return ci.lChannel == 1 ? startReal(userId, cb, 704, 576) : fail(4, -1);
	}

	private int startReal(int userId, final RealPlayCallBack cb, int w, int h) {
		Play p = new Play();
		p.userId = userId;
		final int handle = add(p);
		p.sender = new StreamSender(w, h, -1, 0) {
			protected void onPacket(int type, byte[] data, int len) {
				if (cb != null) cb.fRealDataCallBack(handle, type, data, len);
			}
		};
		p.sender.start();
		return handle;
	}

	private synchronized int add(Play p) {
		plays.put(nextId, p);
		log("play " + nextId + " of user " + p.userId);
		return nextId++;
	}

	private synchronized Play play(int handle, boolean playback) {
		Play p = plays.get(handle);
		return p != null && p.playback == playback ? p : fail(47, (Play) null);
	}

	private boolean stop(int handle, boolean playback) {
		Play p;
		synchronized (this) {
			if ((p = play(handle, playback)) == null) return false;
			plays.remove(handle);
		}
		if (p.sender != null) p.sender.halt();
		return true;
	}

	/** index 0 switches the live session to the main stream (1280x720), 1 to the sub stream (640x360). */
	public boolean NET_DVR_SetStreamType(int handle, int type, int index) {
		Play p = play(handle, false);
		if (p == null) return false;
		if (type <= 0 || index < 0 || index > 1) return fail(17, false);
		p.sender.setPicture(index == 0 ? 1280 : 640, index == 0 ? 720 : 360);
		return true;
	}

	public boolean NET_DVR_SetStreamParam(int handle, boolean on, int type, int param) {
		return play(handle, false) != null && (type > 0 && param >= 0 || fail(17, false));
	}

	public boolean NET_DVR_StopRealPlay(int handle) {
		return stop(handle, false);
	}

	public int NET_DVR_PlayBackByTime(int userId, int channel, NET_DVR_TIME start, NET_DVR_TIME stop) {
		Login l = login(userId, channel);
		if (l == null) return -1;
		if (millis(stop) <= millis(start)) return fail(17, -1);
		Play p = new Play();
		p.userId = userId;
		p.playback = true;
		// the recorded time inside the range is streamed, one packet per PACKET_MS
		for (long[] file : l.recorded(channel, millis(start), millis(stop)))
			p.packets += (int) ((file[1] - file[0]) / StreamSender.PACKET_MS);
		p.failAfter = Integer.parseInt(l.p.getProperty(l.k + "failAfter." + channel, "0").trim());
		return add(p);
	}

	public boolean NET_DVR_SetPlayDataCallBack(int handle, PlaybackCallBack cb) {
		Play p = play(handle, true);
		if (p != null) p.playCb = cb;
		return p != null;
	}

	/**
	 * Only command 1 (start) and 3 and 4 (pause and resume) are handled in this stub; in and out
	 * are ignored and any other command fails with error 17, while the real SDK accepts many more
	 * playback commands.
	 */
	public boolean NET_DVR_PlayBackControl_V40(final int handle, int cmd, byte[] in, int inLen, byte[] out) {
		final Play p = play(handle, true);
		if (p == null) return false;
		synchronized (p) {
			if (cmd == 1) {
				if (p.sender != null) return fail(12, false);
				p.sender = new StreamSender(1280, 720, p.packets, p.failAfter) {
					protected void onPacket(int type, byte[] data, int len) {
						PlaybackCallBack cb = p.playCb;
						if (cb != null) cb.fPlayDataCallBack(handle, type, data, len);
					}
					protected void onLimit() {
						ExceptionCallBack cb = exceptionCallBack;
						if (cb != null) cb.fExceptionCallBack(EXCEPTION_PLAYBACK, p.userId, handle);
					}
				};
				p.sender.start();
				return true;
			}
			if (cmd != 3 && cmd != 4) return fail(17, false);
			if (p.sender == null) return fail(12, false);
			p.sender.setPaused(cmd == 3);
			return true;
		}
	}

	public boolean NET_DVR_PlayBackControl_V50(int handle, int cmd, NET_DVR_COMPRESSION_INFO_V30 in, byte[] out) {
		if (play(handle, true) == null) return false;
		return cmd == 33 && in != null && in.dwVideoFrameRate >= 0 && in.dwVideoBitrate >= 0 || fail(17, false);
	}

	public int NET_DVR_GetPlayBackPos(int handle) {
		Play p = play(handle, true);
		return p == null ? -1 : p.sender == null ? 0 : p.sender.position();
	}

	public boolean NET_DVR_StopPlayBack(int handle) {
		return stop(handle, true);
	}

	private static long millis(NET_DVR_TIME t) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(t.dwYear, t.dwMonth - 1, t.dwDay, t.dwHour, t.dwMinute, t.dwSecond);
		return c.getTimeInMillis();
	}

	private static void toTime(long ms, NET_DVR_TIME t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		t.dwYear = c.get(Calendar.YEAR);
		t.dwMonth = c.get(Calendar.MONTH) + 1;
		t.dwDay = c.get(Calendar.DAY_OF_MONTH);
		t.dwHour = c.get(Calendar.HOUR_OF_DAY);
		t.dwMinute = c.get(Calendar.MINUTE);
		t.dwSecond = c.get(Calendar.SECOND);
	}

	/** Files: the channel's recorded time in the asked range. */
	public int NET_DVR_FindFile_V30(int userId, NET_DVR_FILECOND cond) {
		Login l = login(userId, cond.lChannel);
		if (l == null) return -1;
		long from = millis(cond.struStartTime), to = millis(cond.struStopTime);
		if (to <= from) return fail(17, -1);
		Find f = new Find();
		if (cond.dwFileType == 0xff || cond.dwFileType == 0) f.files.addAll(l.recorded(cond.lChannel, from, to));
		synchronized (this) {
			finds.put(nextId, f);
			return nextId++;
		}
	}

	/**
	 * The first call on a handle always answers NET_DVR_ISFINDING and later calls give the files
	 * in order, whereas the real SDK answers ISFINDING for as long as the device is still
	 * searching.
	 */
	public synchronized int NET_DVR_FindNextFile_V30(int findHandle, NET_DVR_FINDDATA_V30 out) {
		Find f = finds.get(findHandle);
		if (f == null) return fail(47, NET_DVR_FILE_EXCEPTION);
		if (f.next++ < 0) return NET_DVR_ISFINDING;
		if (f.files.isEmpty()) return NET_DVR_FILE_NOFIND;
		if (f.next > f.files.size()) return NET_DVR_NOMOREFILE;
		long[] file = f.files.get(f.next - 1);
		toTime(file[0], out.struStartTime);
		toTime(file[1], out.struStopTime);
		return NET_DVR_FILE_SUCCESS;
	}

	public synchronized boolean NET_DVR_FindClose_V30(int findHandle) {
		return finds.remove(findHandle) != null || fail(47, false);
	}
}
