/*
 * Checks an account by SMS: the user types the received code, and a login task retries the login
 * with the name and password passed in the intent plus that code. On success it clears the
 * first-login flag, returns RESULT_OK and closes; on failure it shows the error and stays open for
 * another try.
 */
package com.velnevel.iVMS.ui.control.ezviz;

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
import com.velnevel.iVMS.app.settings.AppSettings;
import com.velnevel.iVMS.common.state.GlobalState;
import com.velnevel.iVMS.ui.component.CustomToast;
import com.velnevel.iVMS.ui.control.util.DialogUtil;

/**
 * SMS check of an account so marked: logs in again (extras LoginName, LoginPassword) with the code
 * the service sent to the account's phone.
 */
public class EZVIZVerifySMSActivity extends Activity {
    private EditText codeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ezviz_verify_sms);
        ((TextView) findViewById(R.id.base_center_title)).setText(R.string.kVerifyNow);
        // Hidden with INVISIBLE rather than removed, so the title bar keeps its layout.
        findViewById(R.id.base_right_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.base_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        codeEdit = (EditText) findViewById(R.id.ce_ezviz_sms_code);
        findViewById(R.id.btn_ezviz_sms_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a code of only spaces counts as empty and no task starts.
                String code = codeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    CustomToast.makeText(EZVIZVerifySMSActivity.this, R.string.kVerifyCodeNotNull, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // The thread-pool executor lets this task run alongside other AsyncTasks instead
                // of queueing behind them on the serial executor.
                new SmsLoginTask(code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        });
    }

    private class SmsLoginTask extends BaseLoginTask {
        /**
         * The progress dialog opens when the task is built, on the click's UI thread, before the
         * login runs.
         */
        final AlertDialog dialog = DialogUtil.showProgressDialog(EZVIZVerifySMSActivity.this, false, false);

        SmsLoginTask(String code) {
            super(EZVIZVerifySMSActivity.this, getIntent().getStringExtra("LoginName"),
                    getIntent().getStringExtra("LoginPassword"), "", code, AppSettings.getInstance().isChinaServer());
        }

        @Override
        protected void onLoginResult(Boolean success) {
            dialog.dismiss();
            if (success) {
                GlobalState.firstLogin = false;
                setResult(RESULT_OK);
                finish();
            } else {
                // errorCode is set by the base task; the screen stays open so the user can enter
                // the code again.
                DialogUtil.showErrorMessage(EZVIZVerifySMSActivity.this, errorCode);
            }
        }
    }
}
