/*
 * EzvizManager starts at EZVIZ_LOGOUT and passes through EZVIZ_LOADING while a login runs.
 */
package com.velnevel.iVMS.business.event.login;

/**
 * State of the cloud account login, shared by the login panel and the main menu.
 */
public enum LoginState {
    EZVIZ_LOGIN, EZVIZ_LOGOUT, EZVIZ_LOADING
}
