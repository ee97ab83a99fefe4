/*
 * Runs playback through each of the three screens, checking the screen's views against the state
 * of the AudioService. The service is built before every test after AppHost.install, and the tests
 * read playing, paused, stopped, position and current index from it. open builds the screen and
 * keeps its controller, so a test can take the screen through its lifecycle while playback goes
 * on. Time moves only when the main looper is idled: finishTrack idles for AppHost.TRACK_MILLIS so
 * the current track ends.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The player jobs of each of the three screens, run through the screen as the app joins it: open,
 * play, shuffle and repeat, and playback with the screen closed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {
                { Audio621106.class, R.string.Audio621106_activity_title },
                { Audio621107.class, R.string.Audio621107_activity_title },
                { Audio621108.class, R.string.Audio621108_activity_title } });
    }

    private final Class<? extends Activity> screen;
    private final int titleId;
    /**
     * Replaced by each call to open; a test may reopen the screen from an intent.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private AudioService service;

    public ScreenPlaybackTest(Class<? extends Activity> screen, int titleId)
    {
        this.screen = screen;
        this.titleId = titleId;
    }

    @Before
    public void setUp() throws Exception
    {
        AppHost.install();
        // The service exists before any screen opens, and every assertion reads it.
        service = AppHost.service(AudioService.class).get();
    }

    @Test
    public void opensWithExpandedPlaylistAndControls() throws Exception
    {
        String json = screen.getSimpleName() + "_playlist.json";
        // Each test starts with no saved playlist file for the screen.
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath(json).exists());
        open(null);
        assertEquals(activity.getString(titleId), String.valueOf(activity.getTitle()));
        // Row 5 appears only after the playlist has been expanded.
        assertEquals("Dan Rivers - Extra Song", rowTitle(5));
        assertTrue(AppHost.runUntil(() -> activity.getFileStreamPath(json).exists(), 10000));
        // Until a row is tapped, the screen shows no track, 0:00 and the play button.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertControls(false);
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
            assertTrue(activity.findViewById(id).isShown() && ((ImageView) activity.findViewById(id)).getDrawable() != null);
    }

    @Test
    public void playsTappedRowAndFollowsTheControls() throws Exception
    {
        open(null);
        tapRow(0);
        awaitPlaying(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(rowTitle(0), text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        // The seek bar's range equals the track length in milliseconds.
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        assertTrue(seekBar.isEnabled());
        assertControls(true);
        // The playing row shows the play icon as its marker; a paused row shows the pause icon.
        assertEquals(android.R.drawable.ic_media_play, marker(0));

        click(R.id.pause);
        assertTrue(AppHost.runUntil(() -> service.isPaused(), 5000));
        assertControls(false);
        assertEquals(android.R.drawable.ic_media_pause, marker(0));
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time blinks: hidden or shown after 500 ms, and back after
        // another 500 ms.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, time.getVisibility());

        click(R.id.play);
        awaitPlaying(0);
        // Resuming ends the blinking with the time visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        awaitPlaying(1);
        assertEquals(rowTitle(1), text(R.id.track_title));
        assertEquals(android.R.drawable.ic_media_play, marker(1));
        // Only the current row carries a marker; the previous row's marker is cleared.
        assertEquals(0, marker(0));
        click(R.id.prev);
        awaitPlaying(0);

        // Calls the listener as a user drag would, with fromUser true, to seek to 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // The result is ignored; the call is made for the queued work it lets run before the
        // position is read.
        AppHost.runUntil(() -> false, 0);
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        assertTrue(AppHost.runUntil(() -> service.isStopped(), 5000));
        assertControls(false);
        // Stopping resets the time to 0:00 and clears the row marker.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, marker(0));

        // An unplayable file stops playback and its error stays on the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                "http://audio.example.test:" + AppHost.PORT + "/files/remote.mp3"), new IOException("404"));
        String error = "Unable to play " + rowTitle(2);
        tapRow(2);
        assertTrue(AppHost.runUntil(() -> service.isStopped() && error.equals(text(R.id.track_title)), 5000));
    }

    @Test
    public void shuffleAndRepeatAreStoredAndFollowedAtTrackEnd() throws Exception
    {
        open(null);
        SharedPreferences prefs = activity.getSharedPreferences(
                "com.garlabex.rahayauchungumarioonyimbompya.AudioActivity", Context.MODE_PRIVATE);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle indicator toggles, here from SHUFFLE back to SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // From OFF, one click on the repeat indicator gives ONE_TRACK and the repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, resId(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()));
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // The options menu reflects the stored modes as checked items.
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked() && menu.findItem(R.id.shuffle_mode_off).isChecked());
        tapRow(0);
        awaitPlaying(0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        finishTrack();
        awaitPlaying(0);
        // ONE_TRACK restarts row 0 from its beginning when it ends, so the position is near 0.
        assertTrue(service.getCurrentPosition() < 1000);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        tapRow(5);
        awaitPlaying(5);
        // Under ALL_TRACKS the last row, 5, wraps to row 0 when it ends.
        finishTrack();
        awaitPlaying(0);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_off));
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        tapRow(5);
        awaitPlaying(5);
        // Under OFF the last row ending stops playback.
        finishTrack();
        assertTrue(AppHost.runUntil(() -> service.isStopped(), 5000));
        assertControls(false);

        // With shuffle on, a tapped row starts an order in which every row plays once.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        tapRow(0);
        awaitPlaying(0);
        Set<Integer> played = new HashSet<>(Arrays.asList(0));
        // Each ended track must move to a new index, and played.add returns false on a repeat. Six
        // distinct rows therefore prove a full shuffled order.
        while (played.size() < 6)
        {
            int last = service.getPlaylist().currentIndex();
            finishTrack();
            assertTrue(AppHost.runUntil(() -> service.isPlaying() && service.getPlaylist().currentIndex() != last, 5000));
            assertTrue(played.add(service.getPlaylist().currentIndex()));
        }
        // Repeat is still OFF, so the end of the order stops playback.
        finishTrack();
        assertTrue(AppHost.runUntil(() -> service.isStopped(), 5000));
    }

    @Test
    public void playsOnWithScreenClosedAndNotificationReopensIt() throws Exception
    {
        open(null);
        tapRow(0);
        awaitPlaying(0);
        String title = rowTitle(1);
        // The screen is fully closed; the service must keep playing and move on to row 1.
        controller.pause().stop().destroy();
        finishTrack();
        awaitPlaying(1);
        assertFalse(shadowOf(service).isStoppedBySelf());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification tracks the new track's title.
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(service).isForegroundStopped());
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), reopen.getComponent().getClassName());
        // The notification's intent reopens this screen and marks that it came from the
        // notification.
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        notification.contentIntent.send();
        // The reopened screen must take the track, time and controls from the running service.
        open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(title, text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertControls(true);
        assertEquals(android.R.drawable.ic_media_play, marker(1));
    }

    private void open(Intent intent) throws InterruptedException
    {
        // setup runs create, start and resume. The wait for six rows means the list has loaded
        // before any tap.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        assertTrue(AppHost.runUntil(() -> rows().getChildCount() == 6, 10000));
    }

    private void awaitPlaying(int index) throws InterruptedException
    {
        // Polls up to 5 s until the service plays the given index.
        assertTrue("playing " + index, AppHost.runUntil(() -> service.isPlaying()
                && service.getPlaylist().currentIndex() == index, 5000));
    }

    /** Plays the service's track to its end. */
    private static void finishTrack()
    {
        // Idling the main looper for one track length lets the player reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS));
    }

    private ViewGroup rows()
    {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private void tapRow(int index)
    {
        // The row must accept the click; it starts playback of that row.
        assertTrue(rows().getChildAt(index).performClick());
    }

    private String rowTitle(int index)
    {
        return String.valueOf(((TextView) rows().getChildAt(index).findViewById(R.id.row_title)).getText());
    }

    /** The drawable resource shown as the row's state, 0 for none. */
    private int marker(int index)
    {
        return resId(((ImageView) rows().getChildAt(index).findViewById(R.id.row_state)).getDrawable());
    }

    private static int resId(Drawable drawable)
    {
        // Robolectric records the resource a drawable was made from; 0 stands for no drawable.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private void click(int id)
    {
        assertTrue(activity.findViewById(id).performClick());
    }

    private String text(int id)
    {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private void assertControls(boolean playing)
    {
        // Play and pause are never shown together.
        assertEquals(!playing, activity.findViewById(R.id.play).isShown());
        assertEquals(playing, activity.findViewById(R.id.pause).isShown());
    }
}
