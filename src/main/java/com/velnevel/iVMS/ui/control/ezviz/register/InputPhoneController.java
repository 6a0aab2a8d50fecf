/*
 * Runs the phone-number version of the verification screen. It hides the image-code row and sends
 * either a register-code request or a password-retrieval request for the typed number. The
 * constructor finds the views, attaches the button and text listeners, then reads the TYPE and
 * Account extras, which set the title, hint and input limits. The get-code button is enabled only
 * while the number field is non-blank. A click starts a task on the thread pool behind a progress
 * dialog. On success a 60-second countdown runs on the button and EZVIZInputCode opens; on failure
 * the error is shown.
 */
package com.velnevel.iVMS.ui.control.ezviz.register;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.app.data.AppData;
import com.velnevel.iVMS.common.error.ErrorManager;
import com.velnevel.iVMS.business.ezviz.EzvizManager;
import com.velnevel.iVMS.ui.component.ClearEditText;
import com.velnevel.iVMS.ui.component.CustomToast;
import com.velnevel.iVMS.ui.control.util.DialogUtil;
import com.hikvision.shipin7sdk.bean.resp.RetrievePwdRespInfo;

public class InputPhoneController implements OnClickListener {
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this controller, so
	 * ticks from the countdown thread are handled there.
	 */
	private Handler handler = new CountdownHandler();
	private int countdown;
	private EZVIZInputPhone activity;
	private Context context;
	private View view;
	private String type;
	private String account;
	/**
	 * Set once, in loadArguments. No image load replaces it here, so every request from this
	 * controller carries the same id.
	 */
	private String requestId;
	private Button getCodeButton;
	private RelativeLayout verifyLayout;
	private String phoneNumber;

	private ClearEditText phoneInput;

	public InputPhoneController(EZVIZInputPhone activity) {
		this.activity = activity;
		view = this.activity.getRootLayout();
		context = this.activity;
		initViews(view);
		bindListeners();
		loadArguments();
	}

	private void initViews(View view) {
		activity.getTitleView().setText(R.string.kInputPhoneNum);

		phoneInput = (ClearEditText) activity.findViewById(R.id.ce_ezviz_inputphone_nember);
		phoneInput.setHint(R.string.kPhoneNum);

		getCodeButton = (Button) activity.findViewById(R.id.btn_ezviz_inputphone_get_code);
		verifyLayout = (RelativeLayout) activity.findViewById(R.id.rl_ezviz_inputphone_verify);
		// There is no image code on this screen, so the tasks receive an empty check code.
		verifyLayout.setVisibility(View.GONE);

	}

