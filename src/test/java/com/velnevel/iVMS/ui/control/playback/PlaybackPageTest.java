/*
 * Robolectric tests of the playback page: adding channels through the channel list activity,
 * starting, failing and refreshing playback, the time bar, window modes, the delete bar and the
 * quality, sound and play toolbar items. The devices that the player talks to are described in a
 * temporary properties file named by the netsdk.devices property, and tests rewrite it mid-test to
 * make a device vanish or lose its recordings. DeviceManager holds the matching devices the
 * channel list offers. Playback starts and stops on background threads, so the tests poll with
 * waitFor, which sleeps and drains the main looper between checks. PlaybackMemory is cleared
 * before each test, and a PlayerManager listener counts finished starts in the starts field.
 */
package com.velnevel.iVMS.ui.control.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.business.config.playback.PlaybackSettings;
import com.velnevel.iVMS.business.listener.PlayerListeners;
import com.velnevel.iVMS.business.playback.event.PlayerEvent;
import com.velnevel.iVMS.business.playback.manager.PlayerManager;
import com.velnevel.iVMS.data.device.DeviceManager;
import com.velnevel.iVMS.data.memory.PlaybackMemory;
import com.velnevel.iVMS.entity.DeviceInfo;
import com.velnevel.iVMS.entity.request.QualityPlaybackRequest;
import com.velnevel.iVMS.ui.component.PlayItemContainer;
import com.velnevel.iVMS.ui.component.Toolbar;
import com.velnevel.iVMS.ui.component.WindowGroup;
import com.velnevel.iVMS.ui.control.common.TimeRanges;
import com.velnevel.iVMS.ui.control.liveview.LiveWindow;
import com.velnevel.iVMS.ui.control.main.BaseFragment;
import com.velnevel.iVMS.ui.control.main.MainActivity;
import com.velnevel.iVMS.ui.control.playback.quality.model.QualityConfig;
import com.velnevel.iVMS.util.format.DateFormats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlaybackPageTest {
	/**
	 * Device entry for the one-channel camera, with recordings from 08:00 to 10:00; the tests copy
	 * and edit this text to change what the device offers.
	 */
	private static final String CAMERA = "device.1.ip=127.0.0.1\ndevice.1.port=8000\ndevice.1.user=admin\n"
			+ "device.1.password=pw\ndevice.1.channels=1\ndevice.1.record=08:00-10:00\n";
	/**
	 * Device entry for the three-channel recorder; the failAfter line for its channel 2 is what
	 * endOfRecordingAndDeviceExceptionShowInWindow relies on for error 5301.
	 */
	private static final String NVR = "device.2.ip=127.0.0.1\ndevice.2.port=8001\ndevice.2.user=admin\n"
			+ "device.2.password=pw\ndevice.2.channels=3\ndevice.2.record=08:00-20:00\ndevice.2.failAfter.2=10\n";
	private File devices;
	private MainActivity activity;
	private PlaybackFragment page;
	private WindowGroup group;
	private int starts;

	@Before
	public void openPlaybackPage() throws Exception {
		devices = File.createTempFile("devices", ".properties");
		// The extra record.3=none line leaves channel 3 without recordings;
		// refreshPlaysFailedChannelAgainFromStoredRange drops it by rewriting the file.
		writeDevices(CAMERA + NVR + "device.2.record.3=none\n");
		System.setProperty("netsdk.devices", devices.getPath());
		// The devices are matched to file entries by port: Cam to 8000 and Nvr to 8001, while Off
		// at 8009 has no entry, so its login fails with error 7.
		store("Cam", 0, 8000, 1);
		store("Off", 0, 8009, 1);
		store("Nvr", 1, 8001, 3);
		PlaybackMemory.getInstance().clear();
		// A static flag survives between tests, so it is reset before each one.
		PlaybackChannelListActivity.channelsChanged = false;
		// Counts every finished start, failed or not, so a test can wait for exactly one more
		// restart.
		PlayerManager.getInstance().addListener(new PlayerListeners.PlayerListener() {
			public void onStartFinished(boolean success, int error, PlayerEvent event) {
				starts++;
			}
			public void onStopFinished(PlayerEvent event) {}
			public void onPlaybackPaused(PlayerEvent event) {}
			public void onPlaybackFinished(PlayerEvent event) {}
			public void onPlaybackException(PlayerEvent event) {}
		});
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		pickMenuRow(BaseFragment.MENU_PLAYBACK);
		// Every page except live view is shown under the shared tag other_fragment.
		page = (PlaybackFragment) activity.getSupportFragmentManager().findFragmentByTag("other_fragment");
		group = (WindowGroup) activity.findViewById(R.id.playback_window_group);
	}

	private void writeDevices(String text) throws Exception {
		FileWriter writer = new FileWriter(devices);
		writer.write(text);
		writer.close();
	}

	private static void store(String name, int type, int port, int channels) {
		DeviceInfo device = new DeviceInfo();
		device.setName(name);
		device.setType(type);
		device.setIp("127.0.0.1");
		device.setPort(port);
		device.setUserName("admin");
		device.setPassword("pw");
		device.setChannelCount(channels);
		DeviceManager.getInstance().updateDevice(device, false);
	}

	private void pickMenuRow(int row) {
		activity.findViewById(R.id.sliding_left_button).performClick();
		idle();
		ListView menu = (ListView) activity.findViewById(R.id.menu_control_list);
		menu.performItemClick(menu.getChildAt(row), row, row);
		idle();
	}

	private static void idle() {
		// Runs the tasks due in the next 100 ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Allows up to 750 polls 20 ms apart; idle() with no argument runs only the tasks already due
	 * and does not move the looper clock.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 750 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	private LiveWindow window(int index) {
		return page.getWindowGroupControl().getWindows().get(index);
	}

	private PlayItemContainer container(int index) {
		return window(index).getContainer();
	}

	private String info(int index) {
		return container(index).getWindowInfoText().getText().toString();
	}

	private void waitForState(final int index, final LiveWindow.State state) throws Exception {
		waitFor(() -> window(index).getState() == state);
	}

	/** Taps the window's add icon and picks the channel list row that starts with label. */
	private void addChannel(int index, String label) {
		container(index).getAddChannelImageView().performClick();
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The support library packs the fragment's index into the upper 16 bits of a request code
		// started from a fragment, so only the low 16 bits are compared.
		assertEquals(111, request.requestCode & 0xffff);
		assertEquals(index, request.intent.getIntExtra("selected_single_window_index", -1));
		// The list activity is built with the page's own intent, so it sees the window index
		// extra.
		Activity list = Robolectric.buildActivity(PlaybackChannelListActivity.class, request.intent).setup().get();
		// The row list is taken as the first child of the content view.
		ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		int row = 0;
		// Nothing bounds this loop, so the label must match a row.
		while (!rows.getAdapter().getItem(row).toString().startsWith(label))
			row++;
		rows.performItemClick(null, row, row);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// Robolectric does not route the result back, so it is delivered by hand, with no data
		// intent.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
	}

	/** A pick restarts every window of the page, so this waits until none is still starting. */
	private void play(int index, String label) throws Exception {
		addChannel(index, label);
		waitFor(() -> page.getWindowGroupControl().getWindows().stream()
				.noneMatch(w -> w.getState() == LiveWindow.State.REQUEST_PLAYING));
		assertEquals(LiveWindow.State.PLAYING, window(index).getState());
	}

	/** Waits for the stop to give the window its idle look back. */
	private void waitForIdleLook(final int index) throws Exception {
		waitFor(() -> container(index).getAddChannelImageView().getVisibility() == View.VISIBLE);
	}

	/**
	 * The coordinates are relative to the window group, since the events go straight to its
	 * dispatchTouchEvent.
	 */
	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		group.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * The two taps are 50 ms apart in looper time, which stays inside the default double-tap
	 * timeout of 300 ms.
	 */
	private void doubleTap(int index) {
		float x = container(index).getLeft() + 10, y = container(index).getTop() + 10;
		for (int i = 0; i < 2; i++) {
			tap(x, y);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		idle();
	}

	private void dragToDeleteBar(int index) {
		float x = container(index).getLeft() + 10;
		touch(MotionEvent.ACTION_DOWN, x, container(index).getTop() + 10);
		// Holding past the long-press timeout is what starts a drag; the move then goes to y =
		// -20, above the group, where the delete bar is checked to be shown during the drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		touch(MotionEvent.ACTION_MOVE, x, -20);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.playback_delete_bar).getVisibility());
		touch(MotionEvent.ACTION_UP, x, -20);
	}

	private void tapItem(Toolbar.Item item) {
		page.getToolbarControl().getToolbar().getItemView(item).performClick();
		idle();
	}

	@Test
	public void addChannelPlaysRecordingsOrShowsFailure() throws Exception {
		addChannel(0, "Cam");
		// Right after the pick, the window is still requesting, with a spinner and the starting
		// text.
		assertEquals(LiveWindow.State.REQUEST_PLAYING, window(0).getState());
		assertEquals(View.VISIBLE, container(0).getProgressBar().getVisibility());
		assertTrue(info(0).endsWith("Starting playback…"));
		waitForState(0, LiveWindow.State.PLAYING);
		assertEquals(View.GONE, container(0).getProgressBar().getVisibility());
		assertEquals("Cam - Channel 1", info(0));
		assertEquals(2, page.getTimeBar().recordFiles.size());

		// Off has no device entry, so its login fails and the window offers refresh with error 7.
		addChannel(1, "Off");
		waitForState(1, LiveWindow.State.PLAY_FAIL);
		assertEquals(View.VISIBLE, container(1).getRefreshImageView().getVisibility());
		assertEquals("Off - Channel 1\nOperation failed (error 7).", info(1));
	}

	@Test
	public void refreshPlaysFailedChannelAgainFromStoredRange() throws Exception {
		// Channel 3 has no recordings, so the search fails with 5302 and the window keeps a
		// playback time of 0, while its channel stays stored for refresh.
		addChannel(0, "Nvr - Channel 3");
		waitForState(0, LiveWindow.State.PLAY_FAIL);
		assertTrue(info(0).contains("5302"));
		assertEquals(0, window(0).getRequest().getPlaybackTime());
		assertTrue(PlaybackMemory.getInstance().hasChannel(0));

		// Rewriting the file without the record.3 line gives channel 3 its 08:00-20:00 recordings,
		// so the refresh now plays.
		writeDevices(CAMERA + NVR);
		container(0).getRefreshImageView().performClick();
		assertEquals(LiveWindow.State.REQUEST_PLAYING, window(0).getState());
		waitForState(0, LiveWindow.State.PLAYING);
		assertEquals(12, page.getTimeBar().recordFiles.size());

		// The stored channel's device is gone: refresh starts nothing
		addChannel(1, "Off");
		waitForState(1, LiveWindow.State.PLAY_FAIL);
		// Camera id 999 matches no device, so refresh finds nothing to start and the window stays
		// failed.
		PlaybackMemory.getInstance().getChannel(window(1)).setCameraId(999);
		container(1).getRefreshImageView().performClick();
		assertEquals(LiveWindow.State.PLAY_FAIL, window(1).getState());
	}

	@Test
	public void dragToDeleteBarStopsAndForgetsWindow() throws Exception {
		play(0, "Cam");
		dragToDeleteBar(0);
		// Dropping on the bar hides it, sets the window to idle at once and forgets the channel;
		// the idle look returns only after the stop completes in the background.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.playback_delete_bar).getVisibility());
		assertEquals(LiveWindow.State.IDLE, window(0).getState());
		assertFalse(PlaybackMemory.getInstance().hasChannel(0));
		waitForIdleLook(0);
		assertEquals("", info(0));
		assertEquals(View.GONE, container(0).getProgressBar().getVisibility());
		assertTrue(page.getTimeBar().recordFiles.isEmpty());
	}

	@Test
	public void windowModeChangeStopsWindowsOffPageAndStartsThemBack() throws Exception {
		play(0, "Cam");
		play(1, "Nvr - Channel 1");
		// A double tap switches to mode 1, one window per page: window 1 leaves the page and is
		// stopped but keeps its stored channel, and a second double tap returns to mode 2 and
		// starts it again.
		doubleTap(0);
		assertEquals(1, group.getWindowMode());
		assertEquals(View.GONE, container(1).getVisibility());
		assertEquals(LiveWindow.State.PLAYING, window(0).getState());
		assertEquals(LiveWindow.State.IDLE, window(1).getState());
		assertTrue(PlaybackMemory.getInstance().hasChannel(1));
		waitForIdleLook(1);

		doubleTap(0);
		assertEquals(2, group.getWindowMode());
		assertEquals(View.VISIBLE, container(1).getVisibility());
		waitForState(1, LiveWindow.State.PLAYING);
	}

	@Test
	public void pagingFollowsSelectedWindowInSingleMode() throws Exception {
		play(0, "Cam");
		play(3, "Nvr - Channel 1");
		// In single mode the page shows window 3, so window 0 is stopped but keeps its channel.
		doubleTap(3);
		assertEquals(View.GONE, container(0).getVisibility());
		assertEquals(LiveWindow.State.IDLE, window(0).getState());
		assertEquals(LiveWindow.State.PLAYING, window(3).getState());

		// A channel picked for the shown page starts; the kept one off the page does not.
		dragToDeleteBar(3);
		waitForIdleLook(3);
		// Re-adding window 3's channel starts only the shown window; window 0 stays idle with its
		// channel still stored.
		play(3, "Nvr - Channel 1");
		assertEquals(LiveWindow.State.IDLE, window(0).getState());
		assertTrue(PlaybackMemory.getInstance().hasChannel(0));
	}

	@Test
	public void selectingWindowShowsItsRecordsOrClearsTimeBar() throws Exception {
		play(0, "Cam");
		waitFor(() -> window(0).getRequest().getPlaybackTime() > 0);
		// A tap at the top of window 1's container selects that empty window, which clears the
		// time bar's records and text.
		tap(container(1).getLeft() + 10, 10);
		assertTrue(container(1).isSelected());
		assertTrue(page.getTimeBar().recordFiles.isEmpty());
		assertEquals("", page.getTimeBar().getText().toString());

		tap(10, 10);
		assertEquals(2, page.getTimeBar().recordFiles.size());
		// The play starts at the first recording, 08:00, not at the start of the day.
		assertTrue(page.getTimeBar().getText().toString().contains(" 08:00:"));
		// The time bar shows the selected window's playback time in DateFormats.TIME form.
		assertEquals(DateFormats.TIME.format(window(0).getRequest().getPlaybackTime()),
				page.getTimeBar().getText().toString());
	}

	@Test
	public void qualityAppliesSavedConfigOrClearsIt() throws Exception {
		play(0, "Cam");
		QualityPlaybackRequest request = (QualityPlaybackRequest) window(0).getRequest();
		// A saved config is stored both on the request and in PlaybackSettings, which the popup's
		// config button applies.
		QualityConfig config = new QualityConfig(1, 15, 512);
		request.setQualityConfig(config);
		PlaybackSettings.getInstance().saveQualityConfig(request, config);
		tapItem(Toolbar.Item.QUALITY);
		View popup = page.getPopupControl().getView();
		assertEquals(View.VISIBLE, popup.getVisibility());
		final int before = starts;
		// Applying the config restarts playback once, seen as one more finished start, and closes
		// the popup.
		popup.findViewById(R.id.popup_quality_config).performClick();
		waitFor(() -> starts == before + 1);
		assertEquals(View.GONE, popup.getVisibility());

		// The default button clears the config on the request and in settings, so the reopened
		// popup has its config button disabled.
		popup.findViewById(R.id.popup_quality_default).performClick();
		assertNull(request.getQualityConfig());
		assertNull(PlaybackSettings.getInstance().getQualityConfig(request));
		tapItem(Toolbar.Item.QUALITY);
		assertFalse(popup.findViewById(R.id.popup_quality_config).isEnabled());
	}

	@Test
	public void soundFollowsToolbarAndStopAllAndLeavingStopEveryWindow() throws Exception {
		play(0, "Cam");
		tapItem(Toolbar.Item.SOUND);
		// The player's soundPort is 0 or more while sound is on and -1 once it is off.
		waitFor(() -> soundPort() >= 0);
		tapItem(Toolbar.Item.SOUND);
		waitFor(() -> soundPort() == -1);

		// The play item stops every window but keeps the stored channels, and a second tap starts
		// them again.
		tapItem(Toolbar.Item.PLAY);
		assertEquals(LiveWindow.State.IDLE, window(0).getState());
		assertTrue(PlaybackMemory.getInstance().hasChannel(0));
		waitForIdleLook(0);
		tapItem(Toolbar.Item.PLAY);
		waitForState(0, LiveWindow.State.PLAYING);

		// Leaving the page for another menu row stops its windows and empties PlaybackMemory.
		pickMenuRow(BaseFragment.MENU_DEVICES);
		assertEquals(LiveWindow.State.IDLE, window(0).getState());
		assertTrue(PlaybackMemory.getInstance().getChannels().isEmpty());
	}

	/**
	 * Reads the player's private soundPort field by reflection, so renaming the field breaks this
	 * helper.
	 */
	private static int soundPort() throws Exception {
		java.lang.reflect.Field field = org.MediaPlayer.PlayM4.Player.class.getDeclaredField("soundPort");
		field.setAccessible(true);
		return field.getInt(org.MediaPlayer.PlayM4.Player.getInstance());
	}

	@Test
	public void endOfRecordingAndDeviceExceptionShowInWindow() throws Exception {
		play(0, "Cam");
		// Played again from 09:59:58, the recording's last two seconds play and it ends at 10:00.
		tapItem(Toolbar.Item.PLAY);
		waitForIdleLook(0);
		// Takes the first Calendar of the default range and sets it to 09:59:58 on that day, two
		// seconds before Cam's recording ends at 10:00.
		Calendar nearEnd = TimeRanges.getDefaultRange()[0];
		nearEnd.set(Calendar.HOUR_OF_DAY, 9);
		nearEnd.set(Calendar.MINUTE, 59);
		nearEnd.set(Calendar.SECOND, 58);
		// A restart begins at the stored channel's playback time, so this is where the next play
		// starts.
		PlaybackMemory.getInstance().getChannel(window(0)).setPlaybackTime(nearEnd.getTimeInMillis());
		tapItem(Toolbar.Item.PLAY);
		waitFor(() -> info(0).endsWith("Playback finished"));
		waitFor(() -> DateFormats.TIME.format(window(0).getRequest().getPlaybackTime()).endsWith(" 10:00:00"));

		// Nvr channel 2's entry makes the device raise an exception during play, which the window
		// shows as 5301 with refresh offered.
		addChannel(1, "Nvr - Channel 2");
		waitForState(1, LiveWindow.State.PLAY_FAIL);
		assertEquals(View.VISIBLE, container(1).getRefreshImageView().getVisibility());
		assertTrue(info(1).contains("5301"));
	}

	@Test
	public void startFailureKeepsTimeUnlessItResets() throws Exception {
		play(0, "Cam");
		waitFor(() -> window(0).getRequest().getPlaybackTime() > 0);
		tapItem(Toolbar.Item.PLAY);
		// Stopping keeps the channel's last position in PlaybackMemory.
		long time = PlaybackMemory.getInstance().getChannel(window(0)).getPlaybackTime();
		assertTrue(time > 0);
		waitForIdleLook(0);

		// The device went away: the login fails and the position stays.
		writeDevices(NVR);
		tapItem(Toolbar.Item.PLAY);
		waitForState(0, LiveWindow.State.PLAY_FAIL);
		assertTrue(info(0).endsWith("(error 7)."));
		assertEquals(time, window(0).getRequest().getPlaybackTime());

		// Back without recordings: the search fails and the position is dropped.
		writeDevices(CAMERA.replace("08:00-10:00", "none"));
		container(0).getRefreshImageView().performClick();
		waitFor(() -> info(0).contains("5302"));
		assertEquals(0, window(0).getRequest().getPlaybackTime());
		assertEquals(0, PlaybackMemory.getInstance().getChannel(window(0)).getPlaybackTime());
	}
}
