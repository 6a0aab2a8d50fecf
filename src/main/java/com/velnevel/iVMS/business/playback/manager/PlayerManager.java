/*
 * Runs the device side of recording playback for each surface. Each start creates a Session, puts
 * it in the surface's slot and marks the previous session stopped on the UI thread. The surface's
 * single-thread executor then releases the old session, logs in, searches the recordings and
 * starts a PlaybackStream. Results, progress, end and errors come back through the main-thread
 * handler, which drops anything from a session flagged stopped, so only a surface's current
 * session reaches listeners. Stop, sound and quality changes queue on the same executor and so
 * follow any pending start.
 */
package com.velnevel.iVMS.business.playback.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30;
import com.hikvision.netsdk.NET_DVR_FILECOND;
import com.hikvision.netsdk.NET_DVR_FINDDATA_V30;
import com.hikvision.netsdk.NET_DVR_TIME;
import com.velnevel.iVMS.business.listener.PlayerListeners.PlayerListener;
import com.velnevel.iVMS.business.media.player.params.PlaybackParams;
import com.velnevel.iVMS.business.playback.PlaybackBase;
import com.velnevel.iVMS.business.playback.PlayControl;
import com.velnevel.iVMS.business.playback.PlaybackStream;
import com.velnevel.iVMS.business.playback.event.PlayerEvent;
import com.velnevel.iVMS.business.session.SessionManager;
import com.velnevel.iVMS.business.video.play.info.param.PlaybackChannelInfo;
import com.velnevel.iVMS.business.video.play.info.param.PlaybackServerInfo;
import com.velnevel.iVMS.entity.Camera;
import com.velnevel.iVMS.entity.DeviceInfo;
import com.velnevel.iVMS.entity.Nvr;
import com.velnevel.iVMS.entity.PlaybackSource;
import com.velnevel.iVMS.entity.RecordFile;
import com.velnevel.iVMS.entity.request.PlainPlaybackRequest;
import com.velnevel.iVMS.entity.request.PlaybackRequest;
import com.velnevel.iVMS.entity.request.QualityPlaybackRequest;
import com.velnevel.iVMS.ui.component.CustomSurfaceView;
import com.velnevel.iVMS.ui.control.playback.quality.model.QualityConfig;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Plays device recordings, one PlaybackStream per window surface. The device work (login, record
 * search, play, stop) runs in order on a background thread of the surface; listeners hear of it on
 * the UI thread. Public methods are called on the UI thread.
 */
public class PlayerManager {
	/** The device holds no recording of the channel in the requested range. */
	public static final int ERROR_NO_RECORD_FILE = 5302;

	private static PlayerManager instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write so the UI-thread loops can iterate while listeners are added.
	 */
	private final List<PlayerListener> listeners = new CopyOnWriteArrayList<PlayerListener>();
	/**
	 * Weak keys let a discarded surface drop its session and executor entries; neither map is
	 * synchronized, and both are touched only from public methods on the UI thread.
	 */
	private final Map<CustomSurfaceView, Session> sessions = new WeakHashMap<CustomSurfaceView, Session>();
	private final Map<CustomSurfaceView, Executor> executors = new WeakHashMap<CustomSurfaceView, Executor>();

	private PlayerManager() {
	}

	public static synchronized PlayerManager getInstance() {
		if (instance == null) {
			instance = new PlayerManager();
		}
		return instance;
	}

	public void addListener(PlayerListener listener) {
		listeners.add(listener);
	}

	/**
	 * showStatus tells whether the caller shows the starting status; the play is the same.
	 */
	public void startPlayback(CustomSurfaceView surfaceView, Camera camera,
			QualityPlaybackRequest request, Calendar startTime, Calendar stopTime,
			boolean showStatus) {
		// The quality request supplies the stream type and quality config; showStatus does not
		// reach the session.
		start(new Session(surfaceView, camera, request, startTime, stopTime,
				request.getStreamType(), request.getQualityConfig()));
	}

	public void startPlayback(CustomSurfaceView surfaceView, Nvr nvr,
			PlainPlaybackRequest request, Calendar startTime, Calendar stopTime,
			boolean showStatus) {
		// A plain request plays stream type 0 with no quality config.
		start(new Session(surfaceView, nvr, request, startTime, stopTime, 0, null));
	}

