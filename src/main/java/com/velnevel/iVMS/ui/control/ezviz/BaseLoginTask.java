/*
 * Runs a cloud account login on a background thread. The constructor captures the credentials, and
 * doInBackground builds a LoginInfo and passes it to EzvizManager.login; on failure it stores
 * ErrorManager's last error in errorCode. onPostExecute then passes the Boolean result to
 * onLoginResult on the UI thread, and subclasses override that method. errorCode is written before
 * this hand-off, so the override can read it.
 */
package com.velnevel.iVMS.ui.control.ezviz;

import android.content.Context;
import android.os.AsyncTask;

import com.velnevel.iVMS.business.ezviz.EzvizManager;
import com.velnevel.iVMS.common.error.ErrorManager;
import com.hikvision.shipin7sdk.bean.req.LoginInfo;

public class BaseLoginTask extends AsyncTask {
    private Context context;
    private String account;
    private String password;
    private String verifyCode;
    private String loginExtra;
    private boolean chinaServer;
    /**
     * Stays 0 unless the login failed; an AsyncTask runs at most once, so it is never reset.
     */
    protected int errorCode = 0;

    public BaseLoginTask(Context context, String account, String password, String verifyCode, String loginExtra,
                         boolean chinaServer) {
        this.context = context;
        this.account = account;
        this.password = password;
        this.verifyCode = verifyCode;
        this.loginExtra = loginExtra;
        this.chinaServer = chinaServer;
    }

    protected Boolean login(Void... params) {
        LoginInfo loginInfo = new LoginInfo(context, account, password, verifyCode, loginExtra);
        boolean success = EzvizManager.getInstance().login(chinaServer, loginInfo);

        if (!success) {
            errorCode = ErrorManager.getInstance().getLastError();
        }

        return success;
    }

    protected void onLoginResult(Boolean success) {
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return login((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        onLoginResult((Boolean) o);
    }
}
