/*
 * Stores the most recent cloud error code for any thread to read, and maps known codes to
 * localized messages. lastError is volatile, so a code set on one thread is seen by readers on
 * other threads without locking.
 */
package com.velnevel.iVMS.common.error;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.app.CustomApplication;

/**
 * Keeps the last error code of the cloud service and turns codes into text.
 */
public class ErrorManager {
    private static ErrorManager instance;
    private volatile int lastError;

    public static synchronized ErrorManager getInstance() {
        if (instance == null) {
            instance = new ErrorManager();
        }
        return instance;
    }

    public int getLastError() {
        return lastError;
    }

    public void setLastError(int errorCode) {
        lastError = errorCode;
    }

    public String getErrorDescription(int errorCode) {
        int resId;
        switch (errorCode) {
            // Codes 101011 and 105002 share the same verify-code message.
            case 101011:
            case 105002:
                resId = R.string.kErrorVerifyCode;
                break;
            case 101012:
                resId = R.string.kErrorAccountFormat;
                break;
            case 101013:
                resId = R.string.kErrorAccountNotExist;
                break;
            case 101014:
                resId = R.string.kErrorUserNameOrPassword;
                break;
            case 101015:
                resId = R.string.kErrorVerifyCodeNeeded;
                break;
            case 101032:
                resId = R.string.kErrorAccountExist;
                break;
            case 106002:
                resId = R.string.kSMSVerifyCodePrompt;
                break;
            default:
                // Any other code falls back to a formatted text that takes the code as its
                // argument; for example, 999 gives kErrorUnknown filled with 999.
                return CustomApplication.getInstance().getString(R.string.kErrorUnknown, errorCode);
        }
        // Known codes resolve through the application's string resources, so the text follows the
        // device language.
        return CustomApplication.getInstance().getString(resId);
    }
}
