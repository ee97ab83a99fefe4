/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to local broadcast receivers. A load reads a file through
 * Playlist.PlaylistFile, checks its age, parses it and keeps the result in a static field. An
 * expand rebuilds that kept playlist from four string-array resources through
 * Playlist.PlaylistExpander and may then save it. A save writes the kept playlist to a file. Every
 * status change goes through setStatus, which also writes it to private shared preferences, so the
 * static helpers can report progress without a service instance. Cancel requests are caught in
 * onStartCommand on the main thread and set flags that the worker checks after each step.
 */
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

/** Loads, expands and saves playlists */
public class Audio621106_PlaylistManager extends IntentService {

	/**
	 * Serves as the shared-preferences file name and, with a trailing dot, as the prefix returned
	 * by getPrefix.
	 */
	private static final String PREFS = "com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager";

	/**
	 * Both are written on the worker thread and read on the main thread by onStartCommand and
	 * onDestroy to cancel work, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/** Last status, also stored in the preferences */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/** Set in onStartCommand() on a cancel request */
	private volatile boolean cancelled;

	/**
	 * Static, so a playlist kept by one load intent is still there for a later expand or save
	 * intent, even after the service has stopped and been recreated.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * @return prefix of this service's action names
	 */
	public static String getPrefix() {
		return PREFS + ".";
	}

	/**
	 * Sets worker thread name.
	 */
	public Audio621106_PlaylistManager() {
		super("Audio621106_PlaylistManager");
	}

