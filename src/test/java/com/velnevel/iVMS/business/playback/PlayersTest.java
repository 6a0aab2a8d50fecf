/*
 * Exercises FilePlayer, RealPlayer, EzvizLiveStream, PlaybackStream and PlaybackController against
 * a network SDK whose devices come from the file named by netsdk.devices. setUp writes one
 * four-channel device with a fault set for channel 2, logs in to get userId, and shortens the
 * event and polling intervals so periodic work runs quickly. Progress and play-time callbacks
 * collect into times, and finish callbacks count down finished; the builder helpers wire both.
 * Failures are checked through each player's getLastError code.
 */
package com.velnevel.iVMS.business.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30;
import com.velnevel.iVMS.app.config.AppPreferences;
import com.velnevel.iVMS.business.media.player.params.LiveParams;
import com.velnevel.iVMS.business.media.player.params.PlaybackParams;
import com.velnevel.iVMS.business.media.player.params.info.ChannelInfo;
import com.velnevel.iVMS.business.media.player.params.info.DeviceInfo;
import com.velnevel.iVMS.business.media.player.params.info.ServiceInfo;
import com.velnevel.iVMS.business.media.player.util.EventManager;
import com.velnevel.iVMS.business.video.core.info.PlaybackInfo;
import com.velnevel.iVMS.business.video.play.info.PlayerFileInfo;
import com.velnevel.iVMS.business.video.play.info.PlayerRealInfo;
import com.velnevel.iVMS.business.video.play.info.param.PlaybackChannelInfo;
import com.velnevel.iVMS.business.video.play.info.param.PlaybackServerInfo;
import com.velnevel.iVMS.ui.control.playback.quality.model.QualityConfig;

