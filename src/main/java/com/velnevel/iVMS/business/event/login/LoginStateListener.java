/*
 * EzvizManager calls this synchronously inside setLoginState, on the thread that changed the
 * state, for each listener in registration order.
 */
package com.velnevel.iVMS.business.event.login;

/**
 * Told of every login state change; may be called off the UI thread.
 */
public interface LoginStateListener {
    void onLoginStateChanged(LoginState state);
}
