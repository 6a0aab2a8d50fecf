/*
 * Exercises the cloud account page as a user would. The test builds MainActivity, clicks menu row
 * 5 to open the page, types into its fields and clicks its buttons. It then waits for AsyncTask
 * work and the main looper before asserting on toasts, visibility, saved settings and the screens
 * started for result. Before each test the accounts file is written, its path is set in
 * shipin7.accounts and any cloud session is logged out, so every test starts signed out. Views are
 * found through v, which reads the registration screen while screen is set and the menu page
 * otherwise.
 */
package com.velnevel.iVMS.ui.control.ezviz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hikvision.shipin7sdk.Shipin7NetSDK;
import com.velnevel.iVMS.R;
import com.velnevel.iVMS.app.config.AppPreferences;
import com.velnevel.iVMS.app.data.AppData;
import com.velnevel.iVMS.app.settings.AppSettings;
import com.velnevel.iVMS.business.ezviz.EzvizManager;
import com.velnevel.iVMS.common.state.GlobalState;
import com.velnevel.iVMS.ui.control.ezviz.register.EZVIZInputCode;
import com.velnevel.iVMS.ui.control.ezviz.register.EZVIZInputPhone;
import com.velnevel.iVMS.ui.control.main.MainActivity;
import com.velnevel.iVMS.ui.control.main.MainMenuController;
import com.velnevel.iVMS.ui.control.main.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** The cloud row of the menu, used as a user would, over the sign-in stand-in with this test's accounts. */
@RunWith(RobolectricTestRunner.class)
public class EzvizAccountTest {
    private ActivityController<MainActivity> main;
    private View page;
    private Activity screen;

    @Before
    public void accounts() throws Exception {
        File f = File.createTempFile("accounts", ".properties");
        // Each line is name=password,phone,email, with an optional fourth field. The tests rely on
        // the phone being looked up for registration and retrieval, and on the sms field bringing
        // up the SMS dialog at login.
        Files.write(f.toPath(), ("alice=secret1,13800000001,alice@example.com\nbob=pw2,,bob@example.com\n"
                + "carol=pw3,13800000003,\nsmsuser=pw4,13800000004,,sms\n").getBytes());
        System.setProperty("shipin7.accounts", f.getPath());
        // Logging out here clears any cloud session an earlier test left behind, so the page opens
        // on its login form.
        GlobalState.firstLogin = true;
        EzvizManager.getInstance().logout();
    }

    @After
    public void close() {
        // Destroys the activity through pause, stop and destroy; only openCloudPage sets main, so
        // every test must open the page or this fails.
        main.pause().stop().destroy();
        System.clearProperty("shipin7.accounts");
    }

    private void openCloudPage(boolean china) {
        // The server choice is stored before the activity is built, so the page starts with it.
        AppPreferences.getInstance().setChinaServer(china);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        menu(5);
    }

    /**
     * Clicks the row as the list would, then idles so the fragment transaction runs before the
     * page is looked up by its tag; page is null when no fragment with that tag is shown.
     */
    private void menu(int row) {
        ((ListView) main.get().findViewById(R.id.menu_control_list)).performItemClick(null, row, row);
        idle();
        Fragment f = main.get().getSupportFragmentManager().findFragmentByTag("other_fragment");
        page = f == null ? null : f.getView();
    }

    private View v(int id) {
        // Once set, screen takes precedence; a test sets it back to null to reach the page's views
        // again.
        return screen != null ? screen.findViewById(id) : page.findViewById(id);
    }

