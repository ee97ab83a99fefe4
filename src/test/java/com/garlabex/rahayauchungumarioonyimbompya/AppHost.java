package com.garlabex.rahayauchungumarioonyimbompya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediahost.MediaHost;

/**
 * The host's part that a device does for the app under Robolectric: the stand-in media host on the
 * placeholder host's port, the media info that a device would decode from each track, and the
 * services that the app starts and binds, run as the system would run them.
 */
final class AppHost
{
    /**
     * The media host listens here, and the remote tracks' urls use the same port.
     */
    static final int PORT = 8421;
    /**
     * Every track reports this duration: 60000 ms, one minute.
     */
    static final int TRACK_MILLIS = 60000;
    private static MediaHost host;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start ids count up across all services, so each start gets a new one.
     */
    private static int startId;

    private AppHost() { }

    /** Starts the media host once and gives the player and the tag reader the tracks' media info. */
    static synchronized void install() throws IOException
    {
        // The host is started once and kept across calls. The services are cleared on each call,
        // so each test gets new instances.
        if (host == null)
            host = MediaHost.start(PORT);
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        // A bind to AudioService gets the binder of the same instance that service() hands out, so
        // starting and binding reach one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).get().onBind(new Intent(app, AudioService.class)));
        // Asset descriptors are told apart by their offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The second argument is the preparation delay, so every source prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        String[][] assets = {
                { "Audio621106/playlist_1068784_612866_621106", "Anna Field", "First Light", "2011" },
                { "Audio621107/playlist_1068784_612866_621107", "Ben Stone", "River Days", "2012" },
                { "Audio621108/playlist_1068784_612866_621108", "Cara Lake", "Hill Road", "2013" } };
        // Both tracks of a folder share its artist, album and year and differ only in title.
        for (String[] a : assets)
        {
            tag(a[0] + "/track1.mp3", "Morning Song", a[1], a[2], a[3]);
            tag(a[0] + "/track2.mp3", "Evening Song", a[1], a[2], a[3]);
        }
        String files = "http://audio.example.test:" + PORT + "/files/";
        // The key is built from the url and an empty header map, the same way StreamTask calls
        // setDataSource.
        tag(DataSource.toDataSource(files + "remote.mp3", new HashMap<>()), "Remote Song", "Dan Rivers", "Far Away", "2014");
        tag(DataSource.toDataSource(files + "extra.mp3", new HashMap<>()), "Extra Song", "Dan Rivers", "Far Away", "2014");
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> ServiceController<T> service(Class<T> type)
    {
        // Created once per class and kept until stop or the next install.
        return (ServiceController<T>) services.computeIfAbsent(type, k -> Robolectric.buildService(type).create());
    }

    /** Destroys the running instance of a service, so that the next start creates a new one. */
    static void stop(Class<? extends Service> type)
    {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null)
            controller.destroy();
    }

    /**
     * Runs the main looper and hands each started service its intent until the condition holds or
     * the time is up; returns the condition.
     */
    static boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException
    {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true)
        {
            // Runs what is already posted before the next start is handed over.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
            {
                Class<? extends Service> type;
                try
                {
                    // A start names its service by class name. A class that cannot be found ends
                    // the test.
                    type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                }
                catch (ClassNotFoundException e)
                {
                    throw new IllegalStateException(e);
                }
                service(type).withIntent(started).startCommand(0, ++startId);
                // Runs what the start posted before the next start is handed over.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The condition is checked before the time, so a run that has passed its time still
            // gets one last check.
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            // The pause lets background work such as AsyncTasks move on between checks.
            Thread.sleep(20);
        }
    }

    private static void tag(String assetPath, String title, String artist, String album, String year)
            throws IOException
    {
        // Closing the descriptor after tagging does not change the key, which the transform builds
        // from the offset alone.
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(assetPath))
        {
            tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    title, artist, album, year);
        }
    }

    private static void tag(DataSource source, String title, String artist, String album, String year)
    {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }
}
