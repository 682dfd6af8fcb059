/*
 * Two context helpers: opening the package-named private preferences file, and testing whether a
 * service class appears among running services.
 */
package com.calvetix.musicplayer.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

public class ContextUtils {

    public static SharedPreferences getPreferences(Context context) {
        // The package name plus _preferences is the same file the default shared preferences use.
        return context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Since API 26 this lists only the caller's own services; matching compares fully
        // qualified class names.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
