/*
 * Shows the big widget's views as this screen's own content, so its buttons act as the widget's
 * do, then asks for whichever audio-reading permission the running API level uses.
 */
package com.calvetix.musicplayer.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.calvetix.musicplayer.widget.BigWidget;

/**
 * The app's screen: the now-playing panel, as the big widget shows it, with its buttons.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // apply inflates the RemoteViews into real views; with a null parent they are built
        // standalone.
        setContentView(BigWidget.buildViews(this).apply(this, null));
        // PlaybackService needs to read audio from the media store.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE";
        // Before API 23 permissions are granted at install, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, 1);
        }
    }
}
