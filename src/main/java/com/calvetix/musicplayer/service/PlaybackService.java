/*
 * Runs as a started foreground service that owns the single MediaPlayer and drives the shared
 * PlayerState. Each start loads the music list from the media store while it is empty, applies the
 * intent's action only when songs exist, then always posts the notification and pushes fresh views
 * to both widget classes, which read PlayerState. Releasing the player always marks PlayerState
 * paused, so the two stay in step. onStartCommand runs on the main thread, and no locking is used.
 */
package com.calvetix.musicplayer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;

import com.calvetix.mp3.musicplayer.R;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.utils.PlayerState;
import com.calvetix.musicplayer.widget.BigWidget;
import com.calvetix.musicplayer.widget.StandardWidget;

import java.io.IOException;

/**
 * Plays the media store's songs. Each start may carry one of the widgets' four actions; after it
 * both widgets are refreshed.
 */
public class PlaybackService extends Service {

    private static final String CHANNEL_ID = "playback";

    private MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the store holds no music the list stays empty, so the query runs again on every
        // start.
        if (PlayerState.songs.isEmpty()) {
            loadSongs();
        }
        // A start with no action still falls through to the notification and widget refresh below.
        String action = intent == null ? null : intent.getAction();
        // With no songs every action is ignored, since play and move index into the list.
        if (action != null && !PlayerState.songs.isEmpty()) {
            switch (action) {
                case "action_play":
                    play();
                    break;
                case "action_pause":
                    // The player is kept, not released, so the next play resumes at the same
                    // position.
                    if (player != null) {
                        player.pause();
                    }
                    PlayerState.paused = true;
                    break;
                case "action_next":
                    move(1);
                    break;
                case "action_previous":
                    move(-1);
                    break;
            }
        }
        // Called on every start, even one with no action, because a service started with
        // startForegroundService must call startForeground; id 1 makes each call replace the same
        // notification.
        startForeground(1, buildNotification());
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manager.updateAppWidget(new ComponentName(this, BigWidget.class), BigWidget.buildViews(this));
        manager.updateAppWidget(new ComponentName(this, StandardWidget.class),
                StandardWidget.buildViews(this));
        // Not recreated after the process is killed; all state lives in static fields.
        return START_NOT_STICKY;
    }

    private void loadSongs() {
        // This column order fixes the cursor indexes 0 to 3 read below.
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID};
        // Keeps rows whose IS_MUSIC is not 0, dropping non-music audio such as ringtones; no sort
        // order is given, so the list follows the provider's order.
        try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"}, null)) {
            // query may return null, in which case nothing is added.
            while (cursor != null && cursor.moveToNext()) {
                PlayerState.songs.add(new Song(cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getLong(3)));
            }
        }
        // Set to 0 even when nothing loaded; the empty checks before each action and in the
        // notification keep that index from being used.
        PlayerState.currentIndex = 0;
    }

    /**
     * Plays the current song, resuming where it was paused.
     */
    private void play() {
        // A live player already holds the current song, possibly paused, so start resumes it; a
        // new one is built only on first play or after a release.
        if (player == null) {
            long id = PlayerState.songs.get(PlayerState.currentIndex).getId();
            player = new MediaPlayer();
            try {
                player.setDataSource(this,
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
                // Synchronous prepare blocks the calling main thread until the source is ready.
                player.prepare();
            } catch (IOException e) {
                // The half-built player is dropped so the next play retries from scratch, and
                // paused stays true.
                e.printStackTrace();
                releasePlayer();
                return;
            }
        }
        player.start();
        PlayerState.paused = false;
    }

    /**
     * Moves the current song by step, wrapping round the list, and plays it.
     */
    private void move(int step) {
        int size = PlayerState.songs.size();
        // Adding size before the modulo keeps the index non-negative: at 0 of 3 songs, previous
        // gives (0 - 1 + 3) % 3 = 2; at 2, next gives (2 + 1 + 3) % 3 = 0.
        PlayerState.currentIndex = (PlayerState.currentIndex + step + size) % size;
        // The old player must go so play builds one for the new song; moving therefore starts
        // playback even from paused.
        releasePlayer();
        play();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        PlayerState.paused = true;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        // Channels exist from API 26; recreating the same channel on each start leaves it
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Guards against reading index 0 or -1 of an empty list.
        String title = PlayerState.songs.isEmpty() ? getString(R.string.no_song_selected)
                : PlayerState.songs.get(PlayerState.currentIndex).getTitle();
        return builder.setSmallIcon(R.drawable.ic_play).setContentTitle(title).build();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }
}
