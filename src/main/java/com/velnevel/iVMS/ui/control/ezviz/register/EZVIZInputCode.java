/*
 * Finishes registration or password reset: the user enters the code that was sent and a new
 * password, and a background task sends them with the account from the intent. The result either
 * closes the screen with RESULT_OK or shows the error. TYPE picks the mode once in onCreate; the
 * register field then drives the title, the call made and the success message.
 */
package com.velnevel.iVMS.ui.control.ezviz.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.business.ezviz.EzvizManager;
import com.velnevel.iVMS.common.error.ErrorManager;
import com.velnevel.iVMS.ui.component.CustomToast;
import com.velnevel.iVMS.ui.control.util.DialogUtil;

/**
 * Second screen of registration and password retrieval: the code that was sent and the new
 * password. Extras VERIFY_ACCOUNT, TYPE and, for retrieval, PHONE_NUMBER (where the code went).
 */
public class EZVIZInputCode extends Activity {
    private String account;
    private boolean register;
    private EditText codeEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ezviz_input_code);
        account = getIntent().getStringExtra("VERIFY_ACCOUNT");
        // Only an exact match of the register TYPE value selects registration; any other or
        // missing TYPE means password reset.
        register = "EZVIZ_REGISTER".equals(getIntent().getStringExtra("TYPE"));
        // With no PHONE_NUMBER, as in registration, the hint names the account instead.
        String target = getIntent().getStringExtra("PHONE_NUMBER");
        ((TextView) findViewById(R.id.base_center_title)).setText(register ? R.string.kRegister : R.string.kVerifyAccount);
        findViewById(R.id.base_right_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.base_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_ezviz_inputcode_hint)).setText(
                getString(R.string.kCodeSentTo, TextUtils.isEmpty(target) ? account : target));
        codeEdit = (EditText) findViewById(R.id.ce_ezviz_inputcode_code);
        passwordEdit = (EditText) findViewById(R.id.ce_ezviz_inputcode_pwd);
        findViewById(R.id.btn_ezviz_inputcode_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeEdit.getText().toString().trim();
                // The password is not trimmed, so leading or trailing spaces are kept and sent.
                String password = passwordEdit.getText().toString();
                // The code is checked before the password, so only one toast shows per tap and
                // nothing is sent until both are filled.
                if (TextUtils.isEmpty(code)) {
                    CustomToast.makeText(EZVIZInputCode.this, R.string.kVerifyCodeNotNull, Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(password)) {
                    CustomToast.makeText(EZVIZInputCode.this, R.string.kErrorDevicePasswordNull, Toast.LENGTH_LONG).show();
                } else {
                    new SubmitTask(code, password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    private class SubmitTask extends AsyncTask<Void, Void, Boolean> {
        private String code;
        private String password;
        private int errorCode;
        /**
         * Shown as soon as the task is built on the UI thread, and dismissed in onPostExecute on
         * both outcomes.
         */
        final AlertDialog dialog = DialogUtil.showProgressDialog(EZVIZInputCode.this, false, false);

        SubmitTask(String code, String password) {
            this.code = code;
            this.password = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a pool thread; register and resetPassword take the same account, password
            // and code.
            boolean success = register ? EzvizManager.getInstance().register(account, password, code)
                    : EzvizManager.getInstance().resetPassword(account, password, code);
            if (!success) {
                // Read right after the failed call on the same thread and kept for onPostExecute;
                // on success errorCode stays 0 and is not used.
                errorCode = ErrorManager.getInstance().getLastError();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            dialog.dismiss();
            if (success) {
                CustomToast.makeText(EZVIZInputCode.this, register ? R.string.kRegisterSuccess
                        : R.string.kResetPasswordSuccess, Toast.LENGTH_LONG).show();
                // RESULT_OK lets a caller that forwards it, as EZVIZInputPhone does, close as
                // well.
                setResult(RESULT_OK);
                finish();
            } else {
                DialogUtil.showErrorMessage(EZVIZInputCode.this, errorCode);
            }
        }
    }
}
