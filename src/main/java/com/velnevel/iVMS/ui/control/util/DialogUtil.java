/*
 * Has two static helpers. One creates an AlertDialog whose only content is a ProgressBar, applies
 * both cancel flags and shows it. The other shows a long toast with the text that ErrorManager
 * gives for an error code.
 */
package com.velnevel.iVMS.ui.control.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velnevel.iVMS.common.error.ErrorManager;
import com.velnevel.iVMS.ui.component.CustomToast;

/**
 * Dialogs shared by the account screens.
 */
public class DialogUtil {

    /**
     * Shows a wait spinner at once and returns it for the caller to dismiss.
     */
    public static AlertDialog showProgressDialog(Context context, boolean cancelable, boolean cancelOnTouchOutside) {
        // The dialog has no title and no buttons, so it closes only through dismiss or through
        // whatever the two cancel flags allow.
        AlertDialog dialog = new AlertDialog.Builder(context).setView(new ProgressBar(context)).create();
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.show();
        return dialog;
    }

    public static void showErrorMessage(Context context, int errorCode) {
        CustomToast.makeText(context, ErrorManager.getInstance().getErrorDescription(errorCode), Toast.LENGTH_LONG)
                .show();
    }
}
