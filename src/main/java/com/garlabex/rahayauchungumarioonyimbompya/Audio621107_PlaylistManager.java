package com.garlabex.rahayauchungumarioonyimbompya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and broadcasts
 * the results locally.
 */
public class Audio621107_PlaylistManager extends IntentService {

    /**
     * Action strings share the prefix returned by getActionPrefix(), so receivers can match on
     * that prefix.
     */
    private static final String ACTION_LOAD =
            "com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through the local broadcast manager; they stay inside this process.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys omit the Audio621107 segment that the action strings carry, so they do not start
     * with getActionPrefix().
     */
    private static final String EXTRA_FILENAME =
            "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file that holds the status, so other components can read it without binding to
     * the service.
     */
    private static final String PREFS_NAME =
            "com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives this service instance; it is set after a successful load or
     * expand.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The in-memory copy of the status; setStatus also writes it to preferences for readers
     * outside the service.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audio621107_PlaylistManager() {
        super("Audio621107_PlaylistManager");
    }

    /**
     * Builds an intent with the file name that this will load when started.
     *
     * @param context  the context to use
     * @param fileName the file name to load a playlist from when started
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        // An explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio621107_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check, whereas an intent with no age extra gets
        // the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age test
        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param fileName       the name of the file
     * @param maxAgeMillisec the maximum allowable file age (age = currentTime
     *                       - lastModifiedTime); zero or less disables this test
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
        // A new loader per call, stored in the field so a cancel arriving on another thread can
        // reach the current one.
        playlistLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistLoader != null) {
            LoadStatus status;
            try {
                // The time is taken before loading, so the age is measured against when the
                // request began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // If the load was cancelled or failed, it stopped early; null is returned and no
                // status is set here.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // get the age of the file
                    long age = now - playlistLoader.lastModifiedMillis;
                    // if a max age was specified, reject files that are too
                    // old or whose time lies in the future
                    if (maxAgeMillisec > 0L && (age < 0L || age > maxAgeMillisec)) {
                        // age test failed
                        setStatus(LoadStatus.STALE);
                        // Returns null, so the caller broadcasts NOT_LOADED with status STALE.
                        return playlist;
                    }
                    playlist = playlistLoader.parse(this);
                    setStatus(LoadStatus.FRESH);
                    // Parsed playlists are passed straight to AudioService before the loaded
                    // broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = LoadStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = LoadStatus.ERROR_LOADING;
            }
            // Only reached after an exception; a normal pass returns earlier inside the try block.
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Gets the prefix that this service uses to send intents to broadcast
     * receivers. The prefix includes the package and the trailing "."
     * character.
     *
     * @return the broadcast receiver intent prefix
     */
    public static String getActionPrefix() {
        return "com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.";
    }

