/*
 * Runs menu-driven features of each of the three screens through Robolectric, with AppHost
 * installed before every test. The open helper builds a screen and waits until six rows show and
 * the screen's saved playlist file exists, so each test starts from a loaded list. Track info is
 * reached through openTrackInfo, which long-presses a row and picks the item from the context
 * menu. trackInfo then waits while the progress dialog (id 3) gives way to the info dialog (id 2).
 * A local HttpServer answering 404 stands for a live stream whose status page is missing.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The menu jobs of each of the three screens, run through the screen as the app joins them: track
 * info from a row's context menu, refresh of an expandable list, and the menu items that open the
 * app's other screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenMenuTest
{
    /** Tags AppHost gives each screen's asset tracks: artist, album, year. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // Each row pairs a screen class with the artist, album and year its row 0 asset track must
        // show.
        return Arrays.asList(new Object[][] {
                { Audio621106.class, new String[] { "Anna Field", "First Light", "2011" } },
                { Audio621107.class, new String[] { "Ben Stone", "River Days", "2012" } },
                { Audio621108.class, new String[] { "Cara Lake", "Hill Road", "2013" } } });
    }

    /**
     * The info dialog joins its lines with the platform line separator, so expected texts are
     * built with it.
     */
    private static final String NL = System.getProperty("line.separator");
    private final Class<? extends Activity> screen;
    private final String[] assetTags;

    public ScreenMenuTest(Class<? extends Activity> screen, String[] assetTags)
    {
        this.screen = screen;
        this.assetTags = assetTags;
    }

    @Before
    public void setUp() throws Exception
    {
        // Runs before each test and for each screen parameter.
        AppHost.install();
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception
    {
        Activity a = open(screen, null);
        View asset = trackInfo(a, 0);
        assertEquals(Arrays.asList(assetTags), tags(asset));
        // Row 2 carries the same remote tags on every screen, unlike row 0, whose tags differ per
        // screen.
        assertEquals(Arrays.asList("Dan Rivers", "Far Away", "2014"), tags(trackInfo(a, 2)));
        View live = trackInfo(a, 3);
        // For the live row the title is the item's title, a blank line, then the title taken from
        // the stream's status page.
        assertEquals(item(a, 3).title + NL + NL + "Example Radio - Remote Song", text(live, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 3 of 9 unique" + NL + "Peak listeners: 12" + NL
                + "Max listeners: 100" + NL + "Bitrate: 8 kbps", text(live, R.id.shoutcast_text));
        // Artist, album and year are hidden for the live stream, whose info comes from the status
        // page instead.
        assertEquals(View.GONE, live.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void streamWithoutStatusPageIsLookedUpOnce() throws Exception
    {
        AtomicInteger lookups = new AtomicInteger();
        // Port 0 takes a free loopback port. Every request is counted and answered 404 with no
        // body (length -1).
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.createContext("/", exchange ->
        {
            lookups.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        bare.start();
        try
        {
            Activity a = open(screen, null);
            // Repoints the live row at the bare server. This works because item returns the object
            // the screen looks up.
            item(a, 3).uri = "http://localhost:" + bare.getAddress().getPort() + "/live";
            View info = trackInfo(a, 3);
            // One lookup was made; with no status page, the dialog shows the plain title and hides
            // the stream status text.
            assertEquals(1, lookups.get());
            assertEquals(item(a, 3).title, text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            // Only 07 and 08 remember a stream whose status page was bad.
            if (screen == Audio621106.class)
                return;
            // A second look at the same row must show the info dialog straight away, with no
            // progress dialog. No further request may reach the server within 500 ms; runUntil
            // returning false means the condition never held.
            openTrackInfo(a, 3);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog again = shadowOf(a).getDialogById(2);
            assertTrue(again.isShowing());
            assertEquals(item(a, 3).title, text(again.getWindow().getDecorView(), R.id.title_text));
            assertNull(shadowOf(a).getDialogById(3));
            assertFalse(AppHost.runUntil(() -> lookups.get() > 1, 500));
        }
        finally
        {
            // Stopped in finally so the port is released even when an assertion fails.
            bare.stop(0);
        }
    }

    /** A screen turned while it looks up an asset's tags, before its list is loaded again, shows them. */
    @Test
    public void trackInfoLookupGoesOnAcrossRotation() throws Exception
    {
        // The test keeps the controller so that it can recreate the screen mid-lookup.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Activity a = controller.get();
        assertTrue(AppHost.runUntil(() -> rows(a).getChildCount() == 6, 10000));
        openTrackInfo(a, 0);
        // Recreation happens right after the look-up starts, before the info dialog has shown.
        controller.recreate();
        Activity b = controller.get();
        // The system shows the saved progress dialog again; Robolectric keeps no managed dialogs.
        b.showDialog(3);
        assertTrue(AppHost.runUntil(() -> shadowOf(b).getDialogById(2) != null
                && shadowOf(b).getDialogById(2).isShowing(), 10000));
        assertEquals(Arrays.asList(assetTags), tags(shadowOf(b).getDialogById(2).findViewById(R.id.scrollview)));
    }

    @Test
    public void refreshExpandsAndSavesPlaylist() throws Exception
    {
        Activity a = open(screen, null);
        File saved = a.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        // Deleting the saved file lets the wait below tell that refresh wrote it again.
        assertTrue(saved.delete());
        MenuItem refresh = optionsMenu(a).findItem(R.id.refresh);
        assertTrue(a.onOptionsItemSelected(refresh));
        // While expanding, the refresh item shows a ProgressBar as its action view.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // Refresh hands the work to a service started with the playlist manager's expand action.
        Intent expand = shadowOf(a.getApplication()).peekNextStartedService();
        assertTrue(expand.getAction().endsWith(".PlaylistManager.action.EXPAND"));
        // Done once the progress view is cleared and the playlist file is back.
        assertTrue(AppHost.runUntil(() -> refresh.getActionView() == null && saved.isFile(), 10000));
        assertEquals(6, rows(a).getChildCount());
    }

    @Test
    public void menuOpensTheOtherScreens() throws Exception
    {
        Activity a = open(screen, null);
        MenuBuilder menu = optionsMenu(a);
        int opened = 0;
        // The resource array lists the screens' class names; the loop skips the one under test.
        for (String name : a.getResources().getStringArray(R.array.activity_000_classes))
        {
            if (name.equals(screen.getName()))
                continue;
            Class<? extends Activity> other = Class.forName(name).asSubclass(Activity.class);
            // The resource name is built from the class name, so it is looked up by name at run
            // time.
            String title = string(a, other.getSimpleName() + "_activity_title");
            MenuItem entry = null;
            for (int i = 0; i < menu.size(); i++)
                if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
                    entry = menu.getItem(i);
            assertNotNull(title, entry);
            // Selecting the item must start the named screen. That screen is then opened with the
            // very intent that was started.
            assertTrue(a.onOptionsItemSelected(entry));
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(name, started.getComponent().getClassName());
            Activity b = open(other, started);
            assertEquals(title, String.valueOf(b.getTitle()));
            String[] titles = b.getResources().getStringArray(
                    b.getResources().getIdentifier(other.getSimpleName() + "_track_titles", "array", b.getPackageName()));
            // The opened screen's first row must show the first entry of its own track titles
            // array.
            assertEquals(titles[0], ((TextView) rows(b).getChildAt(0).findViewById(R.id.row_title)).getText().toString());
            opened++;
        }
        // Two holds when the array lists this screen and two others.
        assertEquals(2, opened);
    }

    private static Activity open(Class<? extends Activity> type, Intent intent) throws Exception
    {
        // setup carries the screen through create, start and resume before the wait.
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        File saved = a.getFileStreamPath(type.getSimpleName() + "_playlist.json");
        // Waits up to 10 s for the list and its saved file, so every test begins after loading and
        // saving are done.
        assertTrue(AppHost.runUntil(() -> rows(a).getChildCount() == 6 && saved.isFile(), 10000));
        return a;
    }

    /** The options menu as the window builds it. */
    private static MenuBuilder optionsMenu(Activity a)
    {
        MenuBuilder menu = new MenuBuilder(a);
        assertTrue(a.onCreateOptionsMenu(menu));
        // Also calls onPrepareOptionsMenu, so item state set there is in place as the window would
        // show it.
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses the row, picks "Track info" and returns the info dialog's view once it shows. */
    private static View trackInfo(Activity a, int row) throws Exception
    {
        openTrackInfo(a, row);
        // Right after the pick only the progress dialog shows; the info dialog appears once the
        // look-up finishes.
        assertTrue(shadowOf(a).getDialogById(3).isShowing());
        assertNull(shadowOf(a).getDialogById(2));
        assertTrue(AppHost.runUntil(() -> shadowOf(a).getDialogById(2) != null
                && shadowOf(a).getDialogById(2).isShowing(), 10000));
        assertNull(shadowOf(a).getDialogById(3));
        Dialog info = shadowOf(a).getDialogById(2);
        View view = info.findViewById(R.id.scrollview);
        // Robolectric prepares a dialog only when it creates it, so the next look-up gets a new one.
        a.removeDialog(2);
        return view;
    }

    private static void openTrackInfo(Activity a, int row)
    {
        assertTrue(rows(a).getChildAt(row).performLongClick());
        // The long press shows the context menu as an AlertDialog, which is the latest dialog
        // shown.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        String label = a.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < items.getCount(); i++)
            if (label.equals(String.valueOf(((MenuItem) items.getItem(i)).getTitle())))
            {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        // Reached only if no context menu item has the track info label.
        throw new AssertionError("No track info item");
    }

    private static List<String> tags(View info)
    {
        return Arrays.asList(text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text));
    }

    private static String text(View view, int id)
    {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    private static AudioItem item(Activity a, int row)
    {
        // Returns the adapter's own item, so changing its fields changes what later look-ups use.
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    private static ViewGroup rows(Activity a)
    {
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String string(Activity a, String name)
    {
        Resources res = a.getResources();
        // Resolves a string resource whose name is known only at run time.
        return res.getString(res.getIdentifier(name, "string", a.getPackageName()));
    }
}
