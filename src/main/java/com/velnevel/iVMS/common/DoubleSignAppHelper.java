/*
 * Scans the launcher activities for another package that has this app's label or its launcher
 * activity class name, and shows one long toast naming the first match. The first loop finds this
 * app's own launcher activity name. The second loop tests every other package against that name
 * and the label.
 */
package com.velnevel.iVMS.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.ui.component.CustomToast;

import java.util.List;

/**
 * Warns when a second copy of this app (same name or same launcher screen, other package and so other
 * signature) is installed: both would sign in to the same devices and cloud account.
 */
public class DoubleSignAppHelper {

    public static void check(Context context) {
        PackageManager pm = context.getPackageManager();
        String ownPackage = context.getPackageName();
        String label = context.getApplicationInfo().loadLabel(pm).toString();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);
        // Stays null if this app has no launcher entry; then only the label can match, because
        // equals(null) is false.
        String ownActivity = null;
        for (ResolveInfo info : apps) {
            // If this package has several launcher activities, the last one listed wins.
            if (ownPackage.equals(info.activityInfo.packageName)) {
                ownActivity = info.activityInfo.name;
            }
        }
        for (ResolveInfo info : apps) {
            String pkg = info.activityInfo.packageName;
            if (!ownPackage.equals(pkg) && (label.equals(info.loadLabel(pm).toString())
                    || info.activityInfo.name.equals(ownActivity))) {
                CustomToast.makeText(context, context.getString(R.string.main_double_sign_app, label, pkg),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}
