/*
 * Runs an Android service that holds the audio cache map for the current cache file, starts
 * downloads, saves and loads of that map through other services, and handles the local broadcasts
 * those services send back. Clients call setCurrentFile, download, cancelDownload, deleteCached
 * and the getters. A download goes to FileDownloader, is recorded as pending and raises a
 * foreground notification, and FileDownloaderReceiver updates the map as each stage is reported.
 * Saves and loads go through AudioCacheSaver and AudioCacheLoader, with savingFile and loadingFile
 * blocking duplicates, and a static registry shared by every instance maps cache file names to
 * maps. Each status change sets lastChangeTime, which is compared with lastSaveTime to decide
 * whether a save is still owed.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements CacheManager
{
    /**
     * Gets every status change of the current map after it has been broadcast, when it is
     * non-null.
     */
    private StatusListener externalStatusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate and used by every broadcast helper and receiver registration, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Cache file name whose map is current. "" means no file has been chosen yet, which makes
     * setCurrentFile merge the existing entries into the first file instead of saving them first.
     */
    private String currentFile = "";
    /**
     * Name of the file whose save is in progress, or "" when none. startSaver will not start a
     * second save of the same name, and saver results for any other name are ignored.
     */
    private String savingFile;
    /**
     * Name of the file whose load is in progress, or "" when none. loadFile skips a repeat request
     * for this name, and loader CANCELLED, FILE_NOT_FOUND and ERROR results count only for it.
     */
    private String loadingFile;
    /**
     * A cache file to load once the running save reports SAVED, CANCELLED or ERROR. "" means
     * nothing is waiting.
     */
    private String queuedLoad = "";
    /**
     * URIs whose download this instance requested and whose outcome it has not handled yet. Every
     * removal sets the field back to null when the set empties, so readers test for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads started through startForegroundNotification that have not finished. When
     * a finish takes it to zero or below, it is clamped to 0, any unsaved change is saved and the
     * foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Time of the last save reported as SAVED for savingFile. Cancelled or failed saves leave it
     * alone.
     */
    private long lastSaveTime;
    /**
     * Time of the last change to the current map's state; hasPendingChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Handles FileDownloader broadcasts. A broadcast counts for the current map when its
     * AUDIO_CACHE_FILENAME equals currentFile or the map already holds the URI, so a download
     * started under an earlier file still updates the map that now holds it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Check that we're working with the current cache map.
            String cacheFile = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUDIO_CACHE_FILENAME");
            // Example: a download requested while currentFile was "a", with currentFile now "b",
            // carries "a" and gives false. It is still applied to map "b" if that map contains the
            // URI.
            boolean correctFile = (cacheFile != null && cacheFile.equals(currentFile));

            // Downloading started.
            if ("com.garlabex.rahayauchungumarioonyimbompya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI");
                // Only process this notification for the current cache map.
                if (uri != null && uri.length() > 0 && (correctFile || cache.contains(uri))) {
                    String path = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    // Keep track of it so we can process the completion on the right cache map.
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }

            // Downloading completed.
            if ("com.garlabex.rahayauchungumarioonyimbompya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI");
                // The update of another cache file below depends only on the URI, not on whether
                // the current map holds it.
                if (uri != null && uri.length() > 0) {
                    // Process it only if this is the current cache map or this download originated with
                    // the current cache map
                    if (correctFile || cache.contains(uri)) {
                        String path = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TO_PATH");
                        // The entry is flagged as cached before its status becomes DOWNLOADED.
                        cache.setCached(uri, true);
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                        // Send an automatic intent.
                        if (intent.getBooleanExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try { autoplayIntent.send(); } catch (final PendingIntent.CanceledException ignored) {}
                        }

                        // Keep track of active downloads so we can stop the notification when all
                        // downloads are finished.  But don't do this if its not from the active
                        // cache map.
                        boolean activeDownload = (correctFile || isPending(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Listeners learn of the finished file before the notification is possibly
                        // removed below.
                        broadcastDownloaded(uri, path);

                        // Stop the notification once no active downloads are left.
                        if (activeDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfDirty();
                                stopForeground(true);
                            }
                        }
                    }

                    // If the download came from another cache map, have that cache map updated too.
                    if (!correctFile) {
                        String path = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TO_PATH");
                        setDownloadedInCacheFile(cacheFile, uri, path, intent);
                    }
                }
            }

            // Download is reporting progress.
            if ("com.garlabex.rahayauchungumarioonyimbompya.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (correctFile || cache.contains(uri))) {
                    // A missing extra reads as 0, and both values are narrowed to int for the
                    // notification progress bar.
                    long bytes = intent.getLongExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TO_PATH");
                    // Only the last path segment is shown. Example: "/data/cache/abc.mp3" gives
                    // "abc.mp3", "C:\x\y.mp3" gives "y.mp3", a path with no separator is shown
                    // whole, and a null path shows "".
                    String file = "";
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0)
                            pos = path.lastIndexOf('\\');
                        if (pos < 0)
                            file = path;
                        else
                            file = path.substring(pos + 1);
                    }
                    // Update the notification...
                    Notification notification = notificationBuilder()
                        .setContentText(file)
                        .setProgress((int)total, (int)bytes, false)
                        .build();
                    // The same notification id as startForeground is used, so this replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Download was cancelled.
            if ("com.garlabex.rahayauchungumarioonyimbompya.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Process the cancellation only for the current cache map or the cache map the original
                // request was made on.
                String uri = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI");
                // A pending URI is accepted even when neither map holds it, so a cancelled
                // download still lowers activeDownloads.
                if (uri != null && uri.length() > 0 && (correctFile || cache.contains(uri) || isPending(uri))) {
                    // The status is set only when the current map owns or holds the URI, so an
                    // entry is never written for a download of another file.
                    if (correctFile || cache.contains(uri))
                        cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

                    // Count this download as finished if it belongs to the current cache map or is still pending.
                    boolean activeDownload = (correctFile || isPending(uri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Stop the notification once no active downloads are left.
                    if (activeDownload) {
                        // A cancelled download counts as finished, so the foreground notification
                        // can stop once the last download is counted.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Error downloading file.
            if ("com.garlabex.rahayauchungumarioonyimbompya.FileDownloader.broadcast.ERROR".equals(action)) {
                // Process the error only for the current cache map or the cache map the original
                // request was made on.
                String uri = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI");
                // Same acceptance rule as CANCELLED: the current file, a held URI, or a download
                // still pending here.
                if (uri != null && uri.length() > 0 && (correctFile || cache.contains(uri) || isPending(uri))) {
                    if (correctFile || cache.contains(uri))
                        cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is passed on as the broadcast's FILE
                    // extra; otherwise a generic ERROR with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(errorMessage);
                    else
                        broadcastError();

                    // Count this download as finished if it belongs to the current cache map or is still pending.
                    boolean activeDownload = (correctFile || isPending(uri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Stop the notification once no active downloads are left.
                    if (activeDownload) {
                        // A failed download counts as finished, just like a completed or cancelled
                        // one.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome for the file in savingFile clears savingFile,
     * which lets the next save of that name start, and then starts any load waiting in queuedLoad.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Cache was saved.
            if ("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME");
                // Results for any name other than savingFile are dropped, including late results
                // from a save that onDestroy stopped tracking.
                if (file != null && file.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime. After a cancel or error,
                    // hasPendingChanges stays true and saveCurrentIfDirty will try again.
                    lastSaveTime = System.currentTimeMillis();
                    // Notify clients and other interested parties that the cache was saved.
                    broadcastSaved(file);
                    // Cleared before the queued load starts, so the save and the load never both
                    // appear to be running.
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        // loadFile clears queuedLoad itself when the names match; the assignment
                        // after it covers the case where loadFile skipped the request because that
                        // file was already loading.
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }

            // Cache saving was cancelled.
            if ("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Listeners get the CANCELLED broadcast with the file name, and lastSaveTime
                    // is left unchanged.
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }

            // Error saving the cache.
            if ("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // A save failure is reported only as a generic ERROR broadcast.
                    broadcastError();
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for both plain loads and merge-and-delete loads started by
     * mergeCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Cache was loaded.
            if ("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // Set by mergeCache. It means the loaded file should be folded into the
                    // current map and then removed.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeLoadedCache returns false when the file is the current one or no
                        // map is registered for it. In that case nothing is broadcast and
                        // lastChangeTime stays as it was.
                        if (mergeLoadedCache(file)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        // Takes over the map registered under this file and merges the entries
                        // held so far into it. With no registered map, a new map is created and
                        // loadFile is called again.
                        switchCurrentFile(file, true);
                        if (file.equals(queuedLoad)) {
                            queuedLoad = "";
                        }
                        // Marks the merged result as unsaved, so a later SAVE_CACHE with
                        // ONLY_IF_CHANGED or saveCurrentIfDirty writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            }

            // Loading of cache was cancelled.
            if ("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME");
                // Only the load tracked in loadingFile is reported as cancelled.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }

            // File not found.
            if ("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded in preferences, so mergeCache skips that name
                // from now on. No broadcast is sent.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            // Error loading the cache.
            if ("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored; only a plain load of loadingFile reports a
                // generic ERROR.
                if (!mergeAndDelete && file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Receives the results of updating another cache map file with a finished download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * The KEY extra is the downloaded URI and PATH is its file. Both were copied into the
         * update request by setDownloadedInCacheFile.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Save was completed.
            if ("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.KEY");
                if (key != null && key.length() > 0) {
                    // This is the file URI or path.
                    String path = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PATH");
                    // Send an automatic intent.
                    if (intent.getBooleanExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try { autoplayIntent.send(); } catch (final PendingIntent.CanceledException ignored) {}
                    }
                    // The download is still pending only when FileDownloaderReceiver did not
                    // finish it, meaning neither the current file nor the current map matched.
                    // Finishing it here lowers activeDownloads. Otherwise the download was already
                    // counted, and DOWNLOADED is broadcast again for the other file.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfDirty();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Save was cancelled - finish the pending download.
            if ("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfDirty();
                        stopForeground(true);
                    }
                }
            }

            // Error saving - finish the pending download.
            if ("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.KEY");
                // A failed update finishes a pending download the same way a cancelled one does.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfDirty();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Static registry of cache maps by file name. It is created on first registration, shared by
     * every instance in the process, and left in place by onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached to every map this instance makes current. It reports a map-side file deletion as
     * DELETED, or as ERROR with a formatted message that carries the key.
     */
    private AudioCacheMap.DeletionListener deletionListener = new AudioCacheMap.DeletionListener()
    {
        @Override
        public void onFileDeleted(final String key, final String path, boolean success)
        {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Size argument passed to every AudioCacheMap created here and returned by cacheSize.
     */
    private static final int CACHE_SIZE = 1024;

    /**
     * The map is created when the service object is constructed. onCreate only replaces it if it
     * is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, deletionListener);

    static int cacheSize() { return CACHE_SIZE; }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // NetworkState must be set up before download or deleteCached call isConnected.
        NetworkState.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The "audio_cache" id must match the
        // channel id given to the NotificationCompat builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // The channel is quiet: low importance, hidden on the lock screen, with no badge,
            // lights or vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Initialize our main cache map if we don't already have it.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(CACHE_SIZE, deletionListener);

        // Assign the main cache map's status listener.  We may change this temporarily if we
        // switch to a different cache map but to cover the case where this is the current cache map,
        // we'll set its status listener to pass these on to any listener registered with us.
        cache.statusListener = statusListener;

        // Initialize our file download receiver if we don't already have it.
        if (downloaderReceiver == null) {
            // Each null check means a second onCreate call on the same object does not register a
            // receiver twice.
            IntentFilter filter = new IntentFilter("com.garlabex.rahayauchungumarioonyimbompya.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.FileDownloader.broadcast.ERROR");
            // The default category is added to match the broadcasts, which carry
            // Intent.CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Initialize the audio cache saver receiver if we don't already have it.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile starts as "" so startSaver's comparison works and no save appears to
                // be running.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFile starts as "" so the first loadFile call is not taken as a repeat.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregister the download receiver so we don't keep stuff in memory.
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so no broadcast can reach this instance while it
            // is being torn down.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister the saver receiver so we don't keep stuff in memory.
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile lets the final saveCurrentIfDirty below start a save even if one
            // was in progress.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver receiver is already gone, so this last save's SAVED result is never handled
        // here.
        saveCurrentIfDirty();

        // Make sure we're out of the cache map
        if (cache != null) {
            cache.statusListener = null;
            cache.deletionListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the start action. START and SET_ITEM do nothing beyond starting the
        // service.
        String action = intent.getAction();
        if (action.equals("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.action.SAVE_CACHE")) {
            // Save the cache for the specified file or the current file if none is specified.
            String file = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If that is also empty,
            // saveCache ends up doing nothing because startSaver needs a non-empty name.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later than
            // lastSaveTime.
            if (!onlyIfChanged || hasPendingChanges())
                saveCache(file);
        } else if (action.equals("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME");
            // Uses the same fallback to currentFile as SAVE_CACHE, and loadFile ignores an empty
            // name.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;
            loadFile(file);
        } else if (action.equals("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.action.DOWNLOAD")) {
            // Download a file.
            String uri = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY_INTENT");
            // The extras go straight to download; a missing AUTOPLAY_INTENT arrives as null.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI");
            deleteCached(uri);
        }

        // START_NOT_STICKY: if the system kills the service, it is not restarted unless new start
        // requests are waiting.
        return START_NOT_STICKY;
    }

    /**
     * Cases: an empty key or the current key does nothing. The first key chosen (currentFile
     * empty) is switched to with a merge, so entries collected before any file was chosen carry
     * over. Any other key first registers and saves the current map, then switches without a
     * merge.
     */
    @Override
    public void setCurrentFile(String cacheKey)
    {
        if (cacheKey.length() <= 0)
            return;
        // With an existing cache, save the current one before switching to the new one.
        if (cache != null) {
            if (cacheKey.equals(currentFile))
                return;
            if (currentFile == null || currentFile.length() <= 0) {
                switchCurrentFile(cacheKey, true);
                return;
            }
            // Registers and saves the outgoing map under its own name before cache is replaced, so
            // its entries are not lost.
            commitCurrent();
        }
        switchCurrentFile(cacheKey, false);
    }

    // Load the given cache map file to merge it into the current cache and delete it afterwards.
    @Override
    public void mergeCache(String cacheKey)
    {
        // Skips names recorded as not found and the current file, since merging the current file
        // into itself would delete it.
        if (cacheKey.length() > 0 && !isNotFound(this, cacheKey) && !cacheKey.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME", cacheKey);
            // The loader returns the result with MERGE_AND_DELETE set, which sends it to
            // mergeLoadedCache instead of a plain switch.
            intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    // Register and save the cache for the current file.
    private void commitCurrent()
    {
        // startSaver registers the map again; this registration also covers the case where
        // startSaver skips because the file is already being saved.
        registerCacheMap(currentFile, cache);
        saveCache(currentFile);
    }

    /**
     * Makes cacheKey current. A map already in the registry is taken over; otherwise a new map
     * (holding the current entries if doMerge is set) is created, registered, and filled from storage.
     */
    private void switchCurrentFile(String cacheKey, boolean doMerge)
    {
        // The registry is checked first, so a map still in memory from an earlier switch or save
        // is reused instead of being reloaded.
        AudioCacheMap newCache = cacheMapFor(cacheKey);
        if (newCache == null) {
            // No cache map in memory yet: start with a new one, merged if requested, and load it from storage.
            AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(CACHE_SIZE, deletionListener);
            // With doMerge, the previous entries are copied into the empty new map before the
            // stored contents are loaded.
            if (doMerge && oldCache != null)
                cache.mergeFrom(oldCache);
            cache.statusListener = statusListener;
            // The map is registered under the new key before loading, so the LOADED handler finds
            // it through cacheMapFor and takes it over.
            registerCacheMap(cacheKey, cache);
            loadFile(cacheKey);
        } else {
            // Take over the registered cache map, merging the current one into it if requested.
            newCache.deletionListener = deletionListener;
            newCache.statusListener = statusListener;
            // Skipping the merge when both references are the same map avoids merging a map into
            // itself.
            if (doMerge && cache != null && newCache != cache)
                newCache.mergeFrom(cache);
            cache = newCache;
        }
        // currentFile is updated last; everything above uses cacheKey directly.
        currentFile = cacheKey;
    }

    // Set progress for a download specified by the URI.
    @Override
    public void setProgress(String key, int progress)
    {
        // Like the setters below, this does nothing once onDestroy has set cache to null.
        if (cache != null)
            cache.setProgress(key, progress);
    }

    @Override
    public void setProgress(String key, int progress, CacheItem.CacheStatus status)
    {
        if (cache != null)
            cache.setProgress(key, progress, status);
    }

    @Override
    public void setStatus(String key, CacheItem.CacheStatus status)
    {
        if (cache != null)
            cache.setStatus(key, status);
    }

    @Override
    public void setCached(String key, boolean isCached)
    {
        if (cache != null)
            cache.setCached(key, isCached);
    }

    /**
     * Download audio from a URL.
     * @param fromUri the audio URI
     * @param overwrite true to download the file even if it is already cached
     * @param sendIntent send an intent after loading the file
     * @param intent pending intent to send when file is loaded
     * @return true if the download is pending, was started, or the file is already cached
     */
    @Override
    public boolean download(String fromUri, boolean overwrite, boolean sendIntent, PendingIntent intent)
    {
        // A repeat request for a URI already pending returns true without any work, even before
        // the cache or URI is checked.
        if (isPending(fromUri)) {
            // We have this download pending so we forget it (another request is a duplicate at this point)
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // The cached flag alone is not trusted. If the stored file is missing, the request
            // falls through to a new download.
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // No network, no download...
            if (NetworkState.isConnected()) {
                // Start/update the notification so the user knows we're doing something if necessary.
                Notification notification = notificationBuilder()
                    .setContentText("")
                    .build();
                // This increments activeDownloads once for each download that is started.
                startForegroundNotification(notification);
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // If cache directory doesn't exist, create it.
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();
                // The target path is generated and stored before the intent is built, because
                // TO_PATH reads it back from the map.
                cache.setPath(fromUri, cache.generatePath(fromUri));
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TO_PATH", cache.getPath(fromUri));
                downloadIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY", sendIntent);
                // The current cache map file so we can route this appropriately.
                downloadIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null)
                    downloadIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY_INTENT", intent);
                // The overwrite argument only decides whether the cached-file shortcut above is
                // skipped; the downloader always gets false.
                downloadIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(downloadIntent);
                // The URI is marked pending once the request has been sent, so later calls for it
                // return true right away.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean download(String fromUri)
    {
        // Equivalent to a plain download: keep an existing cached file, with no autoplay and no
        // pending intent.
        return download(fromUri, false, false, null);
    }

    /**
     * Cancel download for a URL.
     * @param fromUri the audio URI
     */
    @Override
    public void cancelDownload(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Only cancel if the item is QUEUED or DOWNLOADING
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            // Other states are left alone. The outcome comes back later as a CANCELLED broadcast
            // from FileDownloader.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TIMESTAMP", System.currentTimeMillis());
                // The current active cache map file
                cancelIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Delete cached audio file.
     * @param fromUri the audio URI
     * @return true if the item was cached and its deletion was handled
     */
    @Override
    public boolean deleteCached(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Deletion is attempted only while the network is connected and the item is flagged as
            // cached; otherwise false is returned.
            if (NetworkState.isConnected() && cache.isCached(fromUri)) {
                final String filePath = cache.getPath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The callback runs after the background delete finishes. Only on success
                        // is the entry marked uncached and READY and DELETED broadcast.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // Mark the item as not cached and broadcast its deletion.
                                    cache.setCached(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        // Assume the file has been deleted before we were called and remove
                        // its cached state.
                        cache.setCached(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                // True means the request was handled, even though an asynchronous delete may still
                // be running or fail later.
                return true;
            }
        }
        return false;
    }

    /**
     * Get the cache item with the specified key.
     * @param key the audio key
     * @return the item from the current cache, or an empty item if there is no cache.
     */
    @Override
    public CacheItem getItem(String key)
    {
        if (cache != null) {
            // Every getter below answers from the current map and falls back to an empty item,
            // false or "" after onDestroy.
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean contains(String key)
    {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    @Override
    public boolean isCached(String key)
    {
        if (cache != null)
            return cache.isCached(key);
        return false;
    }

    @Override
    public String getPath(String key)
    {
        if (cache != null)
            return cache.getPath(key);
        return "";
    }

    @Override
    public String getFileName(String key)
    {
        if (cache != null)
            return cache.getFileName(key);
        return "";
    }

    @Override
    public String getCacheDirectory()
    {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    /**
     * Stores the position to resume a cached item at (0 = from the start) and marks the map
     * changed. Keys the current map does not hold are ignored.
     */
    public void setPlaybackPosition(String key, int positionMs)
    {
        // lastChangeTime is set directly because no status change occurs here for the listener to
        // catch.
        if (cache != null && cache.contains(key)) {
            cache.setPlaybackPosition(key, positionMs);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Gives the path of a file stored in a cache item: an absolute path as it is, a relative one
     * under the cache directory, and "" for a null or empty path.
     */
    public String getCacheFilePath(String storedPath)
    {
        if (storedPath == null || storedPath.length() == 0)
            return "";
        // Example: "abc.mp3" with cache directory "/data/x/cache" gives "/data/x/cache/abc.mp3",
        // while "/sdcard/a.mp3" is returned unchanged.
        return new File(storedPath).isAbsolute() ? storedPath : new File(getCacheDirectory(), storedPath).getPath();
    }

    /**
     * A null map removes the key from the registry, and an empty or null key is ignored. The
     * registry is created on first use, even by a removal.
     */
    public static void registerCacheMap(String cacheKey, AudioCacheMap map)
    {
        if (cacheKey != null && cacheKey.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (map != null) {
                cacheMaps.put(cacheKey, map);
                return;
            }
            cacheMaps.remove(cacheKey);
        }
    }

    public static AudioCacheMap cacheMapFor(String cacheKey)
    {
        // Returns null for an empty key, an unknown key, or before anything has been registered.
        return cacheKey != null && cacheKey.length() > 0 && cacheMaps != null ? cacheMaps.get(cacheKey) : null;
    }

    // Remember that the cache map file is gone so we don't try to merge it again.
    private static void markNotFound(Context context, String cacheKey)
    {
        if (cacheKey != null && cacheKey.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for an empty key or a key never marked.
     */
    private static boolean isNotFound(Context context, String cacheKey)
    {
        boolean notFound = false;
        if (cacheKey != null && cacheKey.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null)
                notFound = sharedPreferences.getBoolean("notfound_" + cacheKey, false);
        }
        return notFound;
    }

    private NotificationCompat.Builder notificationBuilder()
    {
        // Built once and reused, so the download and progress updates change only the text and
        // progress of one notification.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call adds one to activeDownloads. The fixed id means repeated calls update the single
     * foreground notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveCache(String cacheFileName)
    {
        // Always saves the current map, under whatever name it is given.
        startSaver(cacheFileName, cache);
    }

    private void addPendingDownload(String key)
    {
        // The set is recreated on demand because removals set it back to null when it empties.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    final boolean isPending(String key)
    {
        // A null key or a null set gives false.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    // Merge the current cache into the loaded cache map, make it current and delete the loaded
    // cache map's file.  Return true if the merge was made, false if not.
    private boolean mergeLoadedCache(String cacheKey)
    {
        // Example: current "b", merge source "a". The map registered as "a" becomes current, takes
        // b's entries, and is registered as "b". Then a's file is deleted, "a" is marked not found
        // and removed from the registry, and currentFile stays "b".
        boolean result = false;
        if (cacheKey != null && cacheKey.length() > 0 && !cacheKey.equals(currentFile)) {
            AudioCacheMap newCache = cacheMapFor(cacheKey);
            if (newCache != null) {
                newCache.deletionListener = deletionListener;
                newCache.statusListener = statusListener;
                if (newCache != cache && cache != null)
                    newCache.mergeFrom(cache);
                cache = newCache;
                // Register the merged cache map under the current file.
                registerCacheMap(currentFile, cache);
                // Delete the loaded cache map file since it has been merged.
                File file = getFileStreamPath(cacheKey);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                        }
                    }).execute(file.getAbsolutePath());
                }
                // Store the item as absent so we don't keep trying to load it.
                markNotFound(this, cacheKey);
                if (cacheKey != null && cacheKey.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(cacheKey);
                result = true;
            }
        }
        return result;
    }

    // Start saving the cache map unless that file is already being saved.
    private void startSaver(String cacheFileName, AudioCacheMap cache)
    {
        // A save is skipped for an empty name, a null map, or a name whose save is still running.
        if (cacheFileName != null && cacheFileName.length() > 0 && cache != null && !cacheFileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver is started.
            registerCacheMap(cacheFileName, cache);
            intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME", cacheFileName);
            savingFile = cacheFileName;
            // startForegroundService is needed from API 26 to start a service in the background;
            // the started service then has to call startForeground.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Start loading the specified cache map file unless it is already being loaded.
    final void loadFile(String cacheFileName)
    {
        // A repeat request for the file already loading is skipped and leaves queuedLoad as it is.
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME", cacheFileName);
            loadingFile = cacheFileName;
            startService(intent);
            if (cacheFileName.equals(queuedLoad))
                queuedLoad = "";
        }
    }

    // Ask AudioCacheUpdater to mark a finished download in another cache map file.
    private void setDownloadedInCacheFile(String cacheFile, String key, String path, Intent extras)
    {
        // Every part must be non-empty, because the update targets a named file, key and path.
        if (cacheFile != null && !cacheFile.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent updateIntent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
            // All downloader extras are copied, including AUTOPLAY_INTENT, so
            // AudioCacheUpdaterReceiver can send the pending intent itself.
            if (extras != null)
                updateIntent.putExtras(extras.getExtras());
            // The downloader receiver has sent the play intent already when the current map holds the key.
            if (cache.contains(key))
                updateIntent.removeExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY");
            updateIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUDIO_CACHE_FILENAME", cacheFile);
            updateIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.KEY", key);
            updateIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PATH", path);
            // The updater reports back through AudioCacheUpdaterReceiver with the KEY and PATH set
            // here.
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    private boolean hasPendingChanges()
    {
        // Example: a change at 5000 and a save at 4000 gives true; a SAVED at 6000 makes it false.
        // With both fields at 0, nothing is owed.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveCurrentIfDirty()
    {
        if (hasPendingChanges()) {
            // Saves under currentFile; startSaver ignores an empty name or a save of that file
            // already running.
            startSaver(currentFile, cache);
        }
    }

    private void broadcastStatusChange(String key, CacheItem.CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by its enum name, with the key in the FILE extra.
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.STATUS", status.name());
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI", uri);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI", uri);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI", uri);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI", uri);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is set to "", so listeners cannot tell which item failed.
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // Sends the error text in the FILE extra.
    private void broadcastErrorMessage(String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in FILE and the text in ERROR_MESSAGE; these are used for failed deletions.
     */
    final void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load has been taken over, or after a merge load has been folded into the
     * current map.
     */
    final void broadcastLoaded(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, with the file name in FILENAME.
     */
    final void broadcastCancelled(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only when a save of savingFile reports SAVED.
     */
    private void broadcastSaved(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set on construction and attached to each map this instance makes current; onDestroy detaches
     * it from the current map.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status)
        {
            // Record the change, broadcast it and pass it on to any registered listener.
            lastChangeTime = System.currentTimeMillis();
            // lastChangeTime is updated first, so even a change broadcast during a save makes the
            // map count as unsaved again.
            broadcastStatusChange(key, status);
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(key, status);
        }
    };

}
