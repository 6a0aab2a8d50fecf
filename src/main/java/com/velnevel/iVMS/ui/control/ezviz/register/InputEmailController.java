/*
 * Runs a screen that takes an email address, or a user name or email in EZVIZ_FORFET_PWD mode,
 * plus a code read from a verification image, and sends either a register-code request or a
 * password-retrieval request. The constructor finds the views, attaches listeners, then reads the
 * intent extras, and ends by loading the first verification image. A click on the get-code button
 * checks the input and starts RegisterTask or RetrievePwdTask on the thread pool. On success a
 * task starts a 60-second countdown on the button and opens EZVIZInputCode. On failure it shows
 * the error and reloads the image. requestId is replaced by each finished image load and read by
 * each click, while countdown is shared between the UI thread, the countdown thread and the tasks.
 */
package com.velnevel.iVMS.ui.control.ezviz.register;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.app.data.AppData;
import com.velnevel.iVMS.common.error.ErrorManager;
import com.velnevel.iVMS.business.ezviz.EzvizManager;
import com.velnevel.iVMS.ui.component.ClearEditText;
import com.velnevel.iVMS.ui.component.CustomToast;
import com.velnevel.iVMS.ui.control.util.DialogUtil;
import com.velnevel.iVMS.ui.control.util.ValidateUtil;
import com.hikvision.shipin7sdk.bean.resp.RetrievePwdRespInfo;

public class InputEmailController implements OnClickListener {
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this controller, so
	 * ticks sent from the countdown thread are handled on that thread.
	 */
	private Handler handler = new CountdownHandler();
	/**
	 * Seconds left before the button is usable again. The countdown thread lowers it, a failed
	 * task sets it to 0, and CountdownHandler reads it to pick the label.
	 */
	private int countdown;
	private EZVIZInputPhone activity;
	private Context context;
	private View view;
	private String type;
	private String account;
	/**
	 * The id sent with the next request. It starts as the load time and is overwritten each time
	 * an image load finishes.
	 */
	private String requestId;
	private Button getCodeButton;
	private RelativeLayout verifyLayout;
	private String email;
	private String code;

	private ClearEditText emailInput;
	private ClearEditText verifyCodeInput;
	private ImageView verifyImage;
	private ProgressBar verifyProgress;

	public InputEmailController(EZVIZInputPhone activity) {
		this.activity = activity;
		view = this.activity.getRootLayout();
		context = this.activity;
		// The order matters: loadArguments uses the views found by initViews, and its setText on
		// emailInput fires the watcher attached by bindListeners.
		initViews(view);
		bindListeners();
		loadArguments();
	}

	private void initViews(View view) {
		activity.getTitleView().setText(R.string.kInputEmail);

		emailInput = (ClearEditText) activity.findViewById(R.id.ce_ezviz_inputphone_nember);
		emailInput.setHint(R.string.kEmail);

		getCodeButton = (Button) activity.findViewById(R.id.btn_ezviz_inputphone_get_code);

		verifyLayout = (RelativeLayout) activity.findViewById(R.id.rl_ezviz_inputphone_verify);
		// The image-code row is shown here; InputPhoneController hides the same row.
		verifyLayout.setVisibility(View.VISIBLE);
		verifyCodeInput = (ClearEditText) activity.findViewById(R.id.ce_ezviz_inputphone_verify);
		verifyImage = (ImageView) activity.findViewById(R.id.devicemanager_image_verify_code_img);
		verifyProgress = (ProgressBar) activity.findViewById(R.id.devicemanager_load_verify_code_pb);
	}

