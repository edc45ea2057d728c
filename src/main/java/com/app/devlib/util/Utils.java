/*
 * Reports whether this app's process is in the foreground by scanning the process list that
 * ActivityManager returns.
 */
package com.app.devlib.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

public class Utils {

    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            // A process counts only if it is named after the package and has foreground
            // importance; if none matches, the loop ends and false is returned.
            if (process.processName.equals(context.getPackageName())
                    && process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
