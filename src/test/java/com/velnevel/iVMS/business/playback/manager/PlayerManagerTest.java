/*
 * Drives the playback manager singleton end to end against a device list written to a temporary
 * properties file, whose path goes into the netsdk.devices system property before any player
 * starts. Each test stores an NVR through the device manager, asks that NVR for a channel's
 * playback request, and starts playback on one surface. It then pumps the main looper until the
 * listener has logged the expected callbacks. The listener appends to calls and keeps the last
 * event and error, which the assertions read afterwards, so setUp must have put both the file and
 * the listener in place first.
 */
package com.velnevel.iVMS.business.playback.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velnevel.iVMS.business.listener.PlayerListeners;
import com.velnevel.iVMS.business.playback.event.PlayerEvent;
import com.velnevel.iVMS.business.session.SessionManager;
import com.velnevel.iVMS.data.device.DeviceManager;
import com.velnevel.iVMS.data.nvr.NvrRepository;
import com.velnevel.iVMS.entity.DeviceInfo;
import com.velnevel.iVMS.entity.Nvr;
import com.velnevel.iVMS.entity.request.PlainPlaybackRequest;
import com.velnevel.iVMS.ui.component.CustomSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {
	/**
	 * Ordered log of callbacks for this test's surface, each entry either "start:" plus the
	 * success flag or "stop"; await compares its size with the number of callbacks a step should
	 * produce.
	 */
	private final List<String> calls = new ArrayList<String>();
	private PlayerEvent lastEvent;
	private int lastError;
	private PlayerListeners.PlayerListener listener;
	private CustomSurfaceView surface;
	private File devices;

	@Before
	public void setUp() throws Exception {
		devices = File.createTempFile("netsdk", ".properties");
		FileWriter writer = new FileWriter(devices);
		// One device with two channels starting at 33. The tests expect channel 1 to find
		// recordings from 08:00 to 20:00 and channel 2, which is 34, to find none;
		// reportsStartFailures relies on that split.
		writer.write("device.1.ip=127.0.0.1\ndevice.1.port=8000\ndevice.1.user=admin\n"
				+ "device.1.password=pw\ndevice.1.channels=2\ndevice.1.startChan=33\n"
				+ "device.1.record=08:00-20:00\ndevice.1.record.34=none\n");
		writer.close();
		// Set only after the file is written and cleared in tearDown, so the path points at a file
		// that exists for the whole test.
		System.setProperty("netsdk.devices", devices.getPath());
		surface = new CustomSurfaceView(RuntimeEnvironment.getApplication(), null);
		listener = new PlayerListeners.PlayerListener() {
			public void onStartFinished(boolean success, int error, PlayerEvent event) {
				// Other tests' players may still report; only this surface counts.
				if (event.getSurfaceView() != surface)
					return;
				calls.add("start:" + success);
				lastError = error;
				lastEvent = event;
			}

			public void onStopFinished(PlayerEvent event) {
				if (event.getSurfaceView() != surface)
					return;
				calls.add("stop");
				lastEvent = event;
			}

			public void onPlaybackPaused(PlayerEvent event) {
			}

			public void onPlaybackFinished(PlayerEvent event) {
			}

			public void onPlaybackException(PlayerEvent event) {
			}
		};
		PlayerManager.getInstance().addListener(listener);
	}

	@After
	public void tearDown() {
		System.clearProperty("netsdk.devices");
		devices.delete();
	}

	/**
	 * Saves a two-channel NVR at the file's address and user with only the password varying: "pw"
	 * matches the file and any other value makes the login fail. The repository lookup uses the id
	 * that updateDevice gave the device.
	 */
	private Nvr storeNvr(String password) {
		DeviceInfo device = new DeviceInfo();
		device.setName("NVR " + password);
		device.setIp("127.0.0.1");
		device.setPort(8000);
		device.setUserName("admin");
		device.setPassword(password);
		device.setType(DeviceInfo.TYPE_NVR);
		device.setChannelCount(2);
		DeviceManager.getInstance().updateDevice(device, true);
		return NvrRepository.getInstance().getNvr(device.getId());
	}

	/**
	 * Asks for one whole day of recordings and blocks until the first callback, so each start must
	 * produce exactly one report.
	 */
	private void start(Nvr nvr, PlainPlaybackRequest request) {
		Calendar from = Calendar.getInstance();
		from.set(2024, 0, 5, 0, 0, 0);
		Calendar to = Calendar.getInstance();
		to.set(2024, 0, 5, 23, 59, 59);
		PlayerManager.getInstance().startPlayback(surface, nvr, request, from, to, true);
		await(1);
	}

	/**
	 * Spins for up to 15 seconds, idling the main looper so posted callbacks run, and stops as
	 * soon as count is reached; the exact assert then also fails if extra callbacks arrived.
	 */
	private void await(int count) {
		long end = System.currentTimeMillis() + 15000;
		while (calls.size() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		assertEquals(count, calls.size());
	}

	@Test
	public void startsWithRecordFilesAndStopsWithReset() {
		Nvr nvr = storeNvr("pw");
		PlainPlaybackRequest request = nvr.getPlaybackRequest(1);
		start(nvr, request);

		assertEquals("start:true", calls.get(0));
		assertSame(surface, lastEvent.getSurfaceView());
		assertSame(request, lastEvent.getRequest());
		// Starting playback makes this NVR the session's current device.
		assertEquals(nvr.getId(), SessionManager.getInstance().getCurrentDeviceId());
		// 08:00-20:00 is found cut at whole hours.
		assertEquals(12, request.getRecordFiles().size());
		// The first file starts at hour 8 and the last stops at hour 20, so no file reaches
		// outside the recorded span and 20 - 8 gives the 12 files.
		assertEquals(8, request.getRecordFiles().getFirst().getStartTime().get(Calendar.HOUR_OF_DAY));
		assertEquals(20, request.getRecordFiles().getLast().getStopTime().get(Calendar.HOUR_OF_DAY));

		PlayerManager.getInstance().stopPlayback(surface, true);
		await(2);
		assertEquals("stop", calls.get(1));
		// Stopping with true asks for a time reset, and the stop event carries that request back.
		assertTrue(lastEvent.shouldResetTime());
		// With the player stopped, the surface has no quality to configure, so the call reports
		// false.
		assertFalse(PlayerManager.getInstance().setQualityConfig(surface, null));
	}

	@Test
	public void reportsStartFailures() {
		// A password other than the file's fails the login; lastError carries that failure's code,
		// and the event does not ask for a time reset.
		Nvr nvr = storeNvr("wrong");
		start(nvr, nvr.getPlaybackRequest(1));
		assertEquals("start:false", calls.get(0));
		assertEquals(1, lastError);
		assertFalse(lastEvent.shouldResetTime());

		// Clearing the log lets the await(1) inside start count only the second attempt.
		calls.clear();
		nvr = storeNvr("pw");
		// Channel 2 logs in but finds no record files, so the start fails with
		// ERROR_NO_RECORD_FILE, asks for a time reset and leaves the request's file list empty.
		PlainPlaybackRequest request = nvr.getPlaybackRequest(2);
		start(nvr, request);
		assertEquals("start:false", calls.get(0));
		assertEquals(PlayerManager.ERROR_NO_RECORD_FILE, lastError);
		assertTrue(lastEvent.shouldResetTime());
		assertTrue(request.getRecordFiles().isEmpty());
	}
}