    /**
     * Gets the playlist that's currently loaded.
     *
     * @return the currently loaded playlist, or null if there isn't one (or
     * if the current playlist was originally loaded some other way)
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Determines whether or not the loaded playlist is currently being
     * expanded.
     *
     * @param context the context to use
     * @return true if the current playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the saved preference rather than the instance field, so they work
        // without a running service.
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Determines whether or not the loaded playlist is being loaded or expanded.
     *
     * @param context the context to use
     * @return true if the current playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * Determines whether or not the currently loaded playlist is being saved
     * or expanded.
     *
     * @param context the context to use
     * @return true if the current playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Reads the current state of the file manager for the specified context
     * from the shared preferences.
     *
     * @param context the context to use
     * @return the load status
     */
    static LoadStatus readStatus(ContextWrapper context) {
        // UNKNOWN is the result when no status was ever saved.
        LoadStatus status = LoadStatus.UNKNOWN;
        // get the shared preferences
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // verify that saved preferences exist
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // read the status string
            String statusString = prefs.getString(KEY_STATUS, status.name());
            // valueOf throws IllegalArgumentException if the stored string is not a LoadStatus
            // name, so saved values must stay in step with the enum.
            status = LoadStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Sets the currently loaded playlist.
     *
     * @param playlist the playlist to set as the current
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.  The
     * service should clean up any resources it holds (threads, registered
     * receivers, etc) at this point.  Upon return, there will be no more calls
     * in to this Service object and it is effectively dead.  Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // cancel any loading/expanding operations
        if (status != LoadStatus.SAVING && playlistLoader != null
                && (playlistLoader.isLoadingActive()
                || playlistLoader.isSavingActive()))
            playlistLoader.cancelMode = Playlist.PlaylistFile.FileCancelMode.CANCEL;
        // Cancels the expander only while it runs or waits; a load is cancelled unless the current
        // status is SAVING, so a save in progress is left to finish.
        if (playlistExpander != null && (playlistExpander.isRunning()
                || playlistExpander.isPending())) {
            // cancel the expander
            playlistExpander.cancel();
        }
        // MUST call through to superclass
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.  When all
     * requests have been handled, the IntentService stops itself, so you
     * should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // verify that the intent is valid
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // load a playlist and broadcast
                // LOADING is published before any checks, so readers see it even when the file
                // name is rejected.
                setStatus(LoadStatus.LOADING);
                // get the filename and maximum age parameters
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // the default maximum age is one day
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    // load the playlist
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisec);
                    // A loader that reports a cancel after loadPlaylist returns was interrupted, so
                    // this case counts as a cancel.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || (playlistExpander != null && playlistExpander.isCancelled())) { // ending early
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // broadcast a successful load
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on a successful, uncancelled load.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // broadcast an unsuccessful load
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why the load failed, for example NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // expand a playlist from resources
                Playlist original = loadedPlaylist;
                if (original != null) {
                    // The ID is captured up front so error broadcasts can name the playlist even
                    // if loadedPlaylist changes meanwhile.
                    String playlistId = original.id;
                    Resources resources;
                    String[] expfiles;
                    String[] exptitles;
                    String[] expdescs;
                    String[] exptypes;
                    Playlist expanded = null;

                    // A missing extra gives resource ID 0, for which getStringArray throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // get the filename to save to after expansion
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // if this flag is true, then save with the specified filename
                    boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) { // cancelled before we could even start
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else if ((resources = getResources()) != null) {
                        // create the expander
                        playlistExpander = new Playlist.PlaylistExpander(
                                original.id, original.source);
                        if (playlistExpander != null) { // expander created
                            // get the data arrays
                            expfiles = resources.getStringArray(filesResId);
                            exptitles = resources.getStringArray(titlesResId);
                            expdescs = resources.getStringArray(descriptionsResId);
                            exptypes = resources.getStringArray(typesResId);

                            // The expander takes its base values from the original playlist.
                            playlistExpander.folder = original.folder;
                            playlistExpander.fileBase = original.fileBase;
                            playlistExpander.titleBase = original.titleBase;
                            playlistExpander.descBase = original.descBase;
                            playlistExpander.typeBase = original.typeBase;
                            // expand the playlist
                            expanded = playlistExpander.addTracks(
                                    expfiles, exptitles, expdescs, exptypes).build();
                        }
                    }
                    // This also sees an expander left over from an earlier request, since the
                    // field is not cleared between requests.
                    if (playlistExpander != null && playlistExpander.isCancelled()
                    ) { // cancelled during expand
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(original);
                        // broadcast an expanded playlist intent
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one before the broadcast,
                        // so receivers reading getLoadedPlaylist() get the new one.
                        loadedPlaylist = expanded;
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Saving happens only after EXPANDED is set and broadcast, so the status
                        // then moves on to SAVING and SAVED or ERROR_SAVING.
                        if (save) savePlaylist(expanded, fileName);
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // no playlist to expand
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) { // save a playlist and broadcast the result (on success)
                // A null loadedPlaylist or an empty file name ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(LoadStatus.SAVING);
                // save the playlist
                Playlist playlist = loadedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles a cancel request immediately on the main thread; every other
     * request is queued for {@link #onHandleIntent(Intent)}.
     *
     * @param intent  the intent supplied to {@link Context#startService}
     * @param flags   additional data about this start request
     * @param startId a unique integer representing this specific request
     * @return the value returned by the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // verify that the intent is valid
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) { // cancel any pending operation
                // Runs on the main thread before the intent is queued, so a cancel reaches work
                // already running on the worker thread.
                cancelled = true;
                if (playlistLoader != null)
                    // cancel loading or saving
                    playlistLoader.cancelMode = Playlist.PlaylistFile.FileCancelMode.CANCEL;
                if (playlistExpander != null)
                    // cancel the expansion process
                    playlistExpander.cancel();
                // stop the service
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the playlist under the given filename.
     * <p/>
     * If the save fails for any reason, status will be set
     * to ERROR_SAVING and an error broadcast is sent.
     *
     * @param playlist the playlist to be saved
     * @param fileName the filename to save the playlist under
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // handle an invalid playlist or filename
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING is set here as well because an expand may call this method directly, not only
        // ACTION_SAVE.
        setStatus(LoadStatus.SAVING);

        // Replaces the loader field, so a later cancel targets this save.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader == null) {
            return;
        } else {
            try {
                playlistLoader.save(this, fileName);
                // The SAVED broadcast goes out only when save returns without an IOException.
                setStatus(LoadStatus.SAVED);
                // broadcast that the playlist was successfully saved
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Sets the current state of the file manager.
     *
     * @param status the current load status
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        // save status in a preference for easy access by
        // GUI components
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Saves a status value under the given key in this class's shared
     * preferences.
     *
     * @param key   the key
     * @param value the value
     */
    private void saveStatus(String key, LoadStatus value) { // get the shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) { // create an editor to work with
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) { // save the value under the key
                editor.putString(key, value.name());
                // commit() writes synchronously, so the status can be read by readStatus as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error notification carrying the current status and,
     * where given, the file name and playlist ID.
     */
    private void broadcastError(String fileName,
                                String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error status comes from the instance field, so setStatus must be called before this
        // broadcast.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts that the playlist has been saved.
     *
     * @param fileName a String file name
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
