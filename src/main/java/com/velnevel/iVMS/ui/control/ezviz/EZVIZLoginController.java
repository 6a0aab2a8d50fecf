/*
 * Drives the cloud account login form inside an EZVIZFragment: form fields, a server-region popup,
 * a picture verify code and an SMS verify dialog. The constructor must run initViews, then
 * bindListeners, then initPanel, because each step uses the views and objects the earlier ones set
 * up. A login click checks the input and starts a LoginTask, whose result comes back through
 * onLoginResult. Separately, login state changes from EzvizManager reach the registered listener,
 * which forwards them as message 3 to LoginMessageHandler. Verify code images are fetched on a
 * worker thread and delivered as message 1, and unregisterLoginListener undoes the registration
 * made in bindListeners.
 */
package com.velnevel.iVMS.ui.control.ezviz;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.app.CustomApplication;
import com.velnevel.iVMS.app.settings.AppSettings;
import com.velnevel.iVMS.business.event.login.LoginState;
import com.velnevel.iVMS.business.event.login.LoginStateListener;
import com.velnevel.iVMS.business.ezviz.EzvizManager;
import com.velnevel.iVMS.common.error.ErrorManager;
import com.velnevel.iVMS.common.state.GlobalState;
import com.velnevel.iVMS.ui.component.ClearEditText;
import com.velnevel.iVMS.ui.component.CustomDialog;
import com.velnevel.iVMS.ui.component.CustomToast;
import com.velnevel.iVMS.ui.control.ezviz.register.EZVIZInputPhone;
import com.velnevel.iVMS.ui.control.main.MainMenuController;

public class EZVIZLoginController {

    private Context context;
    private EZVIZFragment fragment;
    private View rootView;

    private LinearLayout registerLayout;
    private LinearLayout waitLayout;
    private ClearEditText accountEdit;
    private ClearEditText passwordEdit;
    private Button loginButton;
    private RelativeLayout chinaLayout;
    private RelativeLayout interLayout;
    private ImageView chinaRadio;
    private ImageView interRadio;
    private Button serverCancelButton;
    private InputMethodManager inputMethodManager;

    /**
     * Sent with the next login; an empty field gives "".
     */
    private String verifyCode = "";

    private TextView titleText;
    private ImageView leftButton;
    private ImageView rightButton;
    private View.OnClickListener titleRightClickListener;
    private TextView forgetPasswordText;

    private ImageView autoLoginCheckbox;
    private TextView autoLoginLabel;
    /**
     * Mirrors the checkbox image; written to AppSettings only after a successful login, by
     * loginListener and by LoginTask.
     */
    private boolean autoLoginChecked;

    /**
     * Account and password hold the last values read from the form or restored from AppSettings;
     * the verify code fetch, the SMS dialog and the save on login all use them.
     */
    private String account;
    private String password;

    private LoginStateListener loginListener;
    private RelativeLayout verifyLayout;

    private ClearEditText verifyCodeEdit;
    private ImageView verifyCodeImage;
    private ProgressBar verifyCodeProgress;
    /**
     * Set by the fetch thread and read in handleMessage for message 1.
     */
    private Drawable verifyCodeDrawable;

    /**
     * Never changed here, so handleLoginError runs on every failed LoginTask.
     */
    private boolean showErrors = true;

    /**
     * Bound to the looper of the thread that builds the controller; it handles messages 1 and 3
     * and also runs the posted popup dismiss.
     */
    private Handler messageHandler = new LoginMessageHandler();

    private FrameLayout loginLayout;
    private PopupWindow serverPopup;
    private View maskView;

    /**
     * Built once in buildVerifyDialog and shown for error 106002.
     */
    private CustomDialog verifyDialog;

    /**
     * initViews dereferences fragment.getActivity(), so the fragment must already have an activity
     * here.
     */
    public EZVIZLoginController(EZVIZFragment fragment) {
        this.fragment = fragment;
        this.rootView = fragment.getContentView();
        this.context = fragment.getActivity();

        initViews();
        bindListeners();
        initPanel();
    }

