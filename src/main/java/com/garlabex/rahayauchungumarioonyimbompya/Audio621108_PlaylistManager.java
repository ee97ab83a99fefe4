/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It records each
 * step as a status kept both in a field and in private shared preferences, and reports results
 * through local broadcasts. A load reads a file through Playlist.PlaylistFile, judges freshness
 * from the file's last-modified time, parses it and publishes it as the static current playlist.
 * An expand builds a new playlist from the current one plus string-array resources named in the
 * intent, publishes it and may then save it. Cancel requests are acted on in onStartCommand
 * through the volatile references to the file or expander in progress.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands LOAD, EXPAND and SAVE requests to onHandleIntent one at a time, in arrival
 * order; only CANCEL takes effect at once, in onStartCommand.
 */
public class Audio621108_PlaylistManager extends IntentService {
    /** actions **/
    public static final String ACTION_LOAD = "com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.action.CANCEL";

    /**
     * Each broadcast action begins with the string getActionPrefix returns, followed by
     * "broadcast.", so receivers can match on that prefix.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.broadcast.ERROR";

    /** action intent extras **/
    public static final String EXTRA_FILENAME = "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These two keys appear only on outgoing broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.STATUS";

    /** default maximum age of playlist time field before it's considered stale **/
    public static final long MAX_AGE_MILLISECS_DEFAULT = 86400000;

    /** shared preferences constants **/
    private static final String SHARED_PREFS_NAME =
            "com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    /**
     * Static, so every caller and service instance sees it; broadcastPlaylist and
     * setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /** these references are kept so that in-progress tasks can be cancelled **/
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Both references are written on the worker thread and read from onStartCommand and onDestroy
     * on the main thread; volatile makes the latest reference visible there.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only ever set to true, so once a cancel arrives, later requests handled by this instance
     * also see it.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Generates and returns an {@code Intent} for an {@code ACTION_LOAD} request
     * @param context {@code Context}
     * @param filename filename for load operation
     * @return intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the age check, so any successfully read file
        // counts as fresh.
        final Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio621108_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio621108_PlaylistManager() {
        super("Audio621108_PlaylistManager");
    }