	/**
	 * 
	 * @return Intent for loading playlist
	 */
	static Intent createLoadIntent(final Context context,
									final String playlistFilename) {
		// The max age is put as 0, which turns off the age check; an intent without this extra
		// gets DAY_IN_MILLIS from onHandleIntent instead.
		final Intent intent =
			new Intent("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.action.LOAD", null, context, Audio621106_PlaylistManager.class);
		intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * @param maxAgeMillisecs maximum age of the file; 0 disables the age check
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so the age is measured from when loading
				// started.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, playlistFilename);
				// If the load was cancelled or has failed, no status is set here and null is
				// returned. The status stays LOADING unless the caller sees the cancel.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long age = now - playlistFile.lastModifiedMillis;
					// Example: with maxAge 86,400,000 (a day) and a file modified two days
					// earlier, age is 172,800,000, which exceeds maxAge, so the result is STALE
					// and null. A negative age, from a modification time ahead of the clock, is
					// also stale, and a maxAge of 0 skips both tests.
					if (0L < maxAgeMillisecs && (age < 0L || maxAgeMillisecs < age)) {
						setStatus(LoadStatus.STALE);
					} else {
						playlist = playlistFile.parse(this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last value written by any instance, even a
	 * stopped one; UNKNOWN is returned when no status was ever stored.
	 */
	static LoadStatus loadStatus(final ContextWrapper contextWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current playlist
	 * @param aPlaylist playlist to keep
	 */
	static void setLoadedPlaylist(final Playlist aPlaylist) {
		loadedPlaylist = aPlaylist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result
	 */
	private void savePlaylist(final Playlist aPlaylist, final String playlistFilename) {
		// Starts as true, so a null playlist, a null or empty filename and an IOException all end
		// in ERROR_SAVING.
		boolean failed = true;
		if (aPlaylist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(LoadStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(aPlaylist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, playlistFilename);
					failed = false;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (failed) {
			setStatus(LoadStatus.ERROR_SAVING);
			// broadcastError puts the current status name into the broadcast, so setStatus has to
			// run before it.
			broadcastError(playlistFilename, null);
		} else {
			setStatus(LoadStatus.SAVED);
			broadcastPlaylistSaved(playlistFilename);
		}
	}

	/**
	 * Keeps the field, which broadcastError and onDestroy read, and the stored copy, which
	 * loadStatus reads, in step.
	 */
	private void setStatus(final LoadStatus aLoadStatus) {
		status = aLoadStatus;
		saveStatus("STATUS", aLoadStatus);
	}

	private void broadcastPlaylistSaved(final String playlistFilename) {
		final Intent intent = new Intent();
		intent.setAction("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME", playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final LoadStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so another component calling loadStatus right
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Load errors pass the filename and expand errors the playlist id; an identifier that is null
	 * is left out of the intent.
	 */
	private void broadcastError(final String playlistFilename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers go through loadStatus and therefore read the persisted status, not the field
	 * of a running instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return loadStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final LoadStatus status = loadStatus(contextWrapper);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final LoadStatus status = loadStatus(contextWrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// File work is cancelled unless the status is SAVING, so a save in progress is allowed to
		// run on. The expander is cancelled whether it is running or still pending.
		if (status != LoadStatus.SAVING && playlistFile != null && (playlistFile.isLoadingActive() || playlistFile.isSavingActive())) {
			playlistFile.cancelMode = Playlist.PlaylistFile.FileCancelMode.CANCEL;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on a worker thread launched by IntentService.
	 * Intent queue is cleared when this method exits. If there are no pending
	 * intents at that time, this IntentService is stopped. If another Intent
	 * arrives, this IntentService is restarted.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before anything else, so isLoadingOrExpanding is true for the
				// whole load.
				setStatus(LoadStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(
						"com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME");
				final long maxAgeMS = intent.getLongExtra(
						"com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS",
														DateUtils.DAY_IN_MILLIS);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMS);
					// Cancellation is checked before the result, since a cancelled load also
					// returns null; any one of the three sources counts.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so receivers can
						// fetch it with getLoadedPlaylist.
						Audio621106_PlaylistManager.setLoadedPlaylist(playlist);
						broadcastIntent.putExtra(
								"com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME", playlistFilename);
						broadcastIntent.putExtra(
								"com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra(
								"com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME", playlistFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Expanding works on the playlist kept by an earlier load or by setLoadedPlaylist.
				final Playlist intermediatePlaylist = loadedPlaylist;
				if (intermediatePlaylist != null) {
					final String intermediatePlaylistId = intermediatePlaylist.id;
					// Each resource id defaults to 0 when its extra is missing; the four arrays
					// are passed to addTracks together.
					final int filesResId =
						intent.getIntExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
						intent.getIntExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
						intent.getIntExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
						intent.getIntExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = intent.getStringExtra(
							"com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME");
					// A save happens only for a non-empty filename with the flag set. A missing
					// filename is null, passes this test, and is then rejected by savePlaylist
					// with ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(playlistFilename)
						&& intent.getBooleanExtra(
								"com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					// A cancel that arrived before this point skips reading the resources
					// altogether.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, intermediatePlaylist.id);
					} else {
						final Resources res = getResources();
						if (res != null) {
							// The expander gets the id and title here and the folder, source,
							// extra and tag below, so the expanded playlist keeps all of the
							// intermediate playlist's properties.
							expander = new Playlist.PlaylistExpander(intermediatePlaylist.id,
															intermediatePlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.folder = intermediatePlaylist.folder;
								expander.source = intermediatePlaylist.source;
								expander.extra = intermediatePlaylist.extra;
								expander.tag = intermediatePlaylist.tag;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander's own cancel flag takes precedence over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, intermediatePlaylistId);
					} else if (playlist != null) {
						setStatus(LoadStatus.EXPANDED);
						// AudioService receives the intermediate playlist, while the stored
						// playlist is replaced by the expanded one on the next lines.
						AudioService.onPlaylistExpanded(intermediatePlaylist);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio621106_PlaylistManager.setLoadedPlaylist(playlist);
						broadcastIntent.putExtra(
								"com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// The save runs after the EXPANDED broadcast, so the stored status then
						// moves on to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFilename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, intermediatePlaylistId);
					}
				} else {
					// No playlist had been kept, so there is nothing to expand and no id to
					// report.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(LoadStatus.SAVING);
				// A null kept playlist leads savePlaylist to report ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String playlistFilename = intent.getStringExtra(
						"com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, playlistFilename);
			} else if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the work the worker thread is doing right now. The cancelled flag is never cleared, so
		// it stays true for the rest of this instance. The cancel intent is still queued and is
		// ignored by onHandleIntent.
		if (intent != null && "com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.cancelMode = Playlist.PlaylistFile.FileCancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
