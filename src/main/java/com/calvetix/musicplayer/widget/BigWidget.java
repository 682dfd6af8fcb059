/*
 * Drives a large home-screen player widget from the shared PlayerState. buildViews reads the
 * current index, the song list and the paused flag to fill a RemoteViews layout, and refreshWidget
 * pushes that layout to every instance of this provider. Button taps come back to this class as
 * broadcasts, and onReceive relays play, pause, next and previous to PlaybackService, starting it
 * first when it is not running.
 */
package com.calvetix.musicplayer.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.calvetix.mp3.musicplayer.R;
import com.calvetix.musicplayer.activity.SplashActivity;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.service.PlaybackService;
import com.calvetix.musicplayer.utils.PendingIntentFlags;
import com.calvetix.musicplayer.utils.ArtworkLoader;
import com.calvetix.musicplayer.utils.ContextUtils;
import com.calvetix.musicplayer.utils.PlayerState;

public class BigWidget extends AppWidgetProvider {

    /**
     * Set from preferences on each buildViews call; the post-increment there leaves it one above
     * the value just used.
     */
    static int requestCode;

    /**
     * Targets all widgets of this provider through its ComponentName; any failure is printed and
     * the widget keeps its previous views.
     */
    private void refreshWidget(Context context) {
        try {
            RemoteViews remoteViews = buildViews(context);
            ComponentName componentName = new ComponentName(context, BigWidget.class);
            AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, BigWidget.class);
        intent.setAction(action);
        // Each action uses request code 0, so these PendingIntents differ only by action string,
        // which is enough for the system to keep one per action.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntentFlags.getFlags());
    }

    public static RemoteViews buildViews(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_big);
        // Pending intent to play or pause
        PendingIntent actionPlay = createActionIntent(context, "action_play");
        // The play button sends play while paused and pause while playing, matching the icon
        // chosen further down.
        PendingIntent actionPause = createActionIntent(context, "action_pause");

        // button on click
        remoteViews.setOnClickPendingIntent(R.id.img_play, PlayerState.paused ? actionPlay : actionPause);
        remoteViews.setOnClickPendingIntent(R.id.img_previous, createActionIntent(context, "action_previous"));
        remoteViews.setOnClickPendingIntent(R.id.img_next, createActionIntent(context, "action_next"));

        // get last request code from shared preferences
        requestCode = ContextUtils.getPreferences(context).getInt("pref_req_code", 10);
        // The artwork opens SplashActivity with request code 18 plus the stored value, for example
        // 28 when the preference is absent and defaults to 10.
        Intent open = new Intent(context, SplashActivity.class);
        open.setAction("action_expanded_panel");
        remoteViews.setOnClickPendingIntent(R.id.img_song, PendingIntent.getActivity(
                context, 18 + requestCode++,
                open, PendingIntentFlags.getFlags()));
        // Any index outside the list, including every index into an empty list, shows the
        // placeholder artwork, a play icon and the no-song texts.
        if (PlayerState.currentIndex < 0 || PlayerState.currentIndex >= PlayerState.songs.size()) {
            remoteViews.setImageViewResource(R.id.img_song, R.drawable.ic_song_default);
            remoteViews.setImageViewResource(R.id.img_play, R.drawable.ic_play);
            remoteViews.setTextViewText(R.id.tv_title, context.getString(R.string.no_song_selected));
            remoteViews.setTextViewText(R.id.tv_artist, context.getString(R.string.no_artist));
            return remoteViews;
        } else {
            Song song = PlayerState.songs.get(PlayerState.currentIndex);
            // Returns with only the click intents set, so images and texts stay as the layout
            // defines them.
            if (song == null) {
                return remoteViews;
            }
            try {
                Bitmap bitmap = ArtworkLoader.loadArtwork(context, song.getAlbumId());
                if (bitmap != null) {
                    remoteViews.setImageViewBitmap(R.id.img_song, bitmap);
                } else {
                    remoteViews.setImageViewResource(R.id.img_song, R.drawable.ic_song_default);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            if (!PlayerState.paused) {
                remoteViews.setImageViewResource(R.id.img_play, R.drawable.ic_pause);
            } else {
                remoteViews.setImageViewResource(R.id.img_play, R.drawable.ic_play);
            }

            // setting titles for widget
            String title = song.getTitle();
            // Null or empty metadata falls back to fixed literals, not the resource strings used
            // when no song is selected.
            remoteViews.setTextViewText(R.id.tv_title, TextUtils.isEmpty(title)
                    ? "Song Unknown" : title);
            String artist = song.getArtist();
            remoteViews.setTextViewText(R.id.tv_artist, TextUtils.isEmpty(artist)
                    ? "Unknown" : artist);
        }
        return remoteViews;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }

        // start media service if not already running
        if (!ContextUtils.isServiceRunning(context, PlaybackService.class)) {
            // Runs before any check, so even a broadcast that is ignored below starts the service.
            ArtworkLoader.startPlaybackService(context);
        }
        // check for playable position
        if (PlayerState.currentIndex < 0 || PlayerState.currentIndex >= PlayerState.songs.size()) {
            // Standard widget broadcasts still reach the superclass here; button actions, which
            // the superclass does not handle, have no effect.
            super.onReceive(context, intent);
            return;
        }
        // get song
        Song song = PlayerState.songs.get(PlayerState.currentIndex);
        String action = intent.getAction();
        // Dropped without calling the superclass.
        if (action == null || song == null) {
            return;
        }
        if (action.equals("action_play") || action.equals("action_pause")
                || action.equals("action_next") || action.equals("action_previous")) {

            // intent for media service
            Intent serviceIntent = new Intent(context, PlaybackService.class);
            serviceIntent.setAction(action);

            // From Android O a service not reported as running is started with
            // startForegroundService, and the service then has to call startForeground.
            if (!ContextUtils.isServiceRunning(context, PlaybackService.class)) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    context.startService(serviceIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            super.onReceive(context, intent);
        }
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Update all instances of this widget
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The appWidgetIds are not used; every instance is refreshed at once.
        refreshWidget(context);
    }
}
