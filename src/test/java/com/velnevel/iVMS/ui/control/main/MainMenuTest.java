/*
 * Robolectric tests that drive MainActivity's sliding side menu and check what it shows. They
 * cover the start page, opening and closing the pane, switching pages from the menu rows, unread
 * alarm badges, the cloud login icon, listener counts, the back key, the live view windows and the
 * toast about a second copy of the app. Every step runs on Robolectric's paused main looper, so
 * each action is followed by idle() before anything is asserted. pick() opens the pane before it
 * taps a row, because the list takes clicks only while the pane is open. AlarmMessageManager,
 * EzvizManager, PlaybackMemory and BaseFragment.currentTab are singletons or static, so their
 * state outlives a test; start() and stop() reset the parts that later tests depend on.
 */
package com.velnevel.iVMS.ui.control.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hikvision.shipin7sdk.bean.req.LoginInfo;
import com.velnevel.iVMS.R;
import com.velnevel.iVMS.business.event.login.LoginState;
import com.velnevel.iVMS.business.ezviz.EzvizManager;
import com.velnevel.iVMS.core.alarm.AlarmMessageManager;
import com.velnevel.iVMS.data.memory.PlaybackMemory;
import com.velnevel.iVMS.entity.PlaybackMemoryChannel;
import com.velnevel.iVMS.ui.component.SlidingPaneLayout;
import com.velnevel.iVMS.ui.control.alarm.AlarmFragment;
import com.velnevel.iVMS.ui.control.config.LocalConfigFragment;
import com.velnevel.iVMS.ui.control.devices.LocalDeviceListFragment;
import com.velnevel.iVMS.ui.control.ezviz.EZVIZFragment;
import com.velnevel.iVMS.ui.control.images.PictureVideoFragment;
import com.velnevel.iVMS.ui.control.liveview.LiveViewFragment;
import com.velnevel.iVMS.ui.control.playback.PlaybackFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Holds the current activity's lifecycle and is replaced on every launch(), so a test that
     * relaunches must first destroy the old activity through it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Writes a temporary accounts file with one account and points the shipin7.accounts
        // property at it; the login calls in these tests use that account's name and password.
        File accounts = File.createTempFile("accounts", ".properties");
        FileWriter writer = new FileWriter(accounts);
        writer.write("alice=secret1,13800000001,alice@example.com\n");
        writer.close();
        System.setProperty("shipin7.accounts", accounts.getPath());
        // The unread count lives in a singleton and would carry over from an earlier test, and the
        // badge test expects its badge to be hidden at launch.
        AlarmMessageManager.getInstance().clearUnread();
        launch();
    }

    @After
    public void stop() {
        // Runs the rest of the lifecycle so the activity can drop what it registered before the
        // next test builds a new one.
        controller.pause().stop().destroy();
        // Tests that log in leave the shared EzvizManager logged in, which would change the cloud
        // icon at the next launch.
        if (EzvizManager.getInstance().getLoginState() != LoginState.EZVIZ_LOGOUT) {
            EzvizManager.getInstance().logout();
        }
    }

    private void launch() {
        // setup() takes the activity through create, start, resume and visible; idle() then runs
        // the work those callbacks posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Moves the paused main looper's clock forward one second and runs every task due in that
        // time, so posted and short-delayed UI work is done before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The cast to T is unchecked, so a wrong type fails with ClassCastException at the caller's
     * assignment, not here.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void tapMenuButton() {
        view(R.id.sliding_left_button).performClick();
        idle();
    }

    /**
     * getChildAt returns a laid-out child, not an adapter item, so a position matches an adapter
     * position only while the list is unscrolled and shows every row.
     */
    private View row(int position) {
        ListView list = view(R.id.menu_control_list);
        return list.getChildAt(position);
    }

    /**
     * Opens the pane first and checks that the list is enabled, because assertClosed shows the
     * list is disabled while the pane is closed; the position is passed as both position and id.
     */
    private void pick(int position) {
        tapMenuButton();
        ListView list = view(R.id.menu_control_list);
        assertTrue(list.isEnabled());
        list.performItemClick(row(position), position, position);
        idle();
    }

    /**
     * Robolectric's shadow drawable reports the resource the drawable was loaded from, which lets
     * tests compare icons by resource id.
     */
    private static int imageRes(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private int cloudIcon() {
        return imageRes(row(BaseFragment.MENU_EZVIZ).findViewById(R.id.menu_item_icon));
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * A closed menu must show all five signs at once: pane not open, mask gone, list disabled,
     * content back at left 0, and the plain menu button image.
     */
    private void assertClosed() {
        assertFalse(((SlidingPaneLayout) view(R.id.sliding_pane_layout)).isOpen());
        assertEquals(View.GONE, view(R.id.mask_layout).getVisibility());
        assertFalse(view(R.id.menu_control_list).isEnabled());
        assertEquals(0, view(R.id.wrap_layout).getLeft());
        assertEquals(R.drawable.menu_selector, imageRes(view(R.id.sliding_left_button)));
    }

    /**
     * Polls up to 250 times with a 20 ms sleep and an idle() between checks, for results that come
     * from other threads; the last check fails the test once the limit is reached.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void startShowsLiveViewWithMenuClosedAndCloudIconByLoginState() {
        Fragment live = fragment("liveview_fragment");
        assertTrue(live instanceof LiveViewFragment && live.isVisible());
        assertSame(view(R.id.content_layout), live.getView().getParent());
        assertClosed();
        assertEquals(R.mipmap.menu_cloud_unlogin, cloudIcon());

        // The icon is read from the login state when the activity is created, so this logs in
        // directly through EzvizManager and then builds a new activity.
        controller.pause().stop().destroy();
        assertTrue(EzvizManager.getInstance().login(false, new LoginInfo(null, "alice", "secret1", "", "")));
        launch();
        assertEquals(R.mipmap.menu_cloud, cloudIcon());
    }

    @Test
    public void menuButtonAndMaskOpenAndClosePane() {
        tapMenuButton();
        assertTrue(((SlidingPaneLayout) view(R.id.sliding_pane_layout)).isOpen());
        assertEquals(View.VISIBLE, view(R.id.mask_layout).getVisibility());
        assertTrue(view(R.id.menu_control_list).isEnabled());
        // An open pane moves the content right by exactly the width of the menu list.
        assertEquals(view(R.id.menu_list_layout).getWidth(), view(R.id.wrap_layout).getLeft());
        assertEquals(R.mipmap.liveview_menu_btn_stay, imageRes(view(R.id.sliding_left_button)));
        tapMenuButton();
        assertClosed();

        tapMenuButton();
        long now = SystemClock.uptimeMillis();
        // A touch-down on the mask is enough to close the pane; no up event is sent.
        view(R.id.mask_layout).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        idle();
        assertClosed();
    }

    @Test
    public void pickingRowShowsItsPageHighlightsRowAndClosesPane() {
        // Indexed by menu position, so the order must match the rows of the menu list.
        Class<?>[] pages = {LiveViewFragment.class, PlaybackFragment.class, LocalDeviceListFragment.class,
                AlarmFragment.class, PictureVideoFragment.class, EZVIZFragment.class, LocalConfigFragment.class};
        int highlight = activity.getResources().getColor(R.color.list_background_pressed);
        // Visits every row except live view, then playback again, then live view, so leaving
        // playback is checked both toward another page and toward live view.
        for (int position : new int[] {1, 2, 3, 4, 5, 6, 1, 0}) {
            pick(position);
            // Live view keeps its own tag; every other page is shown under the shared tag
            // other_fragment.
            Fragment page = position == 0 ? fragment("liveview_fragment") : fragment("other_fragment");
            assertTrue(pages[position].isInstance(page) && page.isVisible());
            assertSame(view(R.id.content_layout), page.getView().getParent());
            for (int i = 0; i < pages.length; i++) {
                // Each row's background is a ColorDrawable, and only the picked row may carry the
                // pressed highlight color.
                ColorDrawable background = (ColorDrawable) row(i).getBackground();
                assertEquals(i == position, background.getColor() == highlight);
            }
            assertClosed();
            assertEquals(position == 1, BaseFragment.currentTab == BaseFragment.TAB_PLAYBACK);
            // The playback page's channels are its session: leaving the page stops it and drops them
            if (position == 1) {
                // Gives the playback page a channel to lose, so the next pick, which leaves the
                // page, can check that the channel list was emptied.
                PlaybackMemory.getInstance().saveChannel(new PlaybackMemoryChannel());
            } else {
                assertTrue(PlaybackMemory.getInstance().getChannels().isEmpty());
            }
        }
        // Back on live view, the shared page is removed, not just hidden.
        assertEquals(null, fragment("other_fragment"));
    }

    @Test
    public void unreadBadgesShowCountHideAtZeroAndFollowChanges() throws Exception {
        View titleBadge = view(R.id.show_unread_message_view);
        assertEquals(View.GONE, titleBadge.getVisibility());
        // The count is added from another thread and joined, then idle() runs, so the badges must
        // get the change through posted work.
        Thread pull = new Thread(new Runnable() {
            @Override
            public void run() {
                AlarmMessageManager.getInstance().addUnreadMessages(3);
            }
        });
        pull.start();
        pull.join();
        idle();
        View rowBadge = row(BaseFragment.MENU_ALARM).findViewById(R.id.menu_list_show_unread_message_view);
        for (View badge : new View[] {titleBadge, rowBadge}) {
            assertEquals(View.VISIBLE, badge.getVisibility());
            // The badge exposes its number as its content description.
            assertEquals("3", badge.getContentDescription());
        }
        // 3 + 120 = 123 unread, which the badge caps and shows as 99+.
        AlarmMessageManager.getInstance().addUnreadMessages(120);
        idle();
        assertEquals("99+", titleBadge.getContentDescription());
        // Opening the alarm page hides both badges.
        pick(BaseFragment.MENU_ALARM);
        assertEquals(View.GONE, titleBadge.getVisibility());
        assertEquals(View.GONE, row(BaseFragment.MENU_ALARM)
                .findViewById(R.id.menu_list_show_unread_message_view).getVisibility());
    }

    /**
     * Reads the private listeners field by reflection, so renaming it or changing its type breaks
     * this helper with an exception.
     */
    private static int listeners(Object manager) throws Exception {
        Field field = manager.getClass().getDeclaredField("listeners");
        field.setAccessible(true);
        return ((Collection<?>) field.get(manager)).size();
    }

    @Test
    public void redrawsAndRecreatedScreenKeepOneSetOfListeners() throws Exception {
        int unread = listeners(AlarmMessageManager.getInstance());
        int login = listeners(EzvizManager.getInstance());
        ListView list = view(R.id.menu_control_list);
        // Binding the alarm row three times, each time with its existing view, must not register a
        // new unread listener each time.
        for (int i = 0; i < 3; i++) {
            list.getAdapter().getView(BaseFragment.MENU_ALARM, row(BaseFragment.MENU_ALARM), list);
        }
        assertEquals(unread, listeners(AlarmMessageManager.getInstance()));
        // A destroyed activity must drop what it registered, so a fresh launch leaves both counts
        // as they were.
        controller.pause().stop().destroy();
        launch();
        assertEquals(unread, listeners(AlarmMessageManager.getInstance()));
        assertEquals(login, listeners(EzvizManager.getInstance()));
    }

    @Test
    public void cloudIconFollowsLoginAndLogoutOnCloudPage() throws Exception {
        pick(BaseFragment.MENU_EZVIZ);
        View page = fragment("other_fragment").getView();
        ((TextView) page.findViewById(R.id.ce_ezviz_login_account)).setText("alice");
        ((TextView) page.findViewById(R.id.ce_ezviz_login_pwd)).setText("secret1");
        // The page's login runs off the main thread, so waitFor polls until the menu icon follows.
        page.findViewById(R.id.btn_ezviz_login_login).performClick();
        waitFor(() -> cloudIcon() == R.mipmap.menu_cloud);
        page.findViewById(R.id.btn_ezviz_logout).performClick();
        waitFor(() -> cloudIcon() == R.mipmap.menu_cloud_unlogin);
    }

    @Test
    public void backReachesHostAndLeavesScreen() {
        // Back from the start page reaches the activity and finishes it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void liveViewPageActsOnItsWindowsAndFollowsScreenState() {
        LiveViewFragment live = (LiveViewFragment) fragment("liveview_fragment");
        ViewGroup grid = (ViewGroup) live.getView().findViewById(R.id.liveview_windows);
        // Takes the first window inside the grid's second child; the control bar reports that
        // window as number 3.
        ViewGroup window = (ViewGroup) ((ViewGroup) grid.getChildAt(1)).getChildAt(0);
        View surface = window.getChildAt(0);
        TextView controlBar = (TextView) live.getView().findViewById(R.id.liveview_control_bar);
        window.performClick();
        assertEquals(activity.getString(R.string.main_liveview_window, 3), controlBar.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.liveview_window_selected),
                ((ColorDrawable) window.getBackground()).getColor());

        // Leaving the page hides each window and removes its surface from layout; coming back
        // restores both and resets the control bar to its hint.
        pick(BaseFragment.MENU_DEVICES);
        assertFalse(live.isVisible());
        assertEquals(View.INVISIBLE, window.getVisibility());
        assertEquals(View.GONE, surface.getVisibility());
        pick(BaseFragment.MENU_LIVE_VIEW);
        assertEquals(View.VISIBLE, live.getView().getVisibility());
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertEquals(activity.getString(R.string.main_liveview_hint), controlBar.getText().toString());
        assertEquals(BaseFragment.MENU_LIVE_VIEW, BaseFragment.currentTab);

        // The screen-off and screen-on broadcasts reach the live view, which hides the surface
        // while the screen is off.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(View.GONE, surface.getVisibility());
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(View.VISIBLE, surface.getVisibility());
    }

    @Test
    public void secondCopyOfAppIsToldAtStart() {
        // Registers a launcher entry from another package that names the same activity class; the
        // check runs at start, so the activity is rebuilt and the toast names that label and
        // package.
        ResolveInfo copy = new ResolveInfo();
        copy.nonLocalizedLabel = "Video Client";
        copy.activityInfo = new ActivityInfo();
        copy.activityInfo.packageName = "com.example.copy";
        copy.activityInfo.name = MainActivity.class.getName();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), copy);
        controller.pause().stop().destroy();
        launch();
        assertEquals(activity.getString(R.string.main_double_sign_app, "Video Client", "com.example.copy"),
                ShadowToast.getTextOfLatestToast());
    }
}
