/*
 * Drives AudioService with PLAY, PAUSE, STOP, PREV and NEXT intents and with direct calls, as the
 * screens and playlist managers drive it. It checks the state, track, position and error
 * broadcasts the service sends, its foreground notification, and how a PLAY carrying a playlist
 * manager's load intent brings in a saved list. setUp installs AppHost, takes the service instance
 * and records every local broadcast under the package's broadcast prefix in broadcasts; count,
 * first, last and states read that record. Track position and track ends advance as the main
 * looper is idled, through endTrack, idleFor or AppHost.runUntil. Tests clear broadcasts by hand
 * where they need to look only at what follows.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven through its intents, as the screens and the playlist managers drive it, and
 * the broadcasts that the screens follow.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Package prefix for the service's actions, broadcasts and extras.
     */
    private static final String P = "com.garlabex.rahayauchungumarioonyimbompya.";
    /**
     * Playlist id used by the screen's list; the notification's content intent is expected to open
     * this same class.
     */
    private static final String ID = Audio621106.class.getName();
    /**
     * Folder set on every expander here, the same way the launcher screen sets it.
     */
    private static final String FOLDER = "Audio621106/playlist_1068784_612866_621106";
    /**
     * Saved-playlist file that the Audio621106 manager expands into and loads from.
     */
    private static final String FILE = "Audio621106_playlist.json";

    private Application app;
    private AudioService service;
    /**
     * Every subscribed broadcast in arrival order, cleared only where a test does so explicitly.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
        service = AppHost.service(AudioService.class).get();
        IntentFilter filter = new IntentFilter();
        // Subscribes to the five broadcast names under the package's broadcast prefix;
        // CATEGORY_DEFAULT is added so broadcasts carrying that category still match.
        for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED",
                "POSITION_CHANGED", "ERROR" })
            filter.addAction(P + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Tap on a row: the screen hands over its list and plays; pause, resume, seek, restart and stop follow. */
    @Test
    public void playPauseResumeSeekAndStop() throws Exception
    {
        service.setPlaylist(screenList());
        // setContinuePlayback(false) is repeated before each PLAY in this test, just as a screen
        // does each time it hands over.
        service.setContinuePlayback(false);
        send(play(1));
        await(AudioService.PlaybackState.Playing);
        // A fresh track sends Preparing and then Playing; TRACK_CHANGED carries index 1 and the
        // now-playing text carries its title.
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Morning Tune", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // Every track is given AppHost.TRACK_MILLIS of media, so that is the duration reported.
        assertEquals(AppHost.TRACK_MILLIS, service.getDuration());
        ShadowService shadow = shadowOf(service);
        Notification notification = shadow.getLastForegroundNotification();
        assertFalse(shadow.isForegroundStopped());
        assertEquals("Morning Tune", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent must name the activity class given by ID.
        assertEquals(ID, shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Ten seconds of looper time while playing put the position at 10000, which the resume
        // below must keep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        send(action("PAUSE"));
        await(AudioService.PlaybackState.Paused);
        // Pausing drops foreground status but leaves the notification in place.
        assertTrue(shadow.isForegroundStopped());
        assertFalse(shadow.getNotificationShouldRemoved());
        // The screen, reopened, hands over again; its play button resumes the paused track.
        service.setContinuePlayback(false);
        // PLAY of the paused index resumes it: the states gain Paused and Playing, there is no
        // second TRACK_CHANGED, and the position stays 10000.
        send(play(1));
        await(AudioService.PlaybackState.Playing);
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
        assertEquals(1, count("TRACK_CHANGED"));
        assertEquals(10000, service.getCurrentPosition());

        // The seek is reported through SEEK_POSITION; runUntil's result is not checked here,
        // because the next assert fails if no broadcast came.
        service.seekTo(30000);
        AppHost.runUntil(() -> last("POSITION_CHANGED") != null, 5000);
        assertEquals(30000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(30000, service.getCurrentPosition());
        // A tap on the playing row starts it over.
        service.setContinuePlayback(false);
        // PLAY of the index that is already playing restarts it, so TRACK_CHANGED reaches two and
        // the position returns to 0.
        send(play(1));
        assertTrue(AppHost.runUntil(() -> count("TRACK_CHANGED") == 2 && service.isPlaying(), 5000));
        assertEquals(0, service.getCurrentPosition());

        // STOP removes the notification and releases the media, after which the position reads -1.
        send(action("STOP"));
        await(AudioService.PlaybackState.Stopped);
        assertTrue(shadow.getNotificationShouldRemoved());
        assertFalse(service.hasMedia());
        assertEquals(-1, service.getCurrentPosition());
    }

    /** PREV and NEXT move through the list; a track's end follows the repeat mode. */
    @Test
    public void prevNextAndTrackEndFollowTheList() throws Exception
    {
        Playlist list = screenList();
        service.setPlaylist(list);
        send(play(0));
        await(AudioService.PlaybackState.Playing);
        // Each step waits for both the list index and isPlaying, because the index can move before
        // the new track has started.
        send(action("NEXT"));
        assertTrue(AppHost.runUntil(() -> list.currentIndex() == 1 && service.isPlaying(), 5000));
        send(action("PREV"));
        assertTrue(AppHost.runUntil(() -> list.currentIndex() == 0 && service.isPlaying(), 5000));
        // At the start with repeat OFF, PREV keeps the track playing.
        send(action("PREV"));
        // A 100 ms plain wait gives any change from the extra PREV time to arrive; TRACK_CHANGED
        // stays at three (PLAY, NEXT, PREV).
        AppHost.runUntil(() -> false, 100);
        assertEquals(3, count("TRACK_CHANGED"));
        assertEquals("track1.mp3", service.getCurrentItem().uri);

        // With repeat OFF, the end of track 0 moves on to track 1, making the fourth
        // TRACK_CHANGED.
        endTrack();
        assertTrue(AppHost.runUntil(() -> list.currentIndex() == 1 && service.isPlaying(), 5000));
        // ONE_TRACK replays index 1, so TRACK_CHANGED goes from four to five while the index stays
        // at 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        endTrack();
        assertTrue(AppHost.runUntil(() -> count("TRACK_CHANGED") == 5 && service.isPlaying(), 5000));
        assertEquals(1, list.currentIndex());

        // The last track's end with repeat OFF stops, and the notification goes.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Index 4 is the last of the screen list's five tracks.
        send(play(4));
        await(AudioService.PlaybackState.Playing);
        endTrack();
        await(AudioService.PlaybackState.Stopped);
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        // After the stop, the index stays on the last track.
        assertEquals(4, list.currentIndex());
    }

    /**
     * PLAY naming a playlist the service doesn't hold, or holds from before an expansion: the
     * playlist manager loads the saved list and the service plays TRACK_INDEX of it.
     */
    @Test
    public void playLoadsThePlaylistThroughItsManager() throws Exception
    {
        // No saved list: the manager answers PLAYLIST_NOT_LOADED and the service reports it.
        send(managedPlay(1));
        // The error message is the error_no_playlist string; no playlist is kept and the service
        // stays stopped.
        assertTrue(AppHost.runUntil(() -> last("ERROR") != null, 10000));
        assertEquals(app.getString(R.string.error_no_playlist), last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertNull(service.getPlaylist());
        assertTrue(service.isStopped());

        // The screen's list is held; the manager expands it anew and saves it.
        Playlist held = screenList();
        // The same list object is held by both the service and the manager, as after a screen's
        // hand-over.
        service.setPlaylist(held);
        Audio621106_PlaylistManager.setLoadedPlaylist(held);
        // EXPAND with SAVE_AFTER_EXPANDING makes the manager build the six-track list from the
        // resource arrays and write it to FILE.
        send(new Intent(P + "Audio621106.PlaylistManager.action.EXPAND", null, app, Audio621106_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio621106_track_files)
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621106_track_titles)
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621106_track_descriptions)
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621106_track_types)
                .putExtra(P + "PlaylistManager.extra.FILENAME", FILE)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
        // Waits for the manager's SAVED status, so the file exists before the play that needs it.
        assertTrue(AppHost.runUntil(() -> Audio621106_PlaylistManager.loadStatus(app) == LoadStatus.SAVED, 10000));

        // Index 5 exists only in the expanded list, which the service now loads and plays.
        broadcasts.clear();
        // Index 5 lies past the held five-track list, so the service must load FILE through
        // PLAYLIST_LOAD_INTENT before it can play.
        send(managedPlay(5));
        await(AudioService.PlaybackState.Playing);
        // The first now-playing text after the clear must be "Extra Song", the same text as this
        // intent's TITLE extra.
        assertEquals("Extra Song", first("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        Playlist loaded = service.getPlaylist();
        // The loaded list is a new object with the same id and six tracks; index 5 is the remote
        // extra.mp3.
        assertNotSame(held, loaded);
        assertEquals(ID, loaded.id);
        assertEquals(6, loaded.size());
        assertEquals("http://audio.example.test:8421/files/extra.mp3", service.getCurrentItem().uri);

        // A list that is held and up to date is played without reloading.
        send(managedPlay(0));
        // Index 0 of the loaded list plays, and assertSame shows that no reload replaced the list.
        assertTrue(AppHost.runUntil(() -> "track1.mp3".equals(service.getCurrentItem().uri) && service.isPlaying(), 5000));
        assertSame(loaded, service.getPlaylist());
    }

    /** A missing file, or a stream that fails while playing, gives ERROR and stops. */
    @Test
    public void unplayableTrackGivesError() throws Exception
    {
        String broken = "http://audio.example.test:8421/files/broken.mp3";
        // Every data source gets TRACK_MILLIS of media; only the broken URL also gets an error
        // scheduled 1000 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
            if (source.equals(DataSource.toDataSource(broken)))
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        // Two tracks: an asset name that the folder does not hold, and the broken URL.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Test");
        expander.folder = FOLDER;
        service.setPlaylist(expander.addTracks(new String[] { "missing.mp3", broken },
                new String[] { "Lost Song", "Broken Song" }, new String[] { "", "" },
                new String[] { "asset", "url" }).build());

        // The missing asset fails before it plays, giving an ERROR that names its title and
        // leaving the service stopped.
        send(play(0));
        assertTrue(AppHost.runUntil(() -> last("ERROR") != null, 5000));
        assertEquals("Unable to play Lost Song", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        broadcasts.clear();
        send(play(1));
        await(AudioService.PlaybackState.Playing);
        // Two seconds of play pass the 1000 ms error offset; the service must then stop, release
        // its media and remove the notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(AppHost.runUntil(() -> last("ERROR") != null, 5000));
        assertEquals("Unable to play Broken Song", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertFalse(service.hasMedia());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    /** The launcher screen's list as it builds it from its resource arrays. */
    private Playlist screenList()
    {
        // Builds the five-track list from the Audio621106 resource arrays, with the same id and
        // folder the screen uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Audio621106");
        expander.folder = FOLDER;
        return expander.withTracks(app, R.array.Audio621106_track_files, R.array.Audio621106_track_titles,
                R.array.Audio621106_track_descriptions, R.array.Audio621106_track_types).build();
    }

    private Intent action(String name)
    {
        // Explicit service intent for audio.action.<name>.
        return new Intent(P + "audio.action." + name, null, app, AudioService.class);
    }

    private Intent play(int index)
    {
        // PLAY carrying the list index in TRACK_INDEX.
        return action("PLAY").putExtra(P + "extra.TRACK_INDEX", index);
    }

    /** PLAY as the screen's download path builds it, with the playlist manager's load intent. */
    private Intent managedPlay(int index)
    {
        // The manager's LOAD intent for FILE, wrapped as a PendingIntent; IdAllocator.next gives
        // each call its own request code, since PendingIntents with an equal intent and code would
        // be reused with their old extras.
        Intent load = Audio621106_PlaylistManager.createLoadIntent(app, FILE);
        return play(index).putExtra(P + "extra.PLAYLIST_ID", ID)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio621106_PlaylistManager.getPrefix())
                .putExtra(P + "extra.TITLE", index == 5 ? "Extra Song" : "Morning Song")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdAllocator.next(), load, 0));
    }

    private void send(Intent intent)
    {
        // Starts the service with the intent; its handling shows up only once the looper is run,
        // so every check below waits first.
        app.startService(intent);
    }

    private void await(AudioService.PlaybackState state) throws InterruptedException
    {
        // Fails with the state's name if it is not reached within 5 s.
        assertTrue("state " + state, AppHost.runUntil(() -> service.getPlaybackState() == state, 5000));
    }

    /** Plays the current track to its end. */
    private void endTrack()
    {
        // One millisecond past TRACK_MILLIS, so the completion falls inside the idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 1));
    }

    private List<String> states()
    {
        // The STATE extra of every STATE_CHANGED, in order, such as [Preparing, Playing].
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(intent.getStringExtra(P + "extra.STATE"));
        return states;
    }

    private int count(String name)
    {
        // Exact action match, so names such as ERROR do not pick up other actions that end the
        // same way.
        int n = 0;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "broadcast." + name))
                n++;
        return n;
    }

    private Intent first(String name)
    {
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "broadcast." + name))
                return intent;
        return null;
    }

    private Intent last(String name)
    {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "broadcast." + name))
                found = intent;
        return found;
    }
}
