/*
 * Wraps the sign-in SDK singleton: each public call forwards to Shipin7NetSDK and, on failure,
 * copies the SDK's last error into ErrorManager. login and logout drive the volatile login state,
 * which is pushed to every registered listener on the calling thread. A successful login saves the
 * SDK session id as the token in AppPreferences and logout clears it, which is the value
 * TokenManager later reads.
 */
package com.velnevel.iVMS.business.ezviz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.hikvision.shipin7sdk.Shipin7NetSDK;
import com.hikvision.shipin7sdk.bean.req.LoginInfo;
import com.hikvision.shipin7sdk.bean.resp.RetrievePwdRespInfo;
import com.velnevel.iVMS.app.CustomApplication;
import com.velnevel.iVMS.app.config.AppPreferences;
import com.velnevel.iVMS.business.event.login.LoginState;
import com.velnevel.iVMS.business.event.login.LoginStateListener;
import com.velnevel.iVMS.business.server.ServerManager;
import com.velnevel.iVMS.common.error.ErrorManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cloud account manager: login state, server choice, verify codes, registration and password
 * retrieval over the sign-in SDK. Calls block; run them off the UI thread. A failed call leaves its
 * code in ErrorManager.
 */
public class EzvizManager {
    private static EzvizManager instance;
    private volatile LoginState loginState = LoginState.EZVIZ_LOGOUT;
    /**
     * Copy-on-write so setLoginState can iterate while listeners register or unregister on other
     * threads.
     */
    private final List<LoginStateListener> listeners = new CopyOnWriteArrayList<LoginStateListener>();

    public static synchronized EzvizManager getInstance() {
        if (instance == null) {
            instance = new EzvizManager();
        }
        return instance;
    }

    public LoginState getLoginState() {
        return loginState;
    }

    public void registerLoginStateListener(LoginStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterLoginStateListener(LoginStateListener listener) {
        listeners.remove(listener);
    }

    private void setLoginState(LoginState state) {
        // The field is written before listeners run, so a listener calling getLoginState sees the
        // new state.
        loginState = state;
        for (LoginStateListener listener : listeners) {
            listener.onLoginStateChanged(state);
        }
    }

    public void setServer(Context context, String url, String appKey) {
        ServerManager.getInstance().init(context, url, appKey);
    }

    public boolean login(boolean chinaServer, LoginInfo loginInfo) {
        // Listeners hear EZVIZ_LOADING before any network work, then exactly one of EZVIZ_LOGIN or
        // EZVIZ_LOGOUT.
        setLoginState(LoginState.EZVIZ_LOADING);
        String url = chinaServer ? ServerManager.CHINA_SERVER : ServerManager.INTER_SERVER;
        // The server is re-initialised only when the chosen address differs from ServerManager's
        // current one; example: chinaServer true while the current address is INTER_SERVER
        // re-inits with CHINA_SERVER and the app key from AppConfig.
        if (!url.equals(ServerManager.getInstance().getServerAddress())) {
            setServer(CustomApplication.getInstance(), url, CustomApplication.getInstance().getAppConfig().getAppKey());
        }
        Shipin7NetSDK sdk = Shipin7NetSDK.getInstance();
        if (sdk.login(loginInfo)) {
            // The token is saved before listeners hear EZVIZ_LOGIN, so they can read it at once.
            AppPreferences.getInstance().setToken(Shipin7NetSDK.getSessionId());
            setLoginState(LoginState.EZVIZ_LOGIN);
            return true;
        }
        // The error is recorded before the state change, so listeners reacting to EZVIZ_LOGOUT
        // already find it in ErrorManager.
        recordError();
        setLoginState(LoginState.EZVIZ_LOGOUT);
        return false;
    }

    public void logout() {
        Shipin7NetSDK.getInstance().logout();
        // The token is cleared and listeners told whatever the SDK logout returned.
        AppPreferences.getInstance().setToken(null);
        setLoginState(LoginState.EZVIZ_LOGOUT);
    }

    /**
     * A new picture code for the key (the account at login, the request id when registering).
     */
    public Drawable getVerifyCodeImage(String key) {
        byte[] png = Shipin7NetSDK.getInstance().getVerifyCodeImage(key);
        if (png == null) {
            recordError();
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        return new BitmapDrawable(CustomApplication.getInstance().getResources(), bitmap);
    }

    /**
     * type 0 sends the code by SMS, 1 by email (checkCode is then the picture code of requestId).
     */
    public boolean requestRegisterCode(String requestId, String account, String checkCode, int type) {
        return check(Shipin7NetSDK.getInstance().requestRegisterCode(requestId, account, checkCode, type));
    }

    public RetrievePwdRespInfo retrievePassword(String server, String account, String requestId, String extra) {
        RetrievePwdRespInfo info = Shipin7NetSDK.getInstance().retrievePassword(server, account, requestId, extra);
        // Here failure is a null result rather than false; it still reaches the caller after the
        // error is recorded.
        if (info == null) {
            recordError();
        }
        return info;
    }

    public boolean register(String account, String password, String code) {
        return check(Shipin7NetSDK.getInstance().register(account, password, code));
    }

    public boolean resetPassword(String account, String password, String code) {
        return check(Shipin7NetSDK.getInstance().resetPassword(account, password, code));
    }

    private boolean check(boolean success) {
        if (!success) {
            recordError();
        }
        return success;
    }

    private void recordError() {
        // Reads the SDK's last error right after the failing call, before another call can replace
        // it.
        ErrorManager.getInstance().setLastError(Shipin7NetSDK.getInstance().getLastError());
    }
}
