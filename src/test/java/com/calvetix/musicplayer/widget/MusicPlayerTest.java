/*
 * Robolectric tests that drive the player end to end: launching the activity, placing and updating
 * both widgets, pressing their buttons and tapping the art. PlayerState is static, so setUp resets
 * it before each test. press replays a button by firing its PendingIntent, draining the main
 * looper so the widget receivers run, then feeding the last recorded service start into one shared
 * PlaybackService controller, because Robolectric records startService calls without running the
 * service. A fake provider registered under the media authority supplies songs and album art.
 */
package com.calvetix.musicplayer.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetix.mp3.musicplayer.R;
import com.calvetix.musicplayer.activity.SplashActivity;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.service.PlaybackService;
import com.calvetix.musicplayer.utils.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a fresh instance per test, so each test gets one created service whose player
     * field persists across its presses.
     */
    private final ServiceController<PlaybackService> service =
            Robolectric.buildService(PlaybackService.class).create();

    @Before
    public void setUp() {
        // A fresh list also drops songs an earlier test loaded into the static field.
        PlayerState.songs = new ArrayList<>();
        PlayerState.currentIndex = -1;
        PlayerState.paused = true;
    }

    @Test
    public void startsFromLauncherAndPlacesWidgets() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With no songs the activity shows the big widget's placeholder title.
        assertEquals("No song selected", text(Robolectric.buildActivity(SplashActivity.class,
                launch).setup().get().getWindow().getDecorView(), R.id.tv_title));
        // The home screen places both widgets and updates them; with no song each still
        // refreshes, and starts PlaybackService, whose refresh shows the placeholders.
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        int[] ids = {home.createWidget(BigWidget.class, R.layout.widget_big),
                home.createWidget(StandardWidget.class, R.layout.widget_standard)};
        // Zeroed so the assertions below see only what this update's broadcast adds.
        BigWidget.requestCode = StandardWidget.requestCode = 0;
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        // Draining the looper delivers the broadcast to both widget receivers.
        shadowOf(app.getMainLooper()).idle();
        assertEquals(11, BigWidget.requestCode);
        assertEquals(11, StandardWidget.requestCode);
        // The widget update started PlaybackService with no action; press(null) replays that start
        // so the service refreshes the widgets.
        assertNull(press(null).getAction());
        // views rebuilds both widgets from PlayerState, which the service left empty, so both show
        // placeholders.
        for (View view : views()) {
            assertEquals(R.drawable.ic_song_default, image(view, R.id.img_song));
            assertEquals(R.drawable.ic_play, image(view, R.id.img_play));
            assertEquals("No song selected", text(view, R.id.tv_title));
            assertEquals("No artist", text(view, R.id.tv_artist));
        }
    }

    @Test
    public void widgetsShowCurrentSongAndFallbacksAndUpdate() {
        // Registers the fake store so album 7's artwork resolves to an image.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        select(new Song(1, "Song A", "Artist A", 7));
        PlayerState.paused = false;
        for (View view : views()) {
            assertEquals("Song A", text(view, R.id.tv_title));
            assertEquals("Artist A", text(view, R.id.tv_artist));
            // Album 7 has art in the fake provider, so the default image is replaced.
            assertNotEquals(R.drawable.ic_song_default, image(view, R.id.img_song));
            assertEquals(R.drawable.ic_pause, image(view, R.id.img_play));
        }
        // Empty title and null artist exercise the widgets' fallbacks; album 8 names a missing
        // file, so openFile throws and the default image shows.
        select(new Song(2, "", null, 8));
        for (View view : views()) {
            assertEquals("Song Unknown", text(view, R.id.tv_title));
            assertEquals("Unknown", text(view, R.id.tv_artist));
            assertEquals(R.drawable.ic_song_default, image(view, R.id.img_song));
        }
        BigWidget.requestCode = 0;
        // Addressed to BigWidget alone, so only its counter is checked.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, BigWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(11, BigWidget.requestCode);
    }

    @Test
    public void buttonsDrivePlaybackService() throws Exception {
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Row 12 has is_music 0 and is skipped, leaving three songs in insertion order: One, Two,
        // Three.
        media.add(11, "One", 1);
        media.add(12, "Ringtone", 0);
        media.add(13, "Two", 1);
        media.add(14, "Three", 1);
        // Gives every source a 60000 ms duration and no preparation delay, so prepare completes at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(song -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer the service creates, to count them below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // With no song loaded the press only starts the service, which loads the songs.
        press(BigWidget.createActionIntent(app, "action_play"));
        assertEquals(3, PlayerState.songs.size());
        // Loading set currentIndex to 0, so both widgets now show the first song, still paused.
        assertEquals("One", text(views().get(0), R.id.tv_title));
        assertEquals(R.drawable.ic_play, image(views().get(1), R.id.img_play));

        // Songs now exist, so this press reaches the service as action_play and playback begins.
        press(StandardWidget.createActionIntent(app, "action_play"));
        assertEquals(R.drawable.ic_pause, image(views().get(0), R.id.img_play));
        press(BigWidget.createActionIntent(app, "action_pause"));
        assertEquals(R.drawable.ic_play, image(views().get(1), R.id.img_play));
        press(BigWidget.createActionIntent(app, "action_play"));
        // Resuming after a pause reuses the existing player, so only one was ever created.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // The foreground notification's title follows the current song.
        assertEquals("One", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));

        // From One, two nexts pass Two to reach Three; a third wraps to One, and previous wraps
        // back to Three.
        press(StandardWidget.createActionIntent(app, "action_next"));
        press(BigWidget.createActionIntent(app, "action_next"));
        assertEquals("Three", text(views().get(0), R.id.tv_title));
        press(BigWidget.createActionIntent(app, "action_next"));
        assertEquals("One", text(views().get(1), R.id.tv_title));
        press(StandardWidget.createActionIntent(app, "action_previous"));
        assertEquals("Three", text(views().get(0), R.id.tv_title));
        // Moving starts playback, so the service is not paused.
        assertFalse(PlayerState.paused);
        // Destroying releases the player, which marks PlayerState paused.
        service.destroy();
        assertTrue(PlayerState.paused);
    }

    @Test
    public void artOpensSplashActivity() {
        for (View view : views()) {
            // Tapping the art in either widget opens SplashActivity with the expanded-panel
            // action.
            view.findViewById(R.id.img_song).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals("action_expanded_panel", started.getAction());
            assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void splashShowsSongAndItsPlayButtonReachesService() {
        select(new Song(1, "Song A", "Artist A", 7));
        // The activity shows the big widget's views, so it reflects the selected song.
        View view = Robolectric.buildActivity(SplashActivity.class).setup().get()
                .getWindow().getDecorView();
        assertEquals("Song A", text(view, R.id.tv_title));
        assertEquals("Artist A", text(view, R.id.tv_artist));
        view.findViewById(R.id.img_play).performClick();
        shadowOf(app.getMainLooper()).idle();
        assertEquals("action_play", shadowOf(app).getAllStartedServices().get(1).getAction());
    }

    /**
     * Sends a button's broadcast, if any, then runs PlaybackService with the last intent that
     * started it.
     */
    private Intent press(PendingIntent button) throws PendingIntent.CanceledException {
        // A null button replays whatever start was recorded last.
        if (button != null) {
            button.send();
        }
        shadowOf(app.getMainLooper()).idle();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Only the newest start is replayed; if the button started nothing, an older intent runs
        // again.
        Intent last = started.get(started.size() - 1);
        // Fails unless the intent resolves to a service declared in the manifest, as a real start
        // requires.
        assertNotNull(app.getPackageManager().resolveService(last, 0));
        // Runs onStartCommand on the shared controller, as the system would after startService.
        service.withIntent(last).startCommand(0, 0);
        return last;
    }

    private static void select(Song song) {
        // Appends and makes the new song current, so earlier songs stay in the list but are not
        // shown.
        PlayerState.songs.add(song);
        PlayerState.currentIndex = PlayerState.songs.size() - 1;
    }

    /**
     * What each widget shows now: BigWidget's views, then StandardWidget's.
     */
    private List<View> views() {
        // apply inflates the RemoteViews each provider builds, giving real views to inspect.
        return List.of(BigWidget.buildViews(app).apply(app, null),
                StandardWidget.buildViews(app).apply(app, null));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int image(View view, int id) {
        // Robolectric records which resource a drawable was built from, so icons are compared by
        // resource id.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Stands in for the phone's media store: songs in an in-memory table; album 7 alone has art.
     */
    public static class MediaProvider extends ContentProvider {

        /**
         * A null path gives an in-memory database that lives as long as the provider.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT,"
                    + " album_id INTEGER, is_music INTEGER)");
            return true;
        }

        void add(long id, String title, int isMusic) {
            // Every row gets artist Artist and album 1, which has no art.
            db.execSQL("INSERT INTO audio VALUES (?, ?, 'Artist', 1, ?)",
                    new Object[]{id, title, isMusic});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            // Passes the service's projection and IS_MUSIC selection straight to SQLite; the
            // table's column names match the media store's column names.
            return db.query("audio", projection, selection, args, null, null, order);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only album 7 maps to a real image; any other id names a missing file, so open throws
            // FileNotFoundException and the loader returns null.
            String art = uri.getLastPathSegment().equals("7") ? "ic_play.png" : "none";
            return ParcelFileDescriptor.open(new File("src/main/res/drawable", art),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String s, String[] args) { return 0; }
    }
}