import org.MediaPlayer.PlayM4.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    private SurfaceHolder holder;
    private File devices;
    private int userId;
    /**
     * Callbacks add from player threads while the test thread reads, so the list must be safe for
     * concurrent use.
     */
    private final List<Long> times = new CopyOnWriteArrayList<Long>();
    /**
     * A single-use latch per test; a second end in one test needs its own latch.
     */
    private final CountDownLatch finished = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        devices = File.createTempFile("netsdk", ".properties");
        FileWriter writer = new FileWriter(devices);
        writer.write("device.1.ip=127.0.0.1\ndevice.1.port=8000\ndevice.1.user=admin\n"
                + "device.1.password=pw\ndevice.1.channels=4\ndevice.1.failAfter.2=10\n");
        writer.close();
        System.setProperty("netsdk.devices", devices.getPath());
        userId = HCNetSDK.getInstance().NET_DVR_Login_V30("127.0.0.1", 8000, "admin", "pw",
                new NET_DVR_DEVICEINFO_V30());
        holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
        // Shorter intervals for both EventManager classes and the poller make their periodic work
        // run more often.
        EventManager.intervalMs = 50;
        com.velnevel.iVMS.business.video.core.util.EventManager.intervalMs = 5;
        PollingScheduler.intervalMs = 20;
    }

    @After
    public void tearDown() {
        // Restores the display timeout that liveViewFailures lowers.
        BasePlayer.displayTimeoutMs = 3000;
        HCNetSDK.getInstance().NET_DVR_Logout_V30(userId);
        System.clearProperty("netsdk.devices");
        System.clearProperty("cas.stallAfter");
        devices.delete();
    }

    private interface Cond {
        boolean ok();
    }

    private static void waitFor(Cond cond) throws InterruptedException {
        // Polls every 10 ms for up to 15 s, then asserts, so a condition still false at the
        // deadline fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.ok() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(cond.ok());
    }

    /**
     * The same fixed day at 08:00 with milliseconds zeroed, so at(0) to at(1) is exactly 1000 ms.
     */
    private static Calendar at(int second) {
        Calendar c = Calendar.getInstance();
        c.set(2024, 0, 5, 8, 0, second);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Every address and key is set; tests vary videoType or clear the WAN address to choose a
     * transport.
     */
    private static DeviceInfo cloudDevice(int videoType) {
        DeviceInfo device = new DeviceInfo("SN01", videoType);
        device.setWan("10.0.0.2", 8000, 8001);
        device.setLan("10.0.0.5", 8000, 8001);
        device.setServer("10.0.0.3", 6500);
        device.setRtsp("10.0.0.4", 554);
        device.setKeys("perm", "key", "op");
        return device;
    }

    /**
     * The call must return false and leave exactly this code as the player's last error.
     */
    private static void assertFails(boolean result, int error, BasePlayer player) {
        assertFalse(result);
        assertEquals(error, player.getLastError());
    }

    @Test
    public void filePlaysPausesSeeksAndFinishes() throws Exception {
        File file = File.createTempFile("record", ".mp4");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[50 * 1024]);
        out.close();
        FilePlayer player = new FilePlayer(new PlayerFileInfo(holder, file.getPath()));
        player.setFinishCallBack(finished::countDown);

        assertTrue(player.start());
        assertTrue(player.pause());
        assertTrue(player.resume());
        assertEquals(2, player.getTotalTime());
        assertTrue(player.seekTo(1));
        assertEquals(1, player.getPlayedTime());
        assertTrue(finished.await(15, TimeUnit.SECONDS));
        player.stop();
        file.delete();
    }

    @Test
    public void fileErrorsAndWrongStates() {
        FilePlayer player = new FilePlayer(new PlayerFileInfo(holder, "/no/such/file.mp4"));
        // Pausing before any start fails with 5607, and the total time stays -1 while nothing is
        // open.
        assertFails(player.pause(), 5607, player);
        assertEquals(-1, player.getTotalTime());
        assertFails(player.start(), 6, player);
        // no port is held after the failure, so a second start fails the same way
        assertFails(player.start(), 6, player);
        player = new FilePlayer(new PlayerFileInfo(null, "x"));
        // A null holder gives 5606 rather than 6, although the path is unusable too.
        assertFails(player.start(), 5606, player);
    }

    @Test
    public void deviceLiveView() throws Exception {
        final RealPlayer player = new RealPlayer(new PlayerRealInfo(holder, new PlaybackServerInfo(userId),
                new PlaybackChannelInfo(1, 0, 0)));
        assertTrue(player.start());
        // Right after start, the timestamp is positive and the main stream frame is 1280 wide.
        assertTrue(player.getPlayTimestamp() > 0);
        assertEquals(1280, player.getFrameData().width);
        // index 1 switches the device session to the sub stream
        assertTrue(player.setStreamType(6, 1));
        // The switch takes effect later, so the test waits for a 640x360 frame.
        waitFor(() -> player.getFrameData().width == 640 && player.getFrameData().height == 360);
        assertTrue(player.setStreamParam(false, 0, 2));
        assertFails(player.setStreamType(6, -42), 17, player);
        assertFails(player.setStreamType(22, 0), 5606, player);
        player.stop();
        // After stop, stream calls fail with 5607.
        assertFails(player.setStreamParam(true, 0, 2), 5607, player);

        // channel type 3 opens the zero channel 1, whatever the channel number
        RealPlayer zero = new RealPlayer(new PlayerRealInfo(holder, new PlaybackServerInfo(userId),
                new PlaybackChannelInfo(9, 0, 3)));
        assertTrue(zero.start());
        assertEquals(704, zero.getFrameData().width);
        zero.stop();
    }

    @Test
    public void liveViewFailures() {
        RealPlayer player = new RealPlayer(new PlayerRealInfo(holder, new PlaybackServerInfo(userId),
                new PlaybackChannelInfo(9, 0, 0)));
        assertFails(player.start(), 4, player);

        // no decoder port free: the display never starts, one retry, then 200
        BasePlayer.displayTimeoutMs = 300;
        // The ports are held only for this start and freed at the end, so later tests can open
        // players.
        int[] ports = new int[16];
        for (int i = 0; i < ports.length; i++) {
            ports[i] = Player.getInstance().getPort();
        }
        player = new RealPlayer(new PlayerRealInfo(holder, new PlaybackServerInfo(userId),
                new PlaybackChannelInfo(1, 0, 0)));
        long begin = System.currentTimeMillis();
        assertFails(player.start(), 200, player);
        // With one retry, two display waits pass: at least 2 x 300 = 600 ms before the 200
        // failure.
        assertTrue(System.currentTimeMillis() - begin >= 2 * BasePlayer.displayTimeoutMs);
        for (int port : ports) {
            Player.getInstance().freePort(port);
        }
    }

    @Test
    public void cloudLiveViewWithPtzAndRestart() throws Exception {
        System.setProperty("cas.stallAfter", "5");
        // a LAN device (video type 1) streams and takes PTZ on its LAN address
        final EzvizLiveStream stream = new EzvizLiveStream(new LiveParams(holder, cloudDevice(1),
                new ChannelInfo(1, 0), new ServiceInfo("https://auth.test")));
        assertTrue(stream.start());
        assertTrue(stream.controlPtz(1, 4));
        assertTrue(stream.controlPtzWithStop(false, 21, 4));
        assertFails(stream.controlPtz(30, 4), 5606, stream);
        assertFails(stream.controlPtz(1, 9), 2, stream);
        // the CAS stream stalls after 5 packets; retry events restart it and frames go on
        waitFor(() -> stream.getPlayTimestamp() > 8 * 40);
        stream.stop();
        // Gives the stream's threads time to end before the timestamp is read as -1; PTZ then
        // fails with 5607.
        Thread.sleep(200);
        assertEquals(-1, stream.getPlayTimestamp());
        assertFails(stream.controlPtz(1, 4), 5607, stream);
    }

    @Test
    public void cloudLiveViewTransports() {
        // Type 2 needs a token: with it set, start succeeds; once it is cleared, the same type
        // fails with 99991. Video type 7 fails to start even with a token.
        AppPreferences.getInstance().setToken("token");
        // CAS fails without a WAN address, RTSP takes over; type 2 is RTSP only
        DeviceInfo noWan = cloudDevice(0);
        noWan.setWan(null, 0, 0);
        for (DeviceInfo device : new DeviceInfo[] {noWan, cloudDevice(2)}) {
            EzvizLiveStream stream = new EzvizLiveStream(new LiveParams(holder, device,
                    new ChannelInfo(1, 0), new ServiceInfo("https://auth.test")));
            assertTrue(stream.start());
            stream.stop();
        }
        EzvizLiveStream stream = new EzvizLiveStream(new LiveParams(holder, cloudDevice(7),
                new ChannelInfo(1, 0), new ServiceInfo("https://auth.test")));
        assertFalse(stream.start());
        AppPreferences.getInstance().setToken(null);
        stream = new EzvizLiveStream(new LiveParams(holder, cloudDevice(2),
                new ChannelInfo(1, 0), new ServiceInfo("https://auth.test")));
        assertFails(stream.start(), 99991, stream);
    }

    private PlaybackStream devicePlayback(int channel) {
        // A one-second range, at(0) to at(1), on the given channel, with finish and progress wired
        // to the shared latch and list.
        PlaybackStream stream = new PlaybackStream(new PlaybackParams(holder,
                new PlaybackServerInfo(userId), new PlaybackChannelInfo(channel, 0, 0), at(0), at(1)));
        stream.setFinishCallBack(finished::countDown);
        stream.setProgressListener(times::add);
        return stream;
    }

    @Test
    public void devicePlaybackByTime() throws Exception {
        PlaybackStream stream = devicePlayback(1);
        // The quality is set before start; a second pause in a row fails with 5607.
        assertTrue(stream.setQuality(new QualityConfig(19, 25, 2048)));
        assertTrue(stream.start());
        assertTrue(stream.pause());
        assertFails(stream.pause(), 5607, stream);
        assertTrue(stream.resume());
        assertTrue(finished.await(15, TimeUnit.SECONDS));
        // the asked second was streamed: the play time ends at the stop (a frame may fall in a pause)
        waitFor(() -> Math.abs(times.get(times.size() - 1) - at(1).getTimeInMillis()) <= 40);
        // decoder-only play after the end: pause and resume still work
        assertTrue(stream.pause());
        assertTrue(stream.resume());
        stream.stop();
    }

    @Test
    public void devicePlaybackFailures() throws Exception {
        PlaybackStream stream = devicePlayback(1);
        // A frame rate of -1 makes start fail with 17, and a config flag of true with a null
        // config also fails start.
        stream.setQuality(new QualityConfig(19, -1, 0));
        assertFails(stream.start(), 17, stream);
        PlaybackParams params = new PlaybackParams(holder, new PlaybackServerInfo(userId),
                new PlaybackChannelInfo(1, 0, 0), at(0), at(1));
        params.setQualityConfig(true, null);
        assertFalse(new PlaybackStream(params).start());

        // channel 2 raises exception 0x8010 after 10 packets: the error listener runs and the play stops
        final PlaybackStream failing = devicePlayback(2);
        final CountDownLatch error = new CountDownLatch(1);
        failing.setErrorListener(error::countDown);
        assertTrue(failing.start());
        assertTrue(error.await(15, TimeUnit.SECONDS));
        // After the error the play stops on its own, so pause eventually fails with 5607; the test
        // polls for it.
        waitFor(() -> !failing.pause() && failing.getLastError() == 5607);
    }

    private PlaybackController cloudPlayback(int videoType, Calendar end) {
        // Plays from at(0) up to end on a cloud device of the given video type, wired to the
        // shared latch and list.
        PlaybackController controller = new PlaybackController(new PlaybackInfo(holder,
                cloudDevice(videoType), new ChannelInfo(1, 0), new ServiceInfo("https://auth.test"),
                at(0), end));
        controller.setFinishCallBack(finished::countDown);
        controller.setPlayTimeCallback(times::add);
        return controller;
    }

    /** The timer flushes the end once the play time is within a second of the stop. */
    private void assertEndsAtStop(long stop) {
        // The last reported time must lie in [stop - 1000, stop]: for a stop at at(4), from at(0)
        // + 3000 ms to at(0) + 4000 ms.
        long last = times.get(times.size() - 1);
        assertTrue(last >= stop - 1000 && last <= stop);
    }

    @Test
    public void cloudPlaybackByTime() throws Exception {
        PlaybackController controller = cloudPlayback(0, at(4));
        assertTrue(controller.start());
        assertTrue(controller.pause());
        assertTrue(controller.resume());
        assertTrue(finished.await(15, TimeUnit.SECONDS));
        assertEndsAtStop(at(4).getTimeInMillis());
        controller.stop();

        // finished has already reached zero, and a latch cannot be reset, so the RTSP run counts
        // down its own latch.
        AppPreferences.getInstance().setToken("token");
        times.clear();
        final CountDownLatch rtspEnd = new CountDownLatch(1);
        controller = cloudPlayback(2, at(4));
        controller.setFinishCallBack(rtspEnd::countDown);
        assertTrue(controller.start());
        assertTrue(rtspEnd.await(15, TimeUnit.SECONDS));
        assertEndsAtStop(at(4).getTimeInMillis());
        controller.stop();
    }

    @Test
    public void cloudPlaybackStallAndNearEnd() throws Exception {
        System.setProperty("cas.stallAfter", "5");
        // With the end far off at at(59), the stall fires the play callback while finished stays
        // at 1. After stop, resume fails with 5607.
        PlaybackController controller = cloudPlayback(0, at(59));
        final CountDownLatch stalled = new CountDownLatch(1);
        controller.setPlayCallback(stalled::countDown);
        assertTrue(controller.start());
        assertTrue(stalled.await(15, TimeUnit.SECONDS));
        assertEquals(1, finished.getCount());
        controller.stop();
        assertFails(controller.resume(), 5607, controller);
        // started again, its timer reports the play time once more
        System.clearProperty("cas.stallAfter");
        times.clear();
        // The same controller can start again after stop, and its timer reports more than one
        // time.
        assertTrue(controller.start());
        waitFor(() -> times.size() > 1);
        controller.stop();

        // a stalled stream whose end time is reached is flushed by the timer
        controller = cloudPlayback(0, at(1));
        assertTrue(controller.start());
        assertTrue(finished.await(15, TimeUnit.SECONDS));
        controller.stop();
    }
}