	private void start(final Session session) {
		// Marking the replaced session stopped here, on the UI thread, drops its callbacks already
		// queued for the handler even before its release runs.
		final Session old = sessions.put(session.surfaceView, session);
		if (old != null) {
			old.stopped = true;
		}
		// Release and start share one job, so the old stream is stopped and logged out before the
		// new login on the same surface.
		getExecutor(session.surfaceView).execute(new Runnable() {
			public void run() {
				if (old != null) {
					old.release();
				}
				runStart(session);
			}
		});
	}

	/**
	 * onStopFinished follows on the UI thread, also when nothing played on the surface.
	 */
	public void stopPlayback(final CustomSurfaceView surfaceView, boolean reset) {
		// Removed at once so later calls on this surface see nothing playing; the reset value
		// becomes the event's resetTime.
		final Session session = sessions.remove(surfaceView);
		final PlayerEvent event = session == null
				? new PlayerEvent(surfaceView, null, null, reset)
				: new PlayerEvent(surfaceView, session.source, session.request, reset);
		if (session != null) {
			session.stopped = true;
		}
		// The job queues behind any pending start, and onStopFinished is posted only after the
		// release has run.
		getExecutor(surfaceView).execute(new Runnable() {
			public void run() {
				if (session != null) {
					session.release();
				}
				handler.post(new Runnable() {
					public void run() {
						for (PlayerListener listener : listeners) {
							listener.onStopFinished(event);
						}
					}
				});
			}
		});
	}

	/**
	 * Applies the config (null = the device's default quality) by playing the surface's stream
	 * again from the position reached; onStartFinished reports the new start. False when nothing
	 * plays on the surface.
	 */
	public boolean setQualityConfig(CustomSurfaceView surfaceView, QualityConfig config) {
		Session session = sessions.get(surfaceView);
		// A session whose start is still running or has failed has no stream yet, so it also gives
		// false.
		if (session == null || session.stream == null) {
			return false;
		}
		Calendar startTime = session.startTime;
		// The progress listener stores the position in the request; 0 or less means no progress
		// yet, so the session's start is kept. Example: a range of 10:00 to 11:00 with progress at
		// 10:20:15 restarts at 10:20:15 and runs to 11:00.
		long position = session.request.getPlaybackTime();
		if (position > 0) {
			startTime = Calendar.getInstance();
			startTime.setTimeInMillis(position);
		}
		start(new Session(surfaceView, session.source, session.request, startTime,
				session.stopTime, session.streamType, config));
		return true;
	}

	public void openSound(CustomSurfaceView surfaceView) {
		setSound(surfaceView, true);
	}

	public void closeSound(CustomSurfaceView surfaceView) {
		setSound(surfaceView, false);
	}

	private void setSound(CustomSurfaceView surfaceView, final boolean on) {
		final Session session = sessions.get(surfaceView);
		if (session == null) {
			return;
		}
		getExecutor(surfaceView).execute(new Runnable() {
			public void run() {
				// Read when the job runs, so a queued start has already set it; after a failed
				// start or a release it is null and nothing changes.
				PlaybackStream stream = session.stream;
				if (stream != null) {
					if (on) {
						stream.startAudio();
					} else {
						stream.stopAudio();
					}
				}
			}
		});
	}

	// One thread at most per surface, ended when idle, so the surface's jobs run in order.
	private Executor getExecutor(CustomSurfaceView surfaceView) {
		Executor executor = executors.get(surfaceView);
		if (executor == null) {
			// Core size 0 and maximum 1 with an unbounded queue: no job is rejected, jobs run one
			// at a time in order, and the thread ends after 30 idle seconds.
			executor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
			executors.put(surfaceView, executor);
		}
		return executor;
	}