    /**
     * Only value 1 has an effect: it shows the verify row, clears the old code and fetches a new
     * image. Once the row is visible, the text watchers also require a verify code before they
     * enable login.
     */
    private void showVerifyCodeInput(int errorCode) {

        switch (errorCode) {
            case 1:
                verifyLayout.setVisibility(View.VISIBLE);
                // Cleared after the row becomes visible, so the verify watcher runs with the row
                // shown and the code empty, which disables login.
                verifyCodeEdit.setText("");
                refreshVerifyCode();
                break;
        }

    }

    /**
     * Every later method assumes these lookups are non-null; the left title button is hidden and
     * the right one opens the server popup.
     */
    private void initViews() {
        inputMethodManager = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        titleText = (TextView) rootView.findViewById(R.id.base_center_title);
        titleText.setText(R.string.kCloudAccount);
        leftButton = (ImageView) rootView.findViewById(R.id.base_left_button);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton = (ImageView) rootView.findViewById(R.id.base_right_button);
        rightButton.setVisibility(View.VISIBLE);

        accountEdit = (ClearEditText) rootView.findViewById(R.id.ce_ezviz_login_account);
        passwordEdit = (ClearEditText) rootView.findViewById(R.id.ce_ezviz_login_pwd);
        autoLoginCheckbox = (ImageView) rootView.findViewById(R.id.iv_ezviz_login_auto);
        forgetPasswordText = (TextView) rootView.findViewById(R.id.tv_ezviz_login_forget);
        autoLoginLabel = (TextView) rootView.findViewById(R.id.tv_ezviz_login_auto);
        loginButton = (Button) rootView.findViewById(R.id.btn_ezviz_login_login);

        registerLayout = (LinearLayout) rootView.findViewById(R.id.ll_ezviz_login_reg);
        waitLayout = (LinearLayout) rootView.findViewById(R.id.ll_ezviz_login_wait_progress_bar);
        loginLayout = (FrameLayout) rootView.findViewById(R.id.ezviz_login_layout);

        verifyLayout = (RelativeLayout) rootView.findViewById(R.id.rl_ezviz_login_verify);
        verifyCodeEdit = (ClearEditText) rootView.findViewById(R.id.ce_ezviz_login_verify);
        verifyCodeImage = (ImageView) rootView.findViewById(R.id.devicemanager_image_verify_code_iv);
        verifyCodeProgress = (ProgressBar) rootView.findViewById(R.id.devicemanager_load_verify_code_pb);
    }

    private void bindListeners() {

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before a toast or the wait overlay appears.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // The account is trimmed, but the password is taken exactly as typed, so
                // surrounding spaces stay part of it.
                account = accountEdit.getText().toString().trim();
                password = passwordEdit.getText().toString();

                // Fewer than 4 characters after trimming, for example "abc" or "   ", gives a
                // toast that depends on the server region, and no task starts.
                if (account.length() < 4) {
                    if (AppSettings.getInstance().isChinaServer()) {
                        CustomToast.makeText(context, R.string.kSP7UserNameAndPhoneNumLengthLimit, Toast.LENGTH_LONG).show();
                    } else {
                        CustomToast.makeText(context, R.string.kSP7UserNameAndEmailLengthLimit, Toast.LENGTH_LONG).show();
                    }
                } else if (TextUtils.isEmpty(password)) {
                    CustomToast.makeText(context, R.string.kErrorDevicePasswordNull, Toast.LENGTH_LONG).show();
                } else {
                    // Read even while the verify row is hidden.
                    verifyCode = verifyCodeEdit.getText().toString();
                    if (TextUtils.isEmpty(verifyCode)) {
                        verifyCode = "";
                    }
                    // The overlay stays up until onLoginResult runs or a login or logout state
                    // message hides it.
                    waitLayout.setVisibility(View.VISIBLE);

                    // The login extra is always empty; THREAD_POOL_EXECUTOR lets the login run
                    // alongside other AsyncTasks instead of queueing behind them on the default
                    // serial executor.
                    new LoginTask(context, account, password, verifyCode, "", AppSettings.getInstance().isChinaServer())
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });

        registerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.startActivityWithExtras(context, EZVIZInputPhone.class, "TYPE", "EZVIZ_REGISTER", 11);
            }
        });

        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty typed account is passed on as the Account extra; an empty field
                // leaves that extra out.
                account = accountEdit.getText().toString().trim();
                if (account.equals("")) {
                    fragment.startActivityWithExtras(context, EZVIZInputPhone.class, "TYPE", "EZVIZ_FORFET_PWD", 12);
                } else {
                    fragment.startActivityWithExtras(context, EZVIZInputPhone.class, "TYPE", "EZVIZ_FORFET_PWD",
                            "Account", account, 12);
                }
            }
        });

        // The checkbox and its label toggle the same flag, so the two handlers must stay
        // identical.
        autoLoginCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoLoginChecked) {
                    autoLoginCheckbox.setImageResource(R.mipmap.cloud_checkbox);
                    autoLoginChecked = false;
                } else {
                    autoLoginCheckbox.setImageResource(R.mipmap.cloud_checkbox_sel);
                    autoLoginChecked = true;
                }
            }
        });

        // Same toggle as the checkbox, giving the label a larger tap area.
        autoLoginLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (autoLoginChecked) {
                    autoLoginCheckbox.setImageResource(R.mipmap.cloud_checkbox);
                    autoLoginChecked = false;
                } else {
                    autoLoginCheckbox.setImageResource(R.mipmap.cloud_checkbox_sel);
                    autoLoginChecked = true;
                }
            }
        });

        // swallows clicks while the login is in progress
        waitLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

            }
        });

        // Kept in a field so showLoginPanel can set it on the right button again.
        titleRightClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // maskLayout is a static view shared with MainMenuController; the popup's dismiss
                // listener hides it again.
                MainMenuController.maskLayout.setBackgroundColor(context.getResources().getColor(R.color.mask_bg));
                MainMenuController.maskLayout.setVisibility(View.VISIBLE);
                serverPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);

            }
        };

        rightButton.setOnClickListener(titleRightClickListener);

        verifyCodeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                refreshVerifyCode();
            }
        });

        // Touches no views; it saves settings and forwards the state as message 3, so
        // LoginMessageHandler updates the UI on its own thread.
        loginListener = new LoginStateListener() {
            @Override
            public void onLoginStateChanged(LoginState state) {
                if (state == LoginState.EZVIZ_LOGIN) {
                    // Saves the auto-login choice and the account and password from the last click
                    // or restore.
                    AppSettings.getInstance().setAutoLogin(autoLoginChecked);
                    AppSettings.getInstance().saveAccount(account, password);
                }

                Message message = new Message();
                message.what = 3;
                message.obj = state;
                if (messageHandler != null) {
                    messageHandler.sendMessage(message);
                }
            }

        };

        // All three watchers apply one rule: login is enabled only when account and password are
        // non-empty and, while the verify row is visible, the verify code is too. They test
        // untrimmed text, so an account of "   " enables the button, and the click handler then
        // rejects it because it trims to length 0.
        accountEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                if ((verifyLayout.getVisibility() == View.VISIBLE && TextUtils.isEmpty(verifyCodeEdit.getText()
                        .toString())) || TextUtils.isEmpty(accountEdit.getText().toString()) || TextUtils.isEmpty(
                        passwordEdit.getText().toString())) {
                    loginButton.setEnabled(false);
                } else {
                    loginButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same rule as the account watcher, run on each password edit.
        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                if ((verifyLayout.getVisibility() == View.VISIBLE && TextUtils.isEmpty(verifyCodeEdit.getText()
                        .toString())) || TextUtils.isEmpty(accountEdit.getText().toString()) || TextUtils.isEmpty(
                        passwordEdit.getText().toString())) {
                    loginButton.setEnabled(false);
                } else {
                    loginButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same rule again, so clearing or typing a verify code updates the button.
        verifyCodeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                if ((verifyLayout.getVisibility() == View.VISIBLE && TextUtils.isEmpty(verifyCodeEdit.getText()
                        .toString())) || TextUtils.isEmpty(accountEdit.getText().toString()) || TextUtils.isEmpty(
                        passwordEdit.getText().toString())) {
                    loginButton.setEnabled(false);
                } else {
                    loginButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Registered last, after loginListener has been created above.
        registerLoginListener();
    }

    private void registerLoginListener() {
        EzvizManager.getInstance().registerLoginStateListener(loginListener);
    }

    /**
     * Unlike the watchers, this trims both fields and ignores the verify row; initPanel calls it
     * after restoreLoginState has filled the fields.
     */
    private void updateLoginButton() {
        if (accountEdit.getText().toString().trim().equals("") || passwordEdit.getText().toString().trim().equals(
                "")) {
            loginButton.setEnabled(false);
        } else {
            loginButton.setEnabled(true);
        }
    }

    /**
     * Maps the stored region to hint index 0 or 1.
     */
    private void refreshServerType() {
        if (AppSettings.getInstance().isChinaServer()) {
            updateServerHint(0);
        } else {
            updateServerHint(1);
        }
    }

    /**
     * Builds the popup once; the stored region selects the matching radio and hint.
     */
    private void initServerPopup() {
        View serverPopupView = LayoutInflater.from(context).inflate(R.layout.ezviz_select_server, null);

        chinaLayout = (RelativeLayout) serverPopupView.findViewById(R.id.rl_select_server_china);
        interLayout = (RelativeLayout) serverPopupView.findViewById(R.id.rl_select_server_inter);

        chinaRadio = (ImageView) serverPopupView.findViewById(R.id.rb_select_server_china);
        interRadio = (ImageView) serverPopupView.findViewById(R.id.rb_select_server_inter);

        serverCancelButton = (Button) serverPopupView.findViewById(R.id.select_server_cancel);
        maskView = serverPopupView.findViewById(R.id.mask_select_server);

        if (AppSettings.getInstance().isChinaServer()) {
            chinaRadio.setSelected(true);
            interRadio.setSelected(false);
            updateServerHint(0);
            AppSettings.getInstance().setChinaServer(true);
        } else {
            chinaRadio.setSelected(false);
            interRadio.setSelected(true);
            updateServerHint(1);
            AppSettings.getInstance().setChinaServer(false);
        }

        // Shared by both rows and the cancel button. A row click updates the radios, hints and
        // setting at once on the UI thread, then reconfigures EzvizManager's server in the
        // background. Cancel matches neither branch and only dismisses.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == chinaLayout) {
                    chinaRadio.setSelected(true);
                    interRadio.setSelected(false);
                    updateServerHint(0);
                    AppSettings.getInstance().setChinaServer(true);

                    // setServer runs off the UI thread, and the region setting is written again
                    // after it returns.
                    new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(Object... params) {
                            EzvizManager.getInstance().setServer(context, "https://i.ys7.com",
                                    CustomApplication.getInstance().getAppConfig().getAppKey());
                            AppSettings.getInstance().setChinaServer(true);
                            return null;
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else if (v == interLayout) {
                    chinaRadio.setSelected(false);
                    interRadio.setSelected(true);
                    updateServerHint(1);
                    AppSettings.getInstance().setChinaServer(false);

                    new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(Object... params) {
                            EzvizManager.getInstance().setServer(context, "https://i.ezviz7.com",
                                    CustomApplication.getInstance().getAppConfig().getAppKey());
                            AppSettings.getInstance().setChinaServer(false);
                            return null;
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // Posted through the handler, so the dismiss runs after this click has finished
                // and after any messages already queued.
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        serverPopup.dismiss();
                    }
                });

            }
        };

        chinaLayout.setOnClickListener(listener);
        interLayout.setOnClickListener(listener);
        serverCancelButton.setOnClickListener(listener);

        // Full display width and content height; focusable is false, so the popup does not take
        // focus.
        serverPopup = new PopupWindow(serverPopupView, context.getResources().getDisplayMetrics().widthPixels,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);

        maskView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                serverPopup.dismiss();
            }
        });

        serverPopup.setAnimationStyle(R.style.PopupAnimation);
        // Every dismiss path (cancel, a row or the mask) ends here and hides the shared mask that
        // the right button showed.
        serverPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                MainMenuController.maskLayout.setVisibility(View.GONE);

            }
        });
    }

    /**
     * On first login only the checkbox is preset. Otherwise the saved account fills the form, and
     * the saved password fills it only when auto-login is on; for example, with auto-login off the
     * account is shown and the password field stays empty.
     */
    private void restoreLoginState() {
        if (GlobalState.firstLogin) {
            autoLoginChecked = true;
        } else {
            autoLoginChecked = AppSettings.getInstance().isAutoLogin();
            account = AppSettings.getInstance().getAccount();
            password = AppSettings.getInstance().getPassword();
            accountEdit.setText(account);
        }

        if (autoLoginChecked) {
            autoLoginCheckbox.setImageResource(R.mipmap.cloud_checkbox_sel);
            passwordEdit.setText(password);
        } else {
            autoLoginCheckbox.setImageResource(R.mipmap.cloud_checkbox);
        }

        // Any state other than EZVIZ_LOGOUT is replayed as message 3. A logged-in state notifies
        // the fragment at once, and any other state shows the wait overlay.
        LoginState loginState = EzvizManager.getInstance().getLoginState();

        if (LoginState.EZVIZ_LOGOUT != loginState) {
            Message message = new Message();
            message.what = 3;
            message.obj = loginState;
            if (messageHandler != null) {
                messageHandler.sendMessage(message);
            }
        }
    }

    /**
     * Clears the typed code and shows the spinner in place of the image until message 1 brings the
     * new one; the fetch uses the account field, not the form text.
     */
    private void refreshVerifyCode() {
        verifyCodeEdit.setText("");
        verifyCodeProgress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Written on the worker thread and read in handleMessage only after the message is
                // sent, so the handler sees the new drawable. Fetches run one at a time, so the
                // image of the last fetch, the code the server now holds, is the last one shown.
                synchronized (EZVIZLoginController.this) {
                    verifyCodeDrawable = EzvizManager.getInstance().getVerifyCodeImage(account);
                    Message message = new Message();
                    message.what = 1;
                    if (messageHandler != null) {
                        messageHandler.sendMessage(message);
                    }
                }
            }
        }).start();
        verifyCodeImage.setVisibility(View.GONE);
    }

    public void unregisterLoginListener() {
        EzvizManager.getInstance().unregisterLoginStateListener(loginListener);
    }

    protected void updateServerHint(int serverIndex) {
        switch (serverIndex) {
            case 0: // china
                accountEdit.setHint(context.getResources().getString(R.string.kUserName) + "/" + context.getResources()
                        .getString(R.string.kPhoneNum));
                passwordEdit.setHint(R.string.kPassword);
                rightButton.setBackgroundResource(R.drawable.server_china_selector);
                break;
            case 1: // international
                accountEdit.setHint(context.getResources().getString(R.string.kUserName) + "/" + context.getResources()
                        .getString(R.string.kEmail));
                passwordEdit.setHint(R.string.kPassword);
                rightButton.setBackgroundResource(R.drawable.server_inter_selector);
                break;
            default:
                break;
        }
    }

    /**
     * The popup and the SMS dialog are built before restoreLoginState, which may post a state
     * message; updateLoginButton runs last so it sees the restored text.
     */
    public void initPanel() {
        initServerPopup();
        buildVerifyDialog();
        refreshServerType();
        restoreLoginState();
        updateLoginButton();
    }

    /**
     * Inner class, so the result can reach this controller's views and flags.
     */
    public class LoginTask extends BaseLoginTask {

        private Context context;

        public LoginTask(Context context, String account, String password, String verifyCode, String validCode,
                         boolean useChina) {
            super(context, account, password, verifyCode, validCode, useChina);
            this.context = context;
        }

        @Override
        protected void onLoginResult(Boolean success) {

            // The overlay is hidden on both outcomes.
            waitLayout.setVisibility(View.GONE);

            if (!success) {
                if (showErrors) {
                    handleLoginError(errorCode);
                }
            } else {
                verifyLayout.setVisibility(View.GONE);
                verifyCodeEdit.setText("");
                // Clearing first-login makes later restores read the saved settings; the account
                // itself is saved by loginListener on EZVIZ_LOGIN.
                GlobalState.firstLogin = false;
                AppSettings.getInstance().setAutoLogin(autoLoginChecked);
            }
        }
    }

    public class LoginMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 刷新验证码
                    verifyCodeProgress.setVisibility(View.GONE);
                    verifyCodeImage.setVisibility(View.VISIBLE);
                    verifyCodeImage.setImageDrawable(verifyCodeDrawable);
                    break;
                // Login and logout hide the overlay and notify the fragment; any other state
                // counts as in progress and shows the overlay.
                case 3:
                    LoginState state = (LoginState) msg.obj;
                    if (LoginState.EZVIZ_LOGIN == state) {
                        waitLayout.setVisibility(View.GONE);
                        fragment.onLoginStateChanged(state);
                    } else if (LoginState.EZVIZ_LOGOUT == state) {
                        waitLayout.setVisibility(View.GONE);
                        fragment.onLoginStateChanged(state);
                    } else {
                        waitLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Looks up the description for the code and picks a follow-up; codes with no case only show a
     * toast.
     */
    public void handleLoginError(int errorCode) {
        String errorInfo = ErrorManager.getInstance().getErrorDescription(errorCode);
        switch (errorCode) {
            // These show a toast and fetch a new verify code image even while the verify row is
            // hidden.
            case 101011:
            case 105002:
                CustomToast.makeText(context, errorInfo, Toast.LENGTH_SHORT).show();
                refreshVerifyCode();
                break;
            // Refreshes the image only when the verify row is shown.
            case 101014:
                CustomToast.makeText(context, errorInfo, Toast.LENGTH_SHORT).show();
                if (verifyLayout.getVisibility() == View.VISIBLE) {
                    refreshVerifyCode();
                }
                break;
            // a picture verify code has to be entered
            case 101015:
                // No toast here; the verify row appears and a first image is fetched.
                showVerifyCodeInput(1);
                break;
            // the account has to be verified by SMS
            case 106002:
                verifyDialog.show();
                break;
            default:
                CustomToast.makeText(context, errorInfo, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Built once from initPanel; the positive button reads account and password at click time,
     * which are the values of the failed login.
     */
    public void buildVerifyDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage(R.string.kSMSVerifyCodePrompt);
        builder.setPositiveButton(R.string.kVerifyNow, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The verify row is hidden before the SMS verification screen opens.
                verifyLayout.setVisibility(View.GONE);
                fragment.startActivityWithExtras(context, EZVIZVerifySMSActivity.class, "LoginName", account,
                        "LoginPassword", password, 13);
                verifyDialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.kCancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                verifyDialog.dismiss();
            }
        });

        verifyDialog = builder.create();
    }

    /**
     * Unlike restoreLoginState, this refreshes only the checkbox and hints and leaves the text
     * fields as they are.
     */
    public void showLoginPanel() {
        refreshServerType();
        // Setting the server listener again replaces any other listener put on the button that
        // getRightButton exposes.
        rightButton.setOnClickListener(titleRightClickListener);
        loginLayout.setVisibility(View.VISIBLE);

        if (GlobalState.firstLogin) {
            autoLoginChecked = true;
        } else {
            autoLoginChecked = AppSettings.getInstance().isAutoLogin();
        }

        if (autoLoginChecked) {
            autoLoginCheckbox.setImageResource(R.mipmap.cloud_checkbox_sel);
        } else {
            autoLoginCheckbox.setImageResource(R.mipmap.cloud_checkbox);
        }
    }

    public void hideLoginPanel() {
        loginLayout.setVisibility(View.GONE);
    }

    public boolean isLoginPanelShowing() {
        return loginLayout.getVisibility() == View.VISIBLE;
    }

    public ClearEditText getPasswordEdit() {
        return passwordEdit;
    }

    public ImageView getRightButton() {
        return rightButton;
    }

}
