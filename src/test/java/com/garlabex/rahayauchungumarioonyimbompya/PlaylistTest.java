/*
 * Checks the playlist model on its own under Robolectric. Each test builds fresh playlists through
 * the list helper, sets the repeat mode, the shuffle mode or the current index directly, then
 * calls advance or moveToPrevious. It asserts both the boolean each call returns and the index it
 * lands on. The comparison and expandability tests read only their arguments and the app's
 * string-array resources. The parcel test obtains and recycles its own Parcel, so no state passes
 * between tests.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist rules that AudioService and the screens rest on: the cursor's moves under the
 * repeat and shuffle modes, the comparisons, expandability and the track's parcel form.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Short aliases for the two reasons. The tests show they differ only under ONE_TRACK: ENDED
     * replays the same track, while MANUAL moves on.
     */
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
    private static final Playlist.AdvanceReason ENDED = Playlist.AdvanceReason.TRACK_COMPLETED;

    @Test
    public void advanceFollowsTheRepeatMode()
    {
        // A playlist with no tracks cannot advance at all.
        assertFalse(list("e").advance(MANUAL));
        // Three tracks and no current track yet. The repeat mode is left at its default, which the
        // assertions below treat as OFF.
        Playlist p = list("x", "a.mp3", "b.mp3", "c.mp3");
        assertTrue(p.advance(MANUAL));
        assertEquals("no current track: the first", 0, p.currentIndex());
        assertTrue(p.advance(ENDED));
        assertEquals(1, p.currentIndex());

        // Index 2 is the last of three, so under OFF both reasons return false and leave the
        // cursor where it is.
        p.setCurrentIndex(2);
        assertFalse(p.advance(ENDED));
        assertFalse(p.advance(MANUAL));
        assertEquals("OFF stops at the end", 2, p.currentIndex());

        // From index 2 under ONE_TRACK, ENDED stays on 2 but MANUAL wraps 2 -> 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(ENDED));
        assertEquals("ONE_TRACK repeats an ended track", 2, p.currentIndex());
        assertTrue(p.advance(MANUAL));
        assertEquals("ONE_TRACK wraps on next", 0, p.currentIndex());

        // Under ALL_TRACKS a track ending at the last index wraps to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.advance(ENDED));
        assertEquals("ALL_TRACKS wraps", 0, p.currentIndex());
    }

    @Test
    public void moveToPreviousMirrorsAdvance()
    {
        // An empty playlist has no previous track either.
        assertFalse(list("e").moveToPrevious());
        Playlist p = list("x", "a.mp3", "b.mp3", "c.mp3");
        // With no current track, the first step back lands on the last index, 2, and the next on
        // 1.
        assertTrue(p.moveToPrevious());
        assertEquals("no current track: the last", 2, p.currentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(1, p.currentIndex());

        p.setCurrentIndex(0);
        assertFalse(p.moveToPrevious());
        assertEquals("OFF stops at the start", 0, p.currentIndex());
        // moveToPrevious takes no reason, so ONE_TRACK wraps 0 -> 2 just as ALL_TRACKS would; only
        // OFF stops at the start.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.moveToPrevious());
        assertEquals("wraps unless OFF", 2, p.currentIndex());
    }

    @Test
    public void shuffledOrderVisitsEveryTrackOnce()
    {
        String[] uris = { "a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3", "f.mp3" };
        // Trials alternate between the two ways the shuffled order gets built. Even trials start
        // at indexes 0, 2 and 4 in turn (trial % 6).
        for (int trial = 0; trial < 24; trial++)
        {
            Playlist p = list("x", uris);
            p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (trial % 2 == 0)
            {
                // Shuffled with a current track: it comes first.
                p.setCurrentIndex(trial % uris.length);
                p.shuffle();
            }
            else
            {
                // Never shuffled: the first advance makes the order.
                assertTrue(p.advance(MANUAL));
            }
            // start is the first entry of the shuffled order, not necessarily index 0.
            int start = p.currentIndex();
            List<Integer> played = new ArrayList<>();
            played.add(start);
            // Repeat is OFF here, so advance returns false after the last entry of the order. The
            // loop therefore collects the whole order once.
            while (p.advance(ENDED))
                played.add(p.currentIndex());
            assertEquals(uris.length, played.size());
            assertEquals("each track once: " + played, uris.length, new HashSet<>(played).size());

            // Back through the same order, then round to the start with ALL_TRACKS.
            for (int k = played.size() - 2; k >= 0; k--)
            {
                // Stepping back must retrace the same shuffled order: k runs from 4 down to 0 for
                // six tracks.
                assertTrue(p.moveToPrevious());
                assertEquals(played.get(k).intValue(), p.currentIndex());
            }
            assertFalse(p.moveToPrevious());
            p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // Setting the index to the order's last entry must keep the shuffled order. Wrapping
            // under ALL_TRACKS then lands on start, not on index 0.
            p.setCurrentIndex(played.get(uris.length - 1));
            assertTrue(p.advance(ENDED));
            assertEquals(start, p.currentIndex());
        }
    }

    @Test
    public void comparisons()
    {
        Playlist a = list("x", "a.mp3", "b.mp3");
        Playlist sameId = list("x", "c.mp3");
        // isSamePlaylist goes by id alone: the same id with other tracks matches, while the same
        // tracks under id "y" do not.
        assertTrue(a.isSamePlaylist(sameId));
        assertFalse(a.isSamePlaylist(list("y", "a.mp3", "b.mp3")));
        assertFalse(a.isSamePlaylist(null));

        Playlist copy = list("x", "a.mp3", "b.mp3");
        assertTrue(a.isIdentical(a));
        // isIdentical fails for a copy with the same id and tracks, so it demands more than equal
        // content.
        assertFalse(a.isIdentical(copy));

        // hasSameOrder compares the track sequence. A different second uri fails, and so does a
        // one-track list with the same id.
        assertTrue(a.hasSameOrder(copy));
        assertFalse(a.hasSameOrder(list("x", "a.mp3", "c.mp3")));
        assertFalse(a.hasSameOrder(sameId));
        // Shuffled with b current, copy plays b first.
        copy.setCurrentIndex(1);
        copy.shuffle();
        assertFalse(a.hasSameOrder(copy));
    }

    @Test
    public void expandableWhenAnEntryIsARemotePlaylist()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Both arrays come from resources; the types array marks an entry as a playlist.
        assertTrue(Playlist.isExpandable(context, R.array.Audio621106_track_types, R.array.Audio621106_track_files));
        // Without a "playlist" type, an .m3u file still needs expanding.
        assertTrue(Playlist.isExpandable(context, R.array.Audio621106_track_titles, R.array.Audio621106_track_files));
        // Neither a playlist type nor a file that needs expanding is found when titles stand in
        // for both arrays.
        assertFalse(Playlist.isExpandable(context, R.array.Audio621106_track_titles, R.array.Audio621106_track_titles));
    }

    @Test
    public void audioItemSurvivesAParcel()
    {
        AudioItem live = new AudioItem("http://h/live", "Live", "On air", AudioItem.StreamType.LIVE);
        live.artist = "Artist";
        live.album = "Album";
        live.year = "2020";
        AudioItem asset = new AudioItem("track1.mp3", "Song", null, AudioItem.StreamType.ASSET);
        // Both items go into one Parcel back to back and are read in the same order after
        // rewinding to position 0.
        Parcel parcel = Parcel.obtain();
        live.writeToParcel(parcel, 0);
        asset.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem a = AudioItem.CREATOR.createFromParcel(parcel);
        AudioItem b = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Unset fields come back as null and print as "null" through string concatenation in
        // describe.
        assertEquals("http://h/live|Live|On air|Artist|Album|2020|LIVE", describe(a));
        assertEquals("track1.mp3|Song|null|null|null|null|ASSET", describe(b));
    }

    private static String describe(AudioItem i)
    {
        // Joins every field the parcel must carry, so one string comparison checks them all.
        return i.uri + "|" + i.title + "|" + i.description + "|" + i.artist + "|" + i.album + "|" + i.year
                + "|" + i.streamType;
    }

    /** A playlist of remote files, built as a playlist manager builds one. */
    private static Playlist list(String id, String... uris)
    {
        // The three arrays after the uris are passed empty; the tests rely only on the uris' order
        // and count.
        String[] none = new String[0];
        return new Playlist.PlaylistExpander(id, "Title").addTracks(uris, none, none, none).build();
    }
}