    private void type(int id, String text) {
        ((TextView) v(id)).setText(text);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 750 times at 20 ms, about 15 seconds, idling the looper each round; the
        // final assert turns a timeout into a failure.
        for (int i = 0; i < 750 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }

    /** Waits for the condition and for the pool's AsyncTasks, then delivers their results. */
    private static void waitForTasks(Callable<Boolean> condition) throws Exception {
        // The cast holds because AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor on
        // Android.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The pool counts as done only when no task is running and none is queued, and this is
        // checked in the same round as the condition.
        waitFor(() -> condition.call() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        idle();
    }

    private boolean shown(int id) {
        return v(id).getVisibility() == View.VISIBLE;
    }

    private void login(String account, String password) throws Exception {
        type(R.id.ce_ezviz_login_account, account);
        type(R.id.ce_ezviz_login_pwd, password);
        v(R.id.btn_ezviz_login_login).performClick();
        // Returns once the wait bar is hidden. A login rejected by the field checks never shows
        // the bar, so the call then returns as soon as no task is pending.
        waitForTasks(() -> !shown(R.id.ll_ezviz_login_wait_progress_bar));
    }

    private String toast() {
        // Text of the latest toast, or null when none has been shown since the last reset.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginChecksFieldsThenPageAndMenuShowLoggedIn() throws Exception {
        openCloudPage(false);
        // The first attempt fails the name-length check and the next fails the empty-password
        // check; each is reported by toast without a login being sent.
        login("ab ", "x");
        assertEquals(str(R.string.kSP7UserNameAndEmailLengthLimit), toast());
        login("alice", "");
        assertEquals(str(R.string.kErrorDevicePasswordNull), toast());
        // Typed and clicked directly rather than through login, so the wait bar can be seen before
        // the task finishes.
        type(R.id.ce_ezviz_login_pwd, "secret1");
        v(R.id.btn_ezviz_login_login).performClick();
        assertTrue(shown(R.id.ll_ezviz_login_wait_progress_bar));
        waitFor(() -> shown(R.id.ll_ezviz_account));
        assertFalse(shown(R.id.ezviz_login_layout));
        assertEquals("alice", ((TextView) v(R.id.tv_ezviz_account)).getText().toString());
        // A successful login saves the password and leaves auto-login on.
        assertEquals("secret1", AppSettings.getInstance().getPassword());
        assertTrue(AppSettings.getInstance().isAutoLogin());
        ListView menu = (ListView) main.get().findViewById(R.id.menu_control_list);
        // The menu's cloud row switches to this icon once signed in.
        assertEquals(R.mipmap.menu_cloud, ((MenuItem) menu.getAdapter().getItem(5)).getIconRes());
    }

    @Test
    public void loginButtonNeedsAccountAndPassword() {
        openCloudPage(false);
        // The button stays disabled until both the account field and the password field hold text.
        assertFalse(v(R.id.btn_ezviz_login_login).isEnabled());
        type(R.id.ce_ezviz_login_account, "bob");
        assertFalse(v(R.id.btn_ezviz_login_login).isEnabled());
        type(R.id.ce_ezviz_login_pwd, "pw");
        assertTrue(v(R.id.btn_ezviz_login_login).isEnabled());
    }

    @Test
    public void autoLoginBoxAndLaterVisits() throws Exception {
        openCloudPage(false);
        // Clicking the label turns auto-login off, shown by the cloud_checkbox image, so the later
        // visit refills the account but leaves the password empty.
        v(R.id.tv_ezviz_login_auto).performClick();
        assertEquals(R.mipmap.cloud_checkbox,
                shadowOf(((ImageView) v(R.id.iv_ezviz_login_auto)).getDrawable()).getCreatedFromResId());
        login("alice", "secret1");
        // Going to row 0 and back to row 5 builds the page again from saved settings.
        menu(0);
        menu(5);
        assertTrue(shown(R.id.ll_ezviz_account));
        assertEquals("alice", ((TextView) v(R.id.ce_ezviz_login_account)).getText().toString());
        assertEquals("", ((TextView) v(R.id.ce_ezviz_login_pwd)).getText().toString());

        v(R.id.btn_ezviz_logout).performClick();
        waitFor(() -> shown(R.id.ezviz_login_layout));
        // Clicking the image turns auto-login back on, so after the same login the next visit also
        // refills the password.
        v(R.id.iv_ezviz_login_auto).performClick();
        login("alice", "secret1");
        menu(0);
        menu(5);
        assertEquals("secret1", ((TextView) v(R.id.ce_ezviz_login_pwd)).getText().toString());
    }

    @Test
    public void serverPopupSwitchesServer() throws Exception {
        openCloudPage(false);
        // The right title button opens the server popup together with the main menu's mask;
        // choosing a server closes both.
        v(R.id.base_right_button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing() && MainMenuController.maskLayout.getVisibility() == View.VISIBLE);
        popup.getContentView().findViewById(R.id.rl_select_server_china).performClick();
        idle();
        assertFalse(popup.isShowing() || MainMenuController.maskLayout.getVisibility() == View.VISIBLE);
        assertTrue(AppPreferences.getInstance().isChinaServer());
        assertTrue(((TextView) v(R.id.ce_ezviz_login_account)).getHint().toString().contains(str(R.string.kPhoneNum)));
        assertEquals(R.drawable.server_china_selector,
                shadowOf(v(R.id.base_right_button).getBackground()).getCreatedFromResId());
        // The server address changes some time after the choice, so the test waits for it before
        // logging in.
        waitFor(() -> "https://i.ys7.com".equals(AppData.getInstance().getServerAddress()));
        login("ab", "x");
        // On the China server the name check mentions phone numbers instead of email.
        assertEquals(str(R.string.kSP7UserNameAndPhoneNumLengthLimit), toast());

        v(R.id.base_right_button).performClick();
        // Cancel, and a click on the popup's mask, each close it without changing the server.
        popup.getContentView().findViewById(R.id.select_server_cancel).performClick();
        idle();
        assertFalse(popup.isShowing());
        v(R.id.base_right_button).performClick();
        popup.getContentView().findViewById(R.id.mask_select_server).performClick();
        assertFalse(popup.isShowing());
        assertTrue(AppPreferences.getInstance().isChinaServer());
    }

    /** The screen the page opened, with the request code it used. */
    private IntentForResult opened(Activity from, int requestCode) {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, since a request started from a fragment can carry
        // extra bits above them.
        assertEquals(requestCode, started.requestCode & 0xffff);
        return started;
    }

    private IntentForResult getCode() throws Exception {
        // Clearing toasts first means any non-null toast below is new, so the wait ends on either
        // a started screen or a fresh error.
        ShadowToast.reset();
        v(R.id.btn_ezviz_inputphone_get_code).performClick();
        waitForTasks(() -> shadowOf(screen).peekNextStartedActivityForResult() != null || toast() != null);
        // Null when the request was refused and only a toast was shown.
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    private void openInputPhone(int requestCode) {
        // Builds the phone-input screen from the intent the page actually started, after checking
        // its request code: 11 for registration and 12 for password retrieval.
        screen = Robolectric.buildActivity(EZVIZInputPhone.class, opened(main.get(), requestCode).intent).setup().get();
    }

    @Test
    public void phoneRegisterAndRetrievalRequestCodes() throws Exception {
        openCloudPage(true);
        v(R.id.ll_ezviz_login_reg).performClick();
        openInputPhone(11);
        assertFalse(v(R.id.btn_ezviz_inputphone_get_code).isEnabled());
        type(R.id.ce_ezviz_inputphone_nember, "13800000001");
        assertTrue(v(R.id.btn_ezviz_inputphone_get_code).isEnabled());
        // A phone number already on an account is refused with a toast and no next screen.
        assertNull(getCode());
        assertEquals(str(R.string.kErrorAccountExist), toast());
        type(R.id.ce_ezviz_inputphone_nember, "13900000009");
        IntentForResult code = getCode();
        assertEquals(11, code.requestCode);
        assertEquals(EZVIZInputCode.class.getName(), code.intent.getComponent().getClassName());
        assertEquals("13900000009", code.intent.getStringExtra("VERIFY_ACCOUNT"));
        assertEquals("EZVIZ_REGISTER", code.intent.getStringExtra("TYPE"));
        TextView button = (TextView) v(R.id.btn_ezviz_inputphone_get_code);
        // After a code is sent, the button shows a countdown in brackets after its label and stays
        // disabled.
        waitFor(() -> button.getText().toString().startsWith(str(R.string.kGetVerifyCode) + "("));
        assertFalse(button.isEnabled());

        // Back to the page's views for the retrieval flow.
        screen = null;
        type(R.id.ce_ezviz_login_account, "alice");
        v(R.id.tv_ezviz_login_forget).performClick();
        openInputPhone(12);
        code = getCode();
        assertEquals(12, code.requestCode);
        assertEquals("alice", code.intent.getStringExtra("VERIFY_ACCOUNT"));
        // Retrieval passes the account name and the phone number stored with that account.
        assertEquals("13800000001", code.intent.getStringExtra("PHONE_NUMBER"));
    }

    @Test
    public void emailRegisterNeedsPictureCode() throws Exception {
        openCloudPage(false);
        v(R.id.ll_ezviz_login_reg).performClick();
        openInputPhone(11);
        ImageView image = (ImageView) v(R.id.devicemanager_image_verify_code_img);
        // Off the China server the screen loads a picture code, and clicking the image fetches a
        // different one.
        waitFor(() -> image.getDrawable() != null);
        Drawable first = image.getDrawable();
        image.performClick();
        waitFor(() -> image.getDrawable() != first && image.isShown());

        type(R.id.ce_ezviz_inputphone_nember, "bad");
        // An address alone does not enable the button; the picture-code field must hold text too.
        assertFalse(v(R.id.btn_ezviz_inputphone_get_code).isEnabled());
        type(R.id.ce_ezviz_inputphone_verify, "0");
        v(R.id.btn_ezviz_inputphone_get_code).performClick();
        // The address format is checked on click, before any request is made.
        assertEquals(str(R.string.kEmailInvalid), toast());
        type(R.id.ce_ezviz_inputphone_nember, "new@example.com");
        Drawable second = image.getDrawable();
        assertNull(getCode());
        assertEquals(str(R.string.kErrorVerifyCode), toast());
        // A wrong picture code clears the field and a new image is loaded.
        assertEquals("", ((TextView) v(R.id.ce_ezviz_inputphone_verify)).getText().toString());
        waitFor(() -> image.getDrawable() != second && image.isShown());
    }

    @Test
    public void loginErrorsFollowTheirCodes() throws Exception {
        openCloudPage(false);
        // Three wrong passwords in a row; the fourth attempt, even with the right password, then
        // asks for a picture code.
        login("carol", "bad");
        assertEquals(str(R.string.kErrorUserNameOrPassword), toast());
        login("carol", "bad");
        login("carol", "bad");
        // 101015: the verify box with its image, and the button then needs a code too
        login("carol", "pw3");
        assertTrue(shown(R.id.rl_ezviz_login_verify));
        waitFor(() -> shown(R.id.devicemanager_image_verify_code_iv));
        assertFalse(v(R.id.btn_ezviz_login_login).isEnabled());
        // Picks whichever of 0000 and 1111 differs from the code actually sent, so the entry is
        // certain to be wrong.
        type(R.id.ce_ezviz_login_verify, "0000".equals(Shipin7NetSDK.getSentCode("carol")) ? "1111" : "0000");
        assertTrue(v(R.id.btn_ezviz_login_login).isEnabled());
        // 101011: toast, code cleared, a new image
        login("carol", "pw3");
        assertEquals(str(R.string.kErrorVerifyCode), toast());
        assertEquals("", ((TextView) v(R.id.ce_ezviz_login_verify)).getText().toString());
        waitFor(() -> shown(R.id.devicemanager_image_verify_code_iv));
        type(R.id.ce_ezviz_login_verify, Shipin7NetSDK.getSentCode("carol"));
        login("carol", "pw3");
        // The code that was sent signs in and hides the verify box.
        assertTrue(shown(R.id.ll_ezviz_account) && !shown(R.id.rl_ezviz_login_verify));

        v(R.id.btn_ezviz_logout).performClick();
        waitFor(() -> shown(R.id.ezviz_login_layout));
        // 106002: the SMS dialog; Verify Now opens the SMS check with the credentials
        login("smsuser", "pw4");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Verify Now starts the SMS screen for result with request code 13.
        dialog.findViewById(R.id.custom_dialog_positive).performClick();
        IntentForResult sms = opened(main.get(), 13);
        assertEquals(EZVIZVerifySMSActivity.class.getName(), sms.intent.getComponent().getClassName());
        assertEquals("smsuser", sms.intent.getStringExtra("LoginName"));
        assertEquals("pw4", sms.intent.getStringExtra("LoginPassword"));
    }
}