	private void runStart(final Session session) {
		// A session stopped before its job ran skips the login entirely.
		if (session.stopped) {
			return;
		}
		HCNetSDK sdk = HCNetSDK.getInstance();
		DeviceInfo device = session.source.getDevice();
		NET_DVR_DEVICEINFO_V30 deviceInfo = new NET_DVR_DEVICEINFO_V30();
		int userId = sdk.NET_DVR_Login_V30(device.getIp(), device.getPort(),
				device.getUserName(), device.getPassword(), deviceInfo);
		if (userId < 0) {
			// A failed login reports with resetTime false and no file list, so the request keeps
			// its earlier record files.
			finishStart(session, false, sdk.NET_DVR_GetLastError(), false, null);
			return;
		}
		// Stored before anything else can fail, so every later release logs this user out.
		session.userId = userId;
		SessionManager.getInstance().setCurrentDeviceId(device.getId());
		// Channel numbers of a request count from 1; the device counts from its start channel.
		int channel = (deviceInfo.byStartChan & 0xff) + session.request.getChannelNo() - 1;

		// The recordings on the device may have changed, so every start searches them again.
		LinkedList<RecordFile> files = new LinkedList<RecordFile>();
		// The device channel is byStartChan read as unsigned, plus the request channel, minus 1;
		// for example, start channel 33 and request channel 2 give 34.
		int error = searchRecordFiles(userId, channel, session, files);
		if (error == 0 && files.isEmpty()) {
			// A search that completes but finds nothing fails with ERROR_NO_RECORD_FILE.
			error = ERROR_NO_RECORD_FILE;
		}
		if (error != 0) {
			// Only the login is held at this point; the files found so far still go to the
			// request.
			session.release();
			finishStart(session, false, error, true, files);
			return;
		}

		// The play starts at the first recording, so its time is the recorded moment played.
		Calendar firstRecord = files.getFirst().getStartTime();
		// Play starts at the later of the first found file's start and the requested start.
		// Example: a request for 09:00 plays from 09:12 when that file starts at 09:12, and from
		// 09:00 when it starts at 08:50.
		PlaybackParams params = new PlaybackParams(session.surfaceView.getHolder(),
				new PlaybackServerInfo(userId),
				new PlaybackChannelInfo(channel, session.streamType, 0),
				firstRecord.after(session.startTime) ? firstRecord : session.startTime,
				session.stopTime);
		// The flag is true exactly when a config is given; null leaves the device default.
		params.setQualityConfig(session.qualityConfig != null, session.qualityConfig);
		PlaybackStream stream = new PlaybackStream(params);
		stream.setProgressListener(new PlaybackBase.ProgressListener() {
			public void onProgress(final long timeMs) {
				handler.post(new Runnable() {
					public void run() {
						// Progress after a stop and non-positive times are dropped; the stored
						// time is the point setQualityConfig restarts from.
						if (!session.stopped && timeMs > 0) {
							session.request.setPlaybackTime(timeMs);
						}
					}
				});
			}
		});
		// A normal end and a stream error both go through reportEnd, which the stopped flag can
		// silence.
		stream.setFinishCallBack(new PlayControl.FinishCallBack() {
			public void onFinish() {
				reportEnd(session, false);
			}
		});
		stream.setErrorListener(new PlaybackBase.ErrorListener() {
			public void onPlayBackExceptionBG() {
				reportEnd(session, true);
			}
		});
		if (!stream.start()) {
			// The error is read from the stream before release; the stream is not yet in the
			// session, so release only logs out.
			error = stream.getLastError();
			session.release();
			finishStart(session, false, error, true, files);
			return;
		}
		// Set only after a successful start; volatile so setQualityConfig and setSound see it from
		// other threads.
		session.stream = stream;
		finishStart(session, true, 0, false, files);
	}