	private void bindListeners() {

		getCodeButton.setOnClickListener(this);

		phoneInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String phone = phoneInput.getText().toString().trim();
				if (TextUtils.isEmpty(phone)) {
					getCodeButton.setEnabled(false);
				} else {
					getCodeButton.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void loadArguments() {
		requestId = String.valueOf(System.currentTimeMillis());
		type = activity.getIntent().getStringExtra("TYPE");

		account = activity.getIntent().getStringExtra("Account");

		// In EZVIZ_FORFET_PWD mode the field also accepts a user name, so it has no length limit
		// or phone keypad. Every other type, null included, gets both.
		if (type != null && type.equals("EZVIZ_FORFET_PWD")) {
			activity.getTitleView().setText(R.string.kVerifyAccount);
			phoneInput.setHint(context.getResources().getString(R.string.kUserName) + "/"
					+ context.getResources().getString(R.string.kPhoneNum));
		} else {
			// The filter is installed before Account is placed, so a 13-character account is cut
			// to its first 11 characters by the setText below.
			phoneInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
			phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		if (!TextUtils.isEmpty(account)) {
			phoneInput.setText(account);
		}

		// The watcher only runs when text changes, so this covers the case where no Account was
		// set.
		String phone = phoneInput.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			getCodeButton.setEnabled(false);
		} else {
			getCodeButton.setEnabled(true);
		}
	}

	protected void startCountdown() {
		// Trace: one tick is sent per second from 60 down to 1, then a final tick at 0 re-enables
		// the button, and the loop ends at -1.
		countdown = 60;
		// Posts one tick per second so the handler can update the button label
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (countdown >= 0) {
					Message msg = new Message();
					msg.what = 1;
					if (handler != null) {
						handler.sendMessage(msg);
					}
					if (countdown != 0) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					countdown--;
				}
			}
		}).start();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ezviz_inputphone_get_code:
			phoneNumber = phoneInput.getText().toString().trim();
			if (TextUtils.isEmpty(phoneNumber)) {
				CustomToast.makeText(context, R.string.kPhoneNumNotNull, Toast.LENGTH_LONG).show();
				break;
			}
			// Any type other than EZVIZ_REGISTER goes to password retrieval. Both paths pass an
			// empty string as the third argument.
			if (type.equals("EZVIZ_REGISTER")) {
				new RegisterTask(requestId, phoneNumber, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						(Void[]) null);
			} else {
				new RetrievePwdTask(requestId, phoneNumber, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						(Void[]) null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Chooses the label from countdown as it is when the message is handled. A positive value
	 * disables the button and shows the seconds, for example "(42)"; zero or below restores it.
	 */
	protected class CountdownHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String tempStr = context.getResources().getString(R.string.kGetVerifyCode);
				if (countdown > 0) {
					getCodeButton.setTextColor(Color.GRAY);
					getCodeButton.setEnabled(false);
					getCodeButton.setText(String.format("%s(%d)", tempStr, countdown));
				} else {
					getCodeButton.setTextColor(Color.BLACK);
					getCodeButton.setEnabled(true);
					getCodeButton.setText(tempStr);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Asks for a register code for the number with an empty check code and a last argument of 0;
	 * the email controller passes 1.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, Boolean> {
		private String requestId;
		private String phone;
		private String checkCode;
		int errorCode = 0;
		/**
		 * Built on the click, so the dialog appears before execution begins; onPostExecute
		 * dismisses it on both outcomes.
		 */
		final AlertDialog dialog = DialogUtil.showProgressDialog(context, false, false);

		public RegisterTask(String requestId, String phone, String checkCode) {
			this.requestId = requestId;
			this.phone = phone;
			this.checkCode = checkCode;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = EzvizManager.getInstance().requestRegisterCode(requestId, phone, checkCode, 0);
			if (!isSuccess) {
				errorCode = ErrorManager.getInstance().getLastError();
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (result) {
				// Starts the countdown and opens the code screen with the number as
				// VERIFY_ACCOUNT, forwards the incoming TYPE, and uses request code 11.
				startCountdown();
				activity.startForResult(context, EZVIZInputCode.class, "VERIFY_ACCOUNT", phoneNumber, "TYPE",
						activity.getIntent().getStringExtra("TYPE"), 11);
			} else {
				// With no image on this screen, a failure only resets countdown and shows the
				// error.
				countdown = 0;
				DialogUtil.showErrorMessage(context, errorCode);
			}
		}
	}

	/**
	 * Asks the server from AppData to retrieve the password for the typed number or user name. A
	 * null response means failure, and the last error is recorded.
	 */
	public class RetrievePwdTask extends AsyncTask<Void, Void, RetrievePwdRespInfo> {

		private String phone;
		private String requestId;
		private String extra;
		private int errorCode = 0;
		final AlertDialog dialog = DialogUtil.showProgressDialog(context, false, false);

		public RetrievePwdTask(String requestId, String phone, String extra) {
			this.phone = phone;
			this.requestId = requestId;
			this.extra = extra;
		}

		@Override
		protected RetrievePwdRespInfo doInBackground(Void... params) {
			RetrievePwdRespInfo result = EzvizManager.getInstance().retrievePassword(AppData.getInstance().getServerAddress(), phone,
					requestId, extra);
			if (result == null) {
				errorCode = ErrorManager.getInstance().getLastError();
			}
			return result;
		}

		@Override
		protected void onPostExecute(RetrievePwdRespInfo result) {
			dialog.dismiss();
			if (result != null) {
				startCountdown();
				// On success it forwards the phone number from the response as PHONE_NUMBER next
				// to the typed value and TYPE, and uses request code 12.
				activity.startForResult(context, EZVIZInputCode.class, "VERIFY_ACCOUNT", phoneNumber, "PHONE_NUMBER",
						result.getPhoneNumber(), "TYPE", activity.getIntent().getStringExtra("TYPE"), 12);
			} else {
				countdown = 0;
				DialogUtil.showErrorMessage(context, errorCode);
			}
		}
	}
}
