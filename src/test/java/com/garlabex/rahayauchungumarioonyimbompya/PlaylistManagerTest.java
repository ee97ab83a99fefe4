/*
 * Runs the three playlist manager services through EXPAND, LOAD, SAVE and CANCEL intents built as
 * the screens build them, and checks how PlaylistExpander handles remote .pls and .m3u lists. The
 * three managers offer the same operations under different static method names. MANAGERS therefore
 * wraps each one in a Manager of method references plus its action, broadcast, file and id names,
 * and each test loops over all three with the same steps. setUp subscribes one local receiver to
 * the five broadcasts of every manager. await takes each matching broadcast off the shared
 * received list, so a later wait for the same name only succeeds on a new broadcast.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The three playlist managers (job 9), run through their intents as the screens build them, and
 * the playlist file and expander rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String PKG = "com.garlabex.rahayauchungumarioonyimbompya";
    /**
     * Extra names are the same for all managers, while actions and broadcasts carry each manager's
     * own Audio prefix.
     */
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";
    private static final String HOST = "http://audio.example.test:" + AppHost.PORT;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;

    /** One playlist manager, reached under the names it declares. */
    private static final class Manager
    {
        final String n;
        /**
         * Service class that each intent is addressed to.
         */
        final Class<? extends Service> type;
        /**
         * Access to the manager's static playlist slot, its load status and its service-side load
         * intent, each bound to that manager's own method names.
         */
        final Supplier<Playlist> playlist;
        final Consumer<Playlist> handOver;
        final Function<ContextWrapper, LoadStatus> status;
        final BiFunction<Context, String, Intent> serviceLoadIntent;

        Manager(String n, Class<? extends Service> type, Supplier<Playlist> playlist, Consumer<Playlist> handOver,
                Function<ContextWrapper, LoadStatus> status, BiFunction<Context, String, Intent> serviceLoadIntent)
        {
            this.n = n;
            this.type = type;
            this.playlist = playlist;
            this.handOver = handOver;
            this.status = status;
            this.serviceLoadIntent = serviceLoadIntent;
        }

        String name(String kind, String what)
        {
            // For kind "broadcast" and what "PLAYLIST_SAVED" this yields PKG + ".Audio" + n +
            // ".PlaylistManager.broadcast.PLAYLIST_SAVED".
            return PKG + ".Audio" + n + ".PlaylistManager." + kind + "." + what;
        }

        String file()
        {
            // Saved-list file name in app storage.
            return "Audio" + n + "_playlist.json";
        }

        String id()
        {
            // Playlist id that every broadcast and loaded list is checked against.
            return PKG + ".Audio" + n;
        }

        @Override
        public String toString()
        {
            // Simple class name, used as the prefix of assertion messages.
            return type.getSimpleName();
        }
    }

    /**
     * Method references smooth over the differing names (loadStatus, readStatus and getStatus;
     * getLoadedPlaylist and getCurrentPlaylist; createLoadIntent and buildLoadIntent).
     */
    private static final Manager[] MANAGERS = {
            new Manager("621106", Audio621106_PlaylistManager.class, Audio621106_PlaylistManager::getLoadedPlaylist,
                    Audio621106_PlaylistManager::setLoadedPlaylist, Audio621106_PlaylistManager::loadStatus,
                    Audio621106_PlaylistManager::createLoadIntent),
            new Manager("621107", Audio621107_PlaylistManager.class, Audio621107_PlaylistManager::getLoadedPlaylist,
                    Audio621107_PlaylistManager::setLoadedPlaylist, Audio621107_PlaylistManager::readStatus,
                    Audio621107_PlaylistManager::buildLoadIntent),
            new Manager("621108", Audio621108_PlaylistManager.class, Audio621108_PlaylistManager::getCurrentPlaylist,
                    Audio621108_PlaylistManager::setCurrentPlaylist, Audio621108_PlaylistManager::getStatus,
                    Audio621108_PlaylistManager::createLoadIntent) };

    private Application app;
    /**
     * Copy-on-write, so find's iteration cannot fail if a broadcast is added or await removes an
     * entry while it runs.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Registers all five broadcast names for every manager in one filter, so one receiver
        // serves all three.
        for (Manager m : MANAGERS)
            for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR" })
                filter.addAction(m.name("broadcast", b));
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandFetchesTheRemotePlaylistThenSavesIt() throws Exception
    {
        for (Manager m : MANAGERS)
        {
            // Each manager expands its resource arrays, fetching remote lists from AppHost's host,
            // into six tracks and then saves them to its file.
            expand(m);
            Intent expanded = await(m, "PLAYLIST_EXPANDED");
            assertEquals(m.id(), expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(m.file(), await(m, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            // Once saved, the status is SAVED and the file exists in app storage.
            assertEquals(m + " status", LoadStatus.SAVED, m.status.apply(app));
            Playlist list = m.playlist.get();
            assertEquals(m + " id", m.id(), list.id);
            assertEquals(m + " folder", "Audio" + m.n + "/playlist_1068784_612866_" + m.n, list.folder);
            assertEquals(m + " tracks", 6, list.size());
            // Index 0 comes from an asset entry, index 3 is live, index 4 is the remote file URL,
            // and index 5 is a FILE entry whose title comes from the fetched list.
            assertEquals(AudioItem.StreamType.ASSET, list.itemAt(0).streamType);
            assertEquals(AudioItem.StreamType.LIVE, list.itemAt(3).streamType);
            assertEquals(HOST + "/files/remote.mp3", list.itemAt(4).uri);
            assertEquals("Dan Rivers - Extra Song", list.itemAt(5).title);
            assertEquals(AudioItem.StreamType.FILE, list.itemAt(5).streamType);
            assertTrue(m + " saved file", app.getFileStreamPath(m.file()).isFile());
        }
    }

    @Test
    public void loadReportsFreshStaleAndMissingFiles() throws Exception
    {
        for (Manager m : MANAGERS)
        {
            // With no file yet, LOAD answers PLAYLIST_NOT_LOADED with STATUS NOT_FOUND.
            load(m, ONE_DAY);
            assertEquals(m + "", "NOT_FOUND", await(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(LoadStatus.NOT_FOUND, m.status.apply(app));

            // SAVE writes the list handed over, LOAD within its age brings it back.
            Playlist.PlaylistExpander screenList = new Playlist.PlaylistExpander(app).withTracks(app,
                    array(m, "files"), array(m, "titles"), array(m, "descriptions"), array(m, "types"));
            // The screen list, built without expansion, gets the manager's id and ALL_TRACKS
            // repeat before it is handed over for SAVE to write.
            screenList.id = m.id();
            screenList.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            m.handOver.accept(screenList.build());
            app.startService(new Intent(m.name("action", "SAVE"), null, app, m.type)
                    .putExtra(EXTRA + "FILENAME", m.file()));
            assertEquals(m.file(), await(m, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            // Empties the slot so that the following LOAD can be seen to fill it.
            m.handOver.accept(null);
            load(m, ONE_DAY);
            Intent loaded = await(m, "PLAYLIST_LOADED");
            assertEquals(m.id(), loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(m + " status", LoadStatus.FRESH, m.status.apply(app));
            Playlist list = m.playlist.get();
            // The saved list keeps five tracks, item 4 is still the unexpanded .m3u URL, and the
            // repeat mode survives.
            assertEquals(m + " tracks", 5, list.size());
            assertEquals(HOST + "/lists/more.m3u", list.itemAt(4).uri);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);

            // Two days old: stale for a one-day limit, still loaded by the service's intent (age 0).
            assertTrue(app.getFileStreamPath(m.file()).setLastModified(System.currentTimeMillis() - 2 * ONE_DAY));
            // Empties the slot again, so a null after the stale LOAD shows that nothing was
            // loaded.
            m.handOver.accept(null);
            load(m, ONE_DAY);
            assertEquals(m + "", "STALE", await(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(LoadStatus.STALE, m.status.apply(app));
            assertNull(m + " nothing loaded", m.playlist.get());
            // The manager's own factory for the intent that AudioService sends.
            app.startService(m.serviceLoadIntent.apply(app, m.file()));
            await(m, "PLAYLIST_LOADED");
            assertEquals(5, m.playlist.get().size());
        }
    }

    @Test
    public void unreadableFileIsAnErrorNotALoadInFlight() throws Exception
    {
        for (Manager m : MANAGERS)
        {
            // Replaces the saved list with HTML, so reading it fails.
            try (OutputStream out = app.openFileOutput(m.file(), Context.MODE_PRIVATE))
            {
                out.write("<html>not a playlist".getBytes("UTF-8"));
            }
            load(m, ONE_DAY);
            // An unreadable file must end as PLAYLIST_NOT_LOADED with ERROR_LOADING, not be left
            // showing a load in progress.
            assertEquals(m + "", "ERROR_LOADING", await(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(LoadStatus.ERROR_LOADING, m.status.apply(app));
        }
    }

    @Test
    public void cancelBreaksOffAnExpansionUnderWay() throws Exception
    {
        // A proxy that takes the request for the remote playlist and never answers it.
        try (ServerSocket proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress()))
        {
            // Accepted client sockets, kept open until the finally block so that no fetch sees its
            // connection close before CANCEL.
            List<Socket> held = new ArrayList<>();
            // These system properties route the managers' HTTP fetches through the loopback proxy;
            // they are cleared in finally so other tests connect directly.
            System.setProperty("http.proxyHost", proxy.getInetAddress().getHostAddress());
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            try
            {
                // A 20 ms accept timeout keeps each requested poll short, so runUntil keeps
                // turning the looper between polls.
                proxy.setSoTimeout(20);
                for (Manager m : MANAGERS)
                {
                    expand(m);
                    // Polls until the manager's request reaches the proxy, so that CANCEL arrives
                    // while the fetch is still under way.
                    assertTrue(m + " fetching", AppHost.runUntil(() -> requested(proxy, held), 10000));
                    assertEquals(LoadStatus.EXPANDING, m.status.apply(app));
                    // CANCEL must yield ERROR within 5 s, far under await's 20 s limit, with
                    // STATUS and status both CANCELLED_EXPANDING.
                    long start = System.currentTimeMillis();
                    app.startService(new Intent(m.name("action", "CANCEL"), null, app, m.type));
                    Intent error = await(m, "ERROR");
                    assertTrue(m + " broken off", System.currentTimeMillis() - start < 5000);
                    assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
                    assertEquals(m.id(), error.getStringExtra(EXTRA + "PLAYLIST_ID"));
                    assertEquals(LoadStatus.CANCELLED_EXPANDING, m.status.apply(app));
                    // After a cancel there is no PLAYLIST_EXPANDED broadcast and no saved file.
                    assertNull(find(m, "PLAYLIST_EXPANDED"));
                    assertFalse(app.getFileStreamPath(m.file()).exists());
                }
            }
            finally
            {
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
                for (Socket s : held)
                    s.close();
            }
        }
    }

    @Test
    public void expanderReadsPlsListsAndSkipsListsItCannotFetch() throws Exception
    {
        // The expansion happens during build: the .pls gives two tracks, the missing .m3u gives
        // none, and the asset stays, so 2 + 0 + 1 = 3 items.
        Playlist list = new Playlist.PlaylistExpander("id", "title").addTracks(
                new String[] { HOST + "/lists/more.pls", HOST + "/lists/missing.m3u", "track1.mp3" },
                new String[] { "PLS", "Missing", "Song" }, new String[] { "", "", "" },
                new String[] { "playlist", "playlist", "asset" }).build();
        assertEquals(3, list.size());
        assertEquals(HOST + "/files/remote.mp3", list.itemAt(0).uri);
        assertEquals("Dan Rivers - Extra Song", list.itemAt(1).title);
        assertEquals(AudioItem.StreamType.FILE, list.itemAt(1).streamType);
        assertEquals("track1.mp3", list.itemAt(2).uri);
    }

    /** Hands the manager the screen's empty shell and asks it to expand and save, as the screens do. */
    private void expand(Manager m)
    {
        // An empty shell with source AUTOMATIC, the screen's folder and the manager's id, handed
        // to the manager before EXPAND, as the screens do.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.folder = "Audio" + m.n + "/playlist_1068784_612866_" + m.n;
        shell.source = Playlist.PlaylistSource.AUTOMATIC;
        shell.id = m.id();
        m.handOver.accept(shell.build());
        // SAVE_AFTER_EXPANDING makes the manager write FILENAME after it sends PLAYLIST_EXPANDED.
        app.startService(new Intent(m.name("action", "EXPAND"), null, app, m.type)
                .putExtra(EXTRA + "FILES_RES_ID", array(m, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(m, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(m, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(m, "types"))
                .putExtra(EXTRA + "FILENAME", m.file())
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void load(Manager m, long maxAge)
    {
        // MAX_AGE_MILLISECS is how old the file may be before LOAD reports STALE instead of
        // loading it.
        app.startService(new Intent(m.name("action", "LOAD"), null, app, m.type)
                .putExtra(EXTRA + "FILENAME", m.file()).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private int array(Manager m, String kind)
    {
        // Looks up the Audio<n>_track_<kind> array by name; getIdentifier returns 0 if there is no
        // such array.
        return app.getResources().getIdentifier("Audio" + m.n + "_track_" + kind, "array", app.getPackageName());
    }

    /** Waits for the manager's broadcast and takes it off the received list. */
    private Intent await(Manager m, String broadcast) throws InterruptedException
    {
        // runUntil's result is ignored; if the wait times out, assertNotNull reports it with the
        // manager and broadcast name.
        AppHost.runUntil(() -> find(m, broadcast) != null, 20000);
        Intent intent = find(m, broadcast);
        assertNotNull(m + " " + broadcast, intent);
        // Removing the broadcast lets a later await for the same name match only a newer one.
        received.remove(intent);
        return intent;
    }

    private Intent find(Manager m, String broadcast)
    {
        // Exact match against the manager's full broadcast name.
        for (Intent intent : received)
            if (m.name("broadcast", broadcast).equals(intent.getAction()))
                return intent;
        return null;
    }

    /** True once a request has reached the proxy; the connection is held open unanswered. */
    private static boolean requested(ServerSocket proxy, List<Socket> held)
    {
        // Each call accepts at most one connection within the 20 ms timeout, and a timeout means
        // no request yet; the accepted socket is kept open and never answered, and readLine is
        // non-null once the request line has arrived.
        try
        {
            Socket s = proxy.accept();
            held.add(s);
            return new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII")).readLine() != null;
        }
        catch (SocketTimeoutException e)
        {
            return false;
        }
        catch (java.io.IOException e)
        {
            // Any other I/O failure ends the test with an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