	/**
	 * Returns 0 when the search ran through (files may be empty), else the error.
	 */
	private int searchRecordFiles(int userId, int channel, Session session,
			LinkedList<RecordFile> files) {
		HCNetSDK sdk = HCNetSDK.getInstance();
		NET_DVR_FILECOND cond = new NET_DVR_FILECOND();
		cond.lChannel = channel;
		cond.dwFileType = 0xff;
		cond.struStartTime = PlaybackStream.toNetTime(session.startTime);
		cond.struStopTime = PlaybackStream.toNetTime(session.stopTime);
		int findHandle = sdk.NET_DVR_FindFile_V30(userId, cond);
		if (findHandle < 0) {
			return sdk.NET_DVR_GetLastError();
		}
		try {
			while (true) {
				NET_DVR_FINDDATA_V30 data = new NET_DVR_FINDDATA_V30();
				// ISFINDING means results are not ready yet, so the loop sleeps 10 ms and polls
				// again. FILE_EXCEPTION is returned as the error code itself. Any other result,
				// including the end of the results, ends the search with 0.
				int result = sdk.NET_DVR_FindNextFile_V30(findHandle, data);
				if (result == HCNetSDK.NET_DVR_FILE_SUCCESS) {
					files.add(new RecordFile(toCalendar(data.struStartTime),
							toCalendar(data.struStopTime)));
				} else if (result == HCNetSDK.NET_DVR_ISFINDING) {
					SystemClock.sleep(10);
				} else if (result == HCNetSDK.NET_DVR_FILE_EXCEPTION) {
					return result;
				} else {
					return 0;
				}
			}
		} finally {
			// Closes the find handle on every return, whether or not there was an error.
			sdk.NET_DVR_FindClose_V30(findHandle);
		}
	}

	private static Calendar toCalendar(NET_DVR_TIME time) {
		Calendar calendar = Calendar.getInstance();
		// clear zeroes the milliseconds and other fields. The SDK month counts from 1 and Calendar
		// counts from 0, so month 3 becomes MARCH. The default time zone of Calendar.getInstance
		// applies.
		calendar.clear();
		calendar.set(time.dwYear, time.dwMonth - 1, time.dwDay, time.dwHour,
				time.dwMinute, time.dwSecond);
		return calendar;
	}

	/**
	 * Record files found are handed to the request on the UI thread. A session stopped meanwhile
	 * reports nothing: its stop reports instead.
	 */
	private void finishStart(final Session session, final boolean success,
			final int error, boolean resetTime, final LinkedList<RecordFile> files) {
		final PlayerEvent event = new PlayerEvent(session.surfaceView,
				session.source, session.request, resetTime);
		handler.post(new Runnable() {
			public void run() {
				// Stop and replace set stopped on this same UI thread, so this check drops a start
				// result that lost the race.
				if (session.stopped) {
					return;
				}
				// files is null only after a failed login.
				if (files != null) {
					session.request.setRecordFiles(files);
				}
				for (PlayerListener listener : listeners) {
					listener.onStartFinished(success, error, event);
				}
			}
		});
	}

	/**
	 * Called from the stream's callbacks; the event always carries resetTime false.
	 */
	private void reportEnd(final Session session, final boolean exception) {
		final PlayerEvent event = new PlayerEvent(session.surfaceView,
				session.source, session.request, false);
		handler.post(new Runnable() {
			public void run() {
				if (session.stopped) {
					return;
				}
				for (PlayerListener listener : listeners) {
					if (exception) {
						listener.onPlaybackException(event);
					} else {
						listener.onPlaybackFinished(event);
					}
				}
			}
		});
	}

	private static class Session {
		final CustomSurfaceView surfaceView;
		final PlaybackSource source;
		final PlaybackRequest request;
		final Calendar startTime;
		final Calendar stopTime;
		final int streamType;
		final QualityConfig qualityConfig;
		/**
		 * Set on the UI thread and read by the worker and by the posted runnables.
		 */
		volatile boolean stopped;
		volatile PlaybackStream stream;
		/**
		 * -1 means not logged in; only the surface's worker changes it.
		 */
		int userId = -1;

		Session(CustomSurfaceView surfaceView, PlaybackSource source,
				PlaybackRequest request, Calendar startTime, Calendar stopTime,
				int streamType, QualityConfig qualityConfig) {
			this.surfaceView = surfaceView;
			this.source = source;
			this.request = request;
			this.startTime = startTime;
			this.stopTime = stopTime;
			this.streamType = streamType;
			this.qualityConfig = qualityConfig;
		}

		// Runs on the surface's thread.
		void release() {
			// Each step clears its field, so a second release, such as a stop after a failed
			// start, does nothing.
			if (stream != null) {
				stream.stop();
				stream = null;
			}
			if (userId >= 0) {
				HCNetSDK.getInstance().NET_DVR_Logout_V30(userId);
				userId = -1;
			}
		}
	}
}
