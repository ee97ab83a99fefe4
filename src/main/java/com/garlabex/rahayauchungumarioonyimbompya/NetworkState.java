package com.garlabex.rahayauchungumarioonyimbompya;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the device is online and the audio cache can be used. Holds the application context
 * given to init.
 */
final class NetworkState
{
    /**
     * Volatile so a context set on the main thread is seen by worker threads that check
     * connectivity.
     */
    private static volatile Context appContext;

    private NetworkState()
    {
    }

    /**
     * Stores the application context of context; called when an activity or the cache service is
     * created.
     */
    static void init(Context context)
    {
        Context app = context.getApplicationContext();
        // getApplicationContext() can return null while the application is still being set up. The
        // given context is then kept instead.
        appContext = app != null ? app : context;
    }

    /**
     * @return the application context, null before init
     */
    static Context getContext()
    {
        return appContext;
    }

    /**
     * @return true if the active network is connected
     */
    static boolean isConnected()
    {
        Context context = appContext;
        // Before init there is no way to ask, so the device counts as offline.
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * @return true if the cache directory exists or can be made, and can be written
     */
    static boolean isCachingAllowed()
    {
        File directory = AudioCacheMap.cacheDirectory();
        // mkdirs is tried only when the directory is missing. A directory that exists but is
        // read-only still gives false.
        return directory != null && (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
    }

    /**
     * @return true if downloads may run now
     */
    static boolean isDownloadingAllowed()
    {
        return isConnected();
    }
}
