/*
 * Thin wrappers that pass a string resource id or a text, with a duration, straight to
 * Toast.makeText. The caller still has to show the result.
 */
package com.velnevel.iVMS.ui.component;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's toast.
 */
public class CustomToast {

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
