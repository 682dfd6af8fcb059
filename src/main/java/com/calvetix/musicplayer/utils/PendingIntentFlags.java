/*
 * Supplies the PendingIntent flags for the widgets' buttons, so a matching intent has its extras
 * updated.
 */
package com.calvetix.musicplayer.utils;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentFlags {

    /**
     * Update-current, and immutable where the API has it.
     */
    public static int getFlags() {
        // FLAG_IMMUTABLE exists from API 23 and is required from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