	private void bindListeners() {

		getCodeButton.setOnClickListener(this);
		verifyImage.setOnClickListener(this);

		emailInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (emailInput.getText().toString().trim().equals("")
						|| verifyCodeInput.getText().toString().trim().equals("")) {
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
		verifyCodeInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (emailInput.getText().toString().trim().equals("")
						|| verifyCodeInput.getText().toString().trim().equals("")) {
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

		// Only this exact type changes the title and the hint. A null type keeps the email
		// defaults.
		if (type != null && type.equals("EZVIZ_FORFET_PWD")) {
			activity.getTitleView().setText(R.string.kVerifyAccount);
			emailInput.setHint(context.getResources().getString(R.string.kUserName) + "/"
					+ context.getResources().getString(R.string.kEmail));
		}
		if (account != null && !account.equals("")) {
			emailInput.setText(account);
		}

		// Recomputed here because the watchers only run when text changes, and no text is set when
		// Account is missing or empty.
		if (emailInput.getText().toString().trim().equals("")
				|| verifyCodeInput.getText().toString().trim().equals("")) {
			getCodeButton.setEnabled(false);
		} else {
			getCodeButton.setEnabled(true);
		}
		refreshVerifyImage();
	}

	protected void refreshVerifyImage() {
		// Clearing the code runs its watcher, which disables the button until a code for the new
		// image is typed.
		verifyCodeInput.setText("");
		// THREAD_POOL_EXECUTOR lets the load run alongside the request tasks instead of waiting
		// behind them on the serial default executor.
		new ImageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	protected void startCountdown() {
		// Trace: ticks are sent at 60, 59, …, 1, each followed by a one-second sleep, then one
		// tick at 0 with no sleep. The decrement to -1 then ends the loop: 61 messages over about
		// 60 seconds.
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
		case R.id.devicemanager_image_verify_code_img:
			refreshVerifyImage();
			break;
		case R.id.btn_ezviz_inputphone_get_code:
			email = emailInput.getText().toString().trim();
			// A blank email stops here with a toast, and no request or countdown starts.
			if (TextUtils.isEmpty(email)) {
				CustomToast.makeText(context, R.string.kEmailNotNull, Toast.LENGTH_LONG).show();
				break;
			}
			// The format check applies only in register mode, because the other mode also accepts
			// a user name.
			if (type != null && type.equals("EZVIZ_REGISTER")) {
				if (!ValidateUtil.isValidEmail(email)) {
					CustomToast.makeText(context, R.string.kEmailInvalid, Toast.LENGTH_LONG).show();
					break;
				}
			}

			code = verifyCodeInput.getText().toString().trim();
			if (TextUtils.isEmpty(code)) {
				CustomToast.makeText(context, R.string.kVerifyCodeNotNull, Toast.LENGTH_LONG).show();
				break;
			}
			// Any type other than EZVIZ_REGISTER goes down the password-retrieval path.
			if (type.equals("EZVIZ_REGISTER")) {
				new RegisterTask(requestId, email, code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				new RetrievePwdTask(requestId, email, code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						(Void[]) null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The label is chosen from countdown as it stands when the message is handled, not when it was
	 * sent. At 42 the button is grey, disabled and shows the label with "(42)"; at 0 or below it
	 * is black, enabled and shows the plain label.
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
	 * Each load replaces requestId when its image is shown. A request sent later carries the id of
	 * the image on screen, so the typed code has to match that image.
	 */
	protected class ImageLoadTask extends AsyncTask<Void, Void, Drawable> {
		private String imageId;

		@Override
		protected Drawable doInBackground(Void... params) {
			// The load's own time in milliseconds names the image. It reaches requestId only after
			// the image is shown.
			imageId = String.valueOf(System.currentTimeMillis());
			return EzvizManager.getInstance().getVerifyCodeImage(imageId);
		}

		@Override
		protected void onPostExecute(Drawable result) {
			requestId = imageId;
			verifyProgress.setVisibility(View.GONE);
			verifyImage.setVisibility(View.VISIBLE);
			verifyImage.setImageDrawable(result);
		}

		@Override
		protected void onPreExecute() {
			verifyProgress.setVisibility(View.VISIBLE);
			verifyImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks for a register code for the typed address with the image code and a last argument of 1,
	 * where the phone controller passes 0.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, Boolean> {

		private String requestId;
		private String phone;
		private String checkCode;
		private int errorCode = 0;
		/**
		 * The field initializer shows the progress dialog as soon as the task object is built on
		 * the click, before it executes; onPostExecute dismisses it on both outcomes.
		 */
		final AlertDialog dialog = DialogUtil.showProgressDialog(context, false, false);

		public RegisterTask(String requestId, String phone, String checkCode) {
			this.requestId = requestId;
			this.phone = phone;
			this.checkCode = checkCode;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = EzvizManager.getInstance().requestRegisterCode(requestId, phone, checkCode, 1);
			if (!isSuccess) {
				// The last error is read on the background thread right after the failed call and
				// kept for onPostExecute.
				errorCode = ErrorManager.getInstance().getLastError();
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (result) {
				// Starts the countdown and opens the code-entry screen with the email as
				// VERIFY_ACCOUNT, forwards the incoming TYPE, and uses request code 11.
				startCountdown();
				activity.startForResult(context, EZVIZInputCode.class, "VERIFY_ACCOUNT", email,
						"TYPE", activity.getIntent().getStringExtra("TYPE"), 11);
			} else {
				countdown = 0;
				DialogUtil.showErrorMessage(context, errorCode);
				// After a failure a new image is loaded, which also clears the typed code.
				refreshVerifyImage();
			}
		}
	}

	/**
	 * Sends the server address from AppData, the typed account, requestId and the image code, and
	 * treats a null response as failure.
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
				// On success it forwards the phone number from the response as PHONE_NUMBER along
				// with the email and TYPE, and uses request code 12.
				activity.startForResult(context, EZVIZInputCode.class, "VERIFY_ACCOUNT", email,
						"PHONE_NUMBER", result.getPhoneNumber(), "TYPE",
						activity.getIntent().getStringExtra("TYPE"), 12);
			} else {
				countdown = 0;
				DialogUtil.showErrorMessage(context, errorCode);
				refreshVerifyImage();
			}
		}
	}

}
