/*
 * Matches an email address against Android's Patterns.EMAIL_ADDRESS; null returns false without
 * matching.
 */
package com.velnevel.iVMS.ui.control.util;

import android.util.Patterns;

public class ValidateUtil {

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