    /**
     * Reads the persisted status, so any component can ask without a service instance; returns
     * UNKNOWN when nothing has been stored yet.
     */
    static LoadStatus getStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) &&
                sharedPreferences.contains(SHARED_PREF_KEY_STATUS)) {
            // The stored string must be the name of a LoadStatus constant. valueOf throws
            // IllegalArgumentException for any other value.
            status = LoadStatus.valueOf(sharedPreferences.getString(SHARED_PREF_KEY_STATUS,
                    LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() { return "com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager."; }

    /**
     * Replaces the shared playlist without sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist, or a null or empty filename, ends at once in ERROR_SAVING; otherwise the
     * status goes SAVING, then SAVED or ERROR_SAVING, each step followed by its broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) ||
            (filename == null) ||
            "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            // filename may be null here; broadcastError then leaves the extra out.
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);
        // Kept in the field so onStartCommand can set its cancel mode while the save runs.
        playlistFile = new Playlist.PlaylistFile(playlist);
        boolean saved = false;
        try {
            if (playlistFile != null) {
                playlistFile.save(this, filename);
                saved = true;
            }
        } catch (IOException e) {
            // Any IOException from save ends as ERROR_SAVING with an error broadcast carrying the
            // filename.
            e.printStackTrace();
        }

        // saved is true only when save returned without throwing an IOException.
        if (saved) {
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        else {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together, so the static getStatus helpers see every
     * transition.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_KEY_STATUS, status);
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    /**
     * Judged from the persisted value, not from this instance's field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final LoadStatus status = getStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final LoadStatus status = getStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is attached so receivers can tell which failure occurred, which means
     * callers must call setStatus before this. Filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously and returns only after the value is stored.
     */
    private void saveStatus(String key, LoadStatus value) {
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the parsed playlist only when it is fresh, and null in every other case. For a
     * cancelled or failed read the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        boolean fresh = false;

        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the time spent loading does not count
                // toward the file's age.
                long timeNow = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    fresh = false;
                } else {
                    long timeDifference = timeNow - playlistFile.lastModifiedMillis;
                    // With a max age of 86400000, a file changed 3600000 ms ago gives a difference
                    // of 3600000, which is fresh. A file changed two days ago gives 172800000,
                    // which is STALE. A modification time in the future gives a negative
                    // difference, which is stale unless the max age is 0 or less.
                    fresh = maxAgeMillisecs <= 0
                            || (timeDifference >= 0 && timeDifference <= maxAgeMillisecs);
                    if (fresh) {
                        playlist = playlistFile.parse(this);
                        setStatus(LoadStatus.FRESH);

                        // AudioService is told before onHandleIntent broadcasts the playlist and
                        // before it becomes the current playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Null until some playlist has been loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled, because every broadcast method depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load or save is cancelled unless the status is SAVING, which leaves a save in
        // progress to finish. A pending or running expander is always cancelled.
        if ((status != LoadStatus.SAVING) &&
                (playlistFile != null) &&
            (playlistFile.isLoadingActive() || playlistFile.isSavingActive())) {
            playlistFile.cancelMode = Playlist.PlaylistFile.FileCancelMode.CANCEL;
        }
        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so status readers see the
                // request as soon as it starts.
                setStatus(LoadStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                MAX_AGE_MILLISECS_DEFAULT);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist =
                        loadPlaylist(filename, maxAgeMillisecs);

                // A cancel from onStartCommand, or the file's own cancelled state, wins over a
                // parsed playlist, so this reports CANCELLED_LOADING even when parsing succeeded.
                boolean cancelled = ((cancelRequested) ||
                        ((playlistFile != null) && playlistFile.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled()));
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    // broadcastPlaylist also makes this the current playlist.
                    broadcastPlaylist(ACTION_BROADCAST_PLAYLIST_LOADED, playlist,
                            filename);
                } else {
                    // The status extra, such as STALE, NOT_FOUND or ERROR_LOADING, tells receivers
                    // why no playlist came back.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                final Playlist oldPlaylist = Audio621108_PlaylistManager.getCurrentPlaylist();
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor an id.
                if (oldPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                // Kept separately for the error broadcasts sent after the expansion attempt.
                final String oldPlaylistID = oldPlaylist.id;
                final int filesResID, titlesResID, descriptionsResID, trackTypesResID;
                boolean saveAfterExpanding = false;

                // Each resource id defaults to 0 when its extra is missing.
                filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                        0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false. If
                // save-after-expanding is also set, savePlaylist then rejects the null name with
                // ERROR_SAVING.
                if (!("".equals(filename))) {
                    saveAfterExpanding = intent.
                            getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel that has already arrived stops the expand before any resources are
                // read.
                if (cancelRequested) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The expander starts from the old playlist's id and title and copies its
                        // folder, description, category, author and language. The four resource
                        // arrays are then passed to addTracks, and build produces the new
                        // playlist.
                        playlistExpander =
                                new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null) {
                            final String[] playlistFiles =
                                    resources.getStringArray(filesResID);
                            final String[] titles =
                                    resources.getStringArray(titlesResID);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResID);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResID);
                            playlistExpander.folder = oldPlaylist.folder;
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.category = oldPlaylist.category;
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.language = oldPlaylist.language;
                            playlist = playlistExpander.addTracks(
                                    playlistFiles, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation during building takes priority over a built playlist. A null
                // Resources object leaves playlist null, which ends in ERROR_EXPANDING.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistID);
                } else if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService receives the old playlist, before broadcastPlaylist replaces
                    // the current playlist with the expanded one.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    broadcastPlaylist(ACTION_BROADCAST_PLAYLIST_EXPANDED, playlist, null);
                    // The save runs after the EXPANDED broadcast and moves the status on to SAVED
                    // or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistID);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist works on whatever the current playlist is; if it is null, the
                // request ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);

                savePlaylist(Audio621108_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches a request already
     * running on the worker instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.FileCancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf ends the service, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, where CANCEL has nothing left to do.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Does nothing for a null playlist. The playlist becomes current before the broadcast is sent,
     * so receivers that call getCurrentPlaylist get it; only its id travels in the intent.
     */
    private void broadcastPlaylist(String broadcastAction, Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(broadcastAction);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            if (filename != null) {
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            }
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
