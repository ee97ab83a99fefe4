/*
 * Drives AudioCacheService under Robolectric, both with action intents and with direct calls on
 * the instance that AppHost holds, and checks the cache map, the files on disk and the foreground
 * notification. setUp installs AppHost before each test and registers two receivers. A plain
 * receiver counts how often the autoplay PendingIntent fires. A local receiver collects every
 * cache event into events. Each test waits by letting AppHost.runUntil turn the looper until the
 * expected event has arrived. events is never cleared within a test, so count gives running
 * totals, which is why the save checks expect one SAVED and then two.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService run through its intents and bound calls, downloading from the stand-in media host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Package prefix on which every action, broadcast and extra name in this class is built by
     * plain concatenation.
     */
    private static final String X = "com.garlabex.rahayauchungumarioonyimbompya.";
    /**
     * The test expects the downloaded bytes to equal stubs/mediahost/www/files/remote.mp3 byte for
     * byte, so that is the content served at this path on AppHost's port.
     */
    private static final String REMOTE = "http://audio.example.test:" + AppHost.PORT + "/files/remote.mp3";
    private static final String PLAY = "test.PLAY";
    /**
     * Every local cache broadcast received during one test, in arrival order; await and count scan
     * it by action suffix.
     */
    private final List<Intent> events = new ArrayList<>();
    private Application app;
    private PendingIntent play;
    /**
     * Number of times the autoplay PendingIntent has fired; each finished autoplay download is
     * expected to add exactly one.
     */
    private int plays;

    @Before
    public void setUp() throws Exception
    {
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
        // The autoplay target is a broadcast whose receiver only counts, so the test sees each
        // firing without starting any playback.
        play = PendingIntent.getBroadcast(app, 0, new Intent(PLAY), 0);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                plays++;
            }
        }, new IntentFilter(PLAY));
        IntentFilter filter = new IntentFilter();
        // Subscribes to the five events under AudioCache.broadcast; an event sent under any other
        // action would go unseen, and await would fail after its 10 s wait.
        for (String event : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED" })
            filter.addAction(X + "AudioCache.broadcast." + event);
        // An intent only matches if every one of its categories is in the filter, so adding
        // CATEGORY_DEFAULT keeps broadcasts that carry that category from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                events.add(intent);
            }
        }, filter);
    }

    @Test
    public void downloadPlaysThenAnswersFromCacheAndDeletes() throws Exception
    {
        // AUTOPLAY together with AUTOPLAY_INTENT asks the service to fire play once the file is in
        // place, so plays should be 1 afterwards.
        Intent download = command("DOWNLOAD", REMOTE);
        download.putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play);
        app.startService(download);
        // TO_PATH is the local file; it is compared byte for byte here, then reused to check the
        // cache hit and the deletion.
        String path = await("DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
        assertArrayEquals(Files.readAllBytes(new File("stubs/mediahost/www/files/remote.mp3").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        assertEquals(1, plays);
        CacheItem item = service().getItem(REMOTE);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertNull(shadowOf(service()).getLastForegroundNotification());

        // A second DOWNLOAD of a cached URI must not fetch again; it answers ALREADY_IN_CACHE with
        // the same TO_PATH and shows no notification.
        app.startService(command("DOWNLOAD", REMOTE));
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertNull(shadowOf(service()).getLastForegroundNotification());

        // DELETE must remove both the file on disk and the map's cached flag.
        app.startService(command("DELETE", REMOTE));
        await("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service().isCached(REMOTE));
    }

    @Test
    public void savedCacheComesBackInANewService() throws Exception
    {
        String file = "test_cache.dat";
        // Chooses the map file that the finished download and SAVE_CACHE write to.
        service().setCurrentFile(file);
        assertTrue(service().download(REMOTE));
        String path = await("DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
        // The finished download saves the changed map by itself; the new position is saved on request.
        assertTrue(AppHost.runUntil(() -> count("SAVED") == 1, 10000));
        // The position changes only in memory; SAVED reaching two shows that the explicit
        // SAVE_CACHE wrote it.
        service().setPlaybackPosition(REMOTE, 1234);
        app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        assertTrue(AppHost.runUntil(() -> count("SAVED") == 2, 10000));

        // A new process: a new service, and no map in memory.
        AppHost.stop(AudioCacheService.class);
        // Dropping the registered map for this file forces LOAD_CACHE to read it back from disk,
        // not find it in memory.
        AudioCacheService.registerCacheMap(file, null);
        Intent load = new Intent(X + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        app.startService(load.putExtra(X + "extra.FILENAME", file));
        // LOAD_CACHE works in the background; cacheMapFor turns non-null once the file has been
        // read and registered.
        assertTrue(AppHost.runUntil(() -> AudioCacheService.cacheMapFor(file) != null, 10000));
        // The new instance must be pointed at the file again before getItem reads from it; both
        // the path and the 1234 position must survive.
        service().setCurrentFile(file);
        CacheItem item = service().getItem(REMOTE);
        assertTrue(item.cached);
        assertEquals(path, item.filePath);
        assertEquals(1234, item.playbackPosition);
    }

    /** A download that ends under another cache file, which the current file also holds, plays once. */
    @Test
    public void downloadFinishedUnderAnotherCacheFilePlaysOnce() throws Exception
    {
        service().setCurrentFile("test_a.dat");
        // The download starts with the play intent while test_a.dat is current, and test_b.dat is
        // chosen before it ends.
        service().download(REMOTE, false, true, play);
        service().setCurrentFile("test_b.dat");
        service().setStatus(REMOTE, CacheItem.CacheStatus.READY);
        // The second DOWNLOADED comes once the other file has been updated.
        assertTrue(AppHost.runUntil(() -> count("DOWNLOADED") == 2, 10000));
        // A condition that is never true makes this a plain 300 ms wait, so a late second firing
        // of play would be counted before the check.
        AppHost.runUntil(() -> false, 300);
        assertEquals(1, plays);
        // Read from disk, test_a.dat must record the finished download under the file it started
        // in.
        assertTrue(AudioCacheMap.load(app, "test_a.dat").isCached(REMOTE));
        assertNull(shadowOf(service()).getLastForegroundNotification());
    }

    /** The screens' shared legacy cache file is merged into the screen's own map, then deleted. */
    @Test
    public void legacyCacheFileIsMergedAndDeleted() throws Exception
    {
        // Builds and saves a legacy map holding one cached entry with a fixed path.
        AudioCacheMap legacy = new AudioCacheMap(16, null);
        legacy.setCached(REMOTE, true);
        legacy.setPath(REMOTE, "/cache/remote.mp3");
        legacy.save(app, "test_legacy.dat");
        // mergeCache runs before any current file is set; the check below expects the merged entry
        // in the map that setCurrentFile picks next.
        service().mergeCache("test_legacy.dat");
        service().setCurrentFile("test_own.dat");
        // The legacy file disappearing marks the end of the merge.
        assertTrue(AppHost.runUntil(() -> !app.getFileStreamPath("test_legacy.dat").exists(), 10000));
        assertEquals("/cache/remote.mp3", service().getItem(REMOTE).filePath);
        assertTrue(service().isCached(REMOTE));
    }

    /** The first cache file taken keeps the entries made before it, so a download running across it ends. */
    @Test
    public void firstCacheFileKeepsTheDownloadRunningAcrossIt() throws Exception
    {
        // The download starts before any cache file is chosen, so its entry must carry over into
        // test_first.dat for DOWNLOADED to arrive.
        service().download(REMOTE);
        service().setCurrentFile("test_first.dat");
        await("DOWNLOADED");
        assertTrue(service().isCached(REMOTE));
        assertNull(shadowOf(service()).getLastForegroundNotification());
    }

    @Test
    public void failedDownloadsLeaveNoNotification() throws Exception
    {
        // An HTML page on the same host; the download must end in ERROR, with this URI contained
        // in the FILE extra.
        String page = "http://audio.example.test:" + AppHost.PORT + "/7.html";
        app.startService(command("DOWNLOAD", page));
        assertTrue(await("ERROR").getStringExtra(X + "extra.FILE").contains(page));
        assertEquals(CacheItem.CacheStatus.ERROR, service().getItem(page).status);
        assertFalse(service().isCached(page));
        // The failed download must leave nothing behind in the cache directory.
        assertEquals(0, new File(service().getCacheDirectory()).list().length);
        assertNull(shadowOf(service()).getLastForegroundNotification());

        // With no active network, download must return false at once, show no notification and
        // start no service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service().download(REMOTE));
        assertNull(shadowOf(service()).getLastForegroundNotification());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Explicit service intent for AudioCache.action.<action>, carrying the URI in FROM_URI.
     */
    private Intent command(String action, String uri)
    {
        return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri);
    }

    private static AudioCacheService service()
    {
        // Fetched through AppHost on every call rather than kept in a field, so calls after
        // AppHost.stop reach whatever instance AppHost then holds.
        return AppHost.service(AudioCacheService.class).get();
    }

    private Intent await(String event) throws InterruptedException
    {
        // Waits up to 10 s and then returns the first matching event; a later wait for the same
        // name returns that same earlier event.
        assertTrue(event, AppHost.runUntil(() -> count(event) > 0, 10000));
        for (Intent intent : events)
            if (intent.getAction().endsWith("." + event))
                return intent;
        return null;
    }

    private int count(String event)
    {
        // Matches on "." plus the name at the end of the action, so a name such as SAVED counts
        // only its own subscribed action.
        int count = 0;
        for (Intent intent : events)
            if (intent.getAction().endsWith("." + event))
                count++;
        return count;
    }
}
