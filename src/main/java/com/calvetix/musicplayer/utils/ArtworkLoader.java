/*
 * Two static helpers for the widgets: one decodes an album's cover from the media store's
 * album-art URI, the other starts PlaybackService in the way the running API level allows.
 */
package com.calvetix.musicplayer.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.calvetix.musicplayer.service.PlaybackService;

import java.io.IOException;
import java.io.InputStream;

public class ArtworkLoader {

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * The album's art from the media store, or null when it has none.
     */
    public static Bitmap loadArtwork(Context context, long albumId) {
        Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static void startPlaybackService(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        try {
            // From API 26 this start obliges the service to call startForeground, which
            // PlaybackService does on every start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
