/*
 * Drives the standard-size home-screen player widget from the shared PlayerState. buildViews turns
 * the current index, song list and paused flag into a RemoteViews layout with artwork, titles and
 * button intents, and refreshWidget applies it to all instances of this provider. Taps return to
 * this class as broadcasts, and onReceive forwards the four playback actions to PlaybackService,
 * starting it when it is not running.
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

public class StandardWidget extends AppWidgetProvider {

    /**
     * Loaded from the "pref_req_code" preference in buildViews and incremented after its value is
     * used there.
     */
    static int requestCode;

    /**
     * Updates by ComponentName, so every placed widget of this provider gets the same views;
     * exceptions are printed and swallowed.
     */
    private void refreshWidget(Context context) {
        try {
            RemoteViews remoteViews = buildViews(context);
            ComponentName componentName = new ComponentName(context, StandardWidget.class);
            AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, StandardWidget.class);
        intent.setAction(action);
        // Request code 0 is shared by all actions; the differing action strings alone keep the
        // PendingIntents apart.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntentFlags.getFlags());
    }

    public static RemoteViews buildViews(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_standard);
        // Pending intent to play or pause
        PendingIntent actionPlay = createActionIntent(context, "action_play");
        // Only one of these two is attached: play while PlayerState is paused, pause otherwise.
        PendingIntent actionPause = createActionIntent(context, "action_pause");

        // button on click
        remoteViews.setOnClickPendingIntent(R.id.img_play, PlayerState.paused ? actionPlay : actionPause);
        remoteViews.setOnClickPendingIntent(R.id.img_previous, createActionIntent(context, "action_previous"));
        remoteViews.setOnClickPendingIntent(R.id.img_next, createActionIntent(context, "action_next"));

        // get last request code from shared preferences
        requestCode = ContextUtils.getPreferences(context).getInt("pref_req_code", 10);
        // Opens SplashActivity from the artwork with request code 18 plus the stored counter, e.g.
        // 18 + 10 = 28 with no saved preference.
        Intent open = new Intent(context, SplashActivity.class);
        open.setAction("action_expanded_panel");
        remoteViews.setOnClickPendingIntent(R.id.img_song, PendingIntent.getActivity(
                context, 18 + requestCode++,
                open, PendingIntentFlags.getFlags()));
        // Covers a negative index, an index at or past the end, and an empty song list; the
        // placeholder views are shown and the method returns early.
        if (PlayerState.currentIndex < 0 || PlayerState.currentIndex >= PlayerState.songs.size()) {
            remoteViews.setImageViewResource(R.id.img_song, R.drawable.ic_song_default);
            remoteViews.setImageViewResource(R.id.img_play, R.drawable.ic_play);
            remoteViews.setTextViewText(R.id.tv_title, context.getString(R.string.no_song_selected));
            remoteViews.setTextViewText(R.id.tv_artist, context.getString(R.string.no_artist));
            return remoteViews;
        } else {
            Song song = PlayerState.songs.get(PlayerState.currentIndex);
            // Click intents are already attached, so a null entry still leaves working buttons but
            // no song details.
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
                // Artwork errors leave img_song as the layout defines it instead of aborting the
                // update.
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
            // Empty or null titles and artists show fixed literal fallbacks.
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
            // Starts the service before the index and action checks, so it starts even when the
            // broadcast is then ignored.
            ArtworkLoader.startPlaybackService(context);
        }
        // check for playable position
        if (PlayerState.currentIndex < 0 || PlayerState.currentIndex >= PlayerState.songs.size()) {
            // Without a valid song only the superclass sees the broadcast, which acts on standard
            // widget actions alone.
            super.onReceive(context, intent);
            return;
        }
        // get song
        Song song = PlayerState.songs.get(PlayerState.currentIndex);
        String action = intent.getAction();
        // A missing action or null song ends handling without reaching the superclass.
        if (action == null || song == null) {
            return;
        }
        // These actions go to the service unchanged; anything else, such as the update broadcast
        // that leads to onUpdate, goes to the superclass.
        if (action.equals("action_play") || action.equals("action_pause")
                || action.equals("action_next") || action.equals("action_previous")) {

            // intent for media service
            Intent serviceIntent = new Intent(context, PlaybackService.class);
            serviceIntent.setAction(action);

            // Android O and later need startForegroundService for a service not yet running, and
            // that service must then call startForeground.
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
        // Refreshes all instances together instead of only the given ids.
        refreshWidget(context);
    }
}
