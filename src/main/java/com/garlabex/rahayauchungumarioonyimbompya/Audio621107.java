/*
 * Shows a playlist of audio tracks with player controls and drives playback through a bound
 * AudioService. The playlist is either built at once from the track resource arrays or loaded,
 * expanded and saved by the Audio621107_PlaylistManager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. AudioServiceReceiver and progressRunner copy the
 * service's state, position and now-playing text into the seek bar, time views, title and
 * play/pause buttons, but only while the service holds this screen's playlist. Shuffle and repeat
 * modes are kept in shared preferences and pushed to both the local and the service playlist.
 * onStart binds and registers the receivers; onStop saves, unbinds and unregisters them.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio621107 extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ContextMenuCreator,
PlaylistAdapter.ItemClickListener {
    /**
     * Set in onCreate. All three receivers are registered on it in onStart and unregistered in
     * onStop, so service and playlist-manager broadcasts reach this screen only between those two
     * calls.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Receives the outcome of load, expand and save requests sent to Audio621107_PlaylistManager.
     * The new playlist itself does not travel in the intent; it is read from the manager's static
     * holder through getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver

    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                               Intent intent) {

            // The actions compared below are the same strings added to the playlist filter in
            // onStart; an action missing from that filter never arrives here.
            String action = intent.getAction();

            if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A service that is null also clears this flag, so the audioService.setPlaylist
                // call further down is reached only when the service is bound. Example: service
                // bound and playing another screen's list gives false, and that list is left
                // alone.
                boolean replacePlaylist = true;

                // The service is re-linked only if it has no playlist or
                // is playing the current one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    replacePlaylist = false;
                }

                // Preserve the current playback modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Read before the playlist field is replaced, because currentShuffleMode and
                // currentRepeatMode fall back to the playlist's own modes when no preferences are
                // available.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Load the new playlist
                Playlist newPlaylist = Audio621107_PlaylistManager.getLoadedPlaylist();
                // When the manager hands back null, the screen keeps its old playlist and nothing
                // below runs.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the list view is rebuilt so the new playlist already carries the
                    // current index and player state taken over from the service.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(currentShuffleMode());

                    updateRepeatIcon(currentRepeatMode());

                    // Writes the freshly loaded list, now with this screen's repeat and shuffle
                    // modes, back to Audio621107_playlist.json through the manager's SAVE action.
                    saveAndSyncPlaylist();

                    if(replacePlaylist) {
                        // Associate the new playlist with the service
                        audioService.setPlaylist(playlist);
                        // Playback of the re-linked list restarts its index count from the
                        // beginning; the same reset follows every setPlaylist call in this class.
                        audioService.startIndex = 0;
                    }

                    // Refresh player UI
                    refreshPlayerUi();

                    // Needed because a playlist reload does not produce a STATE_CHANGED broadcast,
                    // so a paused track would otherwise lose its blinking time display.
                    if(audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Make sure we're blinking
                        startBlinking();
                    }
                }
            }
            else if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored playlist exists, so the list is rebuilt from the track
                // resources; expandPlaylist also starts the refresh spinner, which
                // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops.
                expandPlaylist();
            }
            else if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, without the SAVE request (the EXPAND intent
                // already asked the manager to save after expanding) and without refreshing the
                // player controls.
                boolean replacePlaylist = true;

                // The service is re-linked only if it has no playlist or
                // is playing the current one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    replacePlaylist = false;
                }

                // Preserve the current playback modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Load the new playlist
                Playlist newPlaylist = Audio621107_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(currentShuffleMode());

                    updateRepeatIcon(currentRepeatMode());

                    if(replacePlaylist) {
                        // Associate the new playlist with the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh spinner
                stopRefreshSpinner();
            }
            else if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a LoadStatus constant name; LoadStatus.valueOf turns it
                // back into the enum and throws if the text is not one of its names.
                String statusString = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    LoadStatus status = LoadStatus.valueOf(statusString);

                    switch(status) {
                        // Only a failed expansion changes the screen here, by stopping the spinner
                        // started in expandPlaylist; other error statuses are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Null while unregistered; onStart creates and registers a new receiver only when this is
     * null.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Mirrors broadcasts from AudioService into the player controls and the list rows.
     */
    public class AudioServiceReceiver

    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                               Intent intent) {

            String action = intent.getAction();

            // When the service holds another playlist, every broadcast is ignored so another
            // screen's playback does not repaint these controls.
            if(!isCurrentPlaylistPlaying()) {
                return;
            }

            if("com.garlabex.rahayauchungumarioonyimbompya.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.STATE");

                // The state extra holds a PlaybackState constant name and is converted back with
                // valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch(state) {
                    // A new track is loading: the title switches to the service's text, the pause
                    // button shows, and the bar and time reset to zero until POSITION_CHANGED or
                    // progressRunner report a position.
                    case Preparing:
                        // Set the title to the now playing text of the service
                        if(audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        
                        // Show the 'Pause' button
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        // Reset the progress bar
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        // Reset the time display
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlayerUi re-reads duration and position from the service and posts
                    // progressRunner, which keeps the bar moving once per second while playing.
                    case Playing:
                        // Refresh player UI
                        refreshPlayerUi();

                        // Show the 'Pause' button
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // The blinking time display is the paused indicator; Preparing, Playing and
                    // Stopped all turn it off again.
                    case Paused:
                        // Show the 'Play' button
                        updatePlayPauseButtons(false);
                        
                        startBlinking();
                        break;

                    case Stopped:
                        // onStop clears seekBar, so a broadcast arriving after a restart looks the
                        // view up again before resetting it.
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        
                        // Reset the progress bar
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Reset the time display
                        setCurrentTimeText("0:00");

                        // Show the 'Play' button
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is cleared after a stop unless it already shows the no_track
                        // text, which is left in place.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }
                // Each state change repaints the rows so the per-track playing indicators follow
                // the service.
                RecyclerView.Adapter adapter;

                // Update the RecyclerView
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if("com.garlabex.rahayauchungumarioonyimbompya.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress display
                if(seekBar != null) {
                    // The position extra defaults to 0 when absent and is used both for the bar
                    // and, formatted by TimeFormatter, for the time text.
                    int newPosition = intent.getIntExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.SEEK_POSITION",
                                                         0);

                    seekBar.setProgress(newPosition);

                    // Update the time display
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }

            else if("com.garlabex.rahayauchungumarioonyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Just set the text to whatever is specified in the intent extra
                String nowPlayingText = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.NOW_PLAYING_TEXT");
                
                // An empty or missing text becomes the no_track string. A non-empty text received
                // while the service is stopped is blanked unless the title already shows no_track,
                // matching the Stopped case above.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
            }

            else if("com.garlabex.rahayauchungumarioonyimbompya.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if("com.garlabex.rahayauchungumarioonyimbompya.broadcast.ERROR".equals(action)) {
                // Set the message as the track title
                String errorMessage = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.ERROR_MESSAGE");
                
                // A null error message leaves the current title unchanged.
                if(errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Null while unregistered; set and registered in onStart, cleared in onStop.
     */
    private AudioServiceReceiver audioReceiver;

    public class AudioCacheServiceReceiver

    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                               Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver

        extends BroadcastReceiver {
            @Override
            public void onReceive(Context context,
                                  Intent intent) {

                String action = intent.getAction();
                
                if ("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.RINGTONE_SET".equals(action)) {
                    // Sent by the SetRingtoneService when it is finished setting the ringtone
                }
                else if ("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.ERROR".equals(action)) {
                    // Sent by the SetRingtoneService when it fails
                }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and,
     * when bound, with the player's current state. Runs on a background thread and returns a
     * Boolean telling onPostExecute whether the list rows need repainting.
     */
    final class CacheSyncTask

    extends AsyncTask {
        /**
         * The activity whose playlist, cacheService and audioService the task reads.
         */
        Audio621107 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // With no playlist or no cache service nothing is checked and the result stays false.
            Playlist currentPlaylist = owner.playlist;
            boolean cacheOrPlaylistChanged = false;

            if(currentPlaylist != null && owner.cacheService != null) {
                // Both network flags are read once per run, so a network change during the loop
                // takes effect on the next run.
                boolean cachingAllowed = NetworkState.isCachingAllowed();
                boolean downloadingAllowed = NetworkState.isDownloadingAllowed();

                // With a bound player the loop also sets the current item's cache status from the
                // player; without one only the file checks below run.
                if(owner.audioService != null) {
                    // When the service plays another playlist, an empty AudioItem stands in for
                    // the current item and the samePlaylist flag keeps the player-state mirroring
                    // below from running.
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();

                    // Checking isCancelled on each pass lets onStop's cancel end the loop early.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.itemAt(i);

                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);

                            // Items without a cache record skip the file checks but can still
                            // receive a player status below.
                            if(owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // Check cached and downloaded items against the files
                                if(cacheItem.cached) {
                                    // A cached entry stays cached only while caching is allowed
                                    // and its file exists; otherwise the cached flag is cleared.
                                    if(!(cachingAllowed && owner.isCachedFileExisting(cacheItem.filePath))) {
                                        owner.cacheService.setCached(uri, false);
                                        cacheOrPlaylistChanged = true;
                                    }
                                } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A finished download is promoted to cached when its file is
                                    // present and caching is allowed, or reset to NONE otherwise;
                                    // either way the row changed.
                                    if(cachingAllowed && owner.isCachedFileExisting(cacheItem.filePath)) {
                                        owner.cacheService.setCached(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    cacheOrPlaylistChanged = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued downloads are restarted only while downloading is
                                // allowed, and never for non-downloadable items or live streams.
                                if(downloadingAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    // Restart queued downloads
                                    if(audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                                        owner.cacheService.download(audioItem.uri);
                                    }
                                } else if((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on an item the player is not on
                                    // is turned into STOPPED, so only the player's current item
                                    // can show a live status.
                                    owner.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    cacheOrPlaylistChanged = true;
                                }
                            }

                            // Mirror the player state on the current item
                            if(samePlaylist && isCurrent) {
                                CacheItem.CacheStatus newStatus;

                                if(owner.audioService.isPlaying()) {
                                    if(owner.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if(!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                owner.cacheService.setStatus(uri, newStatus);
                                cacheOrPlaylistChanged = true;
                            }
                        }
                    }
                } else {
                    // Same file checks as above, without the player-state steps.
                    int count = owner.playlist.size();

                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.itemAt(i);

                        if(audioItem != null) {
                            String uri = audioItem.uri;

                            if(owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // A cached entry whose file still exists and may be used is left
                                // as is and does not count as a change.
                                if(cacheItem.cached) {
                                    if(cachingAllowed && owner.isCachedFileExisting(cacheItem.filePath)) {
                                        continue;
                                    }
                                    owner.cacheService.setCached(uri, false);
                                } else {
                                    // Entries that are neither cached nor DOWNLOADED need no file
                                    // check.
                                    if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cachingAllowed && owner.isCachedFileExisting(cacheItem.filePath)) {
                                        owner.cacheService.setCached(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                cacheOrPlaylistChanged = true;
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean because the task is declared with raw Object types.
            return cacheOrPlaylistChanged;
        }
 
        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground returning a Boolean.
            boolean cacheOrPlaylistChanged = (Boolean) result;

            // A task cancelled by onStop does not touch the list.
            if(isCancelled()) {
                return;
            }
           
            // Rows are repainted only when some cache status actually changed.
            if(cacheOrPlaylistChanged) {
                if(owner.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                    owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The view inflated for dialog 2; onPrepareDialog fills it from the trackInfo fields and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's scroll view, saved under TrackInfoScrollY and reapplied
     * after the dialog is prepared; reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are written by displayTrackInfo or showTrackInfo, copied into the
     * dialog by onPrepareDialog and carried through the saved instance state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose info is being looked up for dialog 3. Saved under GettingTrackInfo so a
     * recreated screen restarts the lookup when the progress dialog is prepared again.
     */
    AudioItem pendingItem;

    /**
     * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;

    /**
     * Compared with a live stream's uri by isDifferentFromLastError; on a match no metadata lookup
     * runs and empty stream info is shown. Saved and restored under LastBad7Html.
     */
    volatile String lastErrorHtml;

    /**
     * True when the track resources have to be expanded by the playlist manager. It chooses the
     * load path in onCreate and enables the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When set, refreshPlaylistView or the service connection plays the first track; cleared in
     * onCreate and after such a start.
     */
    private boolean autoPlayPending;

    private static boolean firstRun = true;

    /**
     * Shared by every instance of this screen and checked by checkAdPolicy.
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Only set while the refresh action is kept in onCreateOptionsMenu; null otherwise, in which
     * case spinner requests are deferred.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the menu item existed; onCreateOptionsMenu starts
     * it once the item is found.
     */
    private boolean refreshSpinnerActive;
    /**
     * Keeps the refresh action in the options menu; true when the playlist is filled
     * asynchronously.
     */
    private boolean needRefresh;

    /**
     * Last text passed to setTitleText, kept even when the title view is missing. Several checks
     * compare it with no_track to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * True while dialog 2 should be on screen; both dialog buttons and its cancel clear it so a
     * restored screen does not reopen it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheManager cacheManager;

    /**
     * Background color of the music controls, set by onThemeColorChanged when a color is given.
     */
    private int layoutColor;

    /**
     * Tint for the controls and active shuffle or repeat icons; replaced by applyThemeColors when
     * a toolbar theme resolves.
     */
    private int accentColor = 0xDFFFFFFF;

    private int secondaryColor = 0xDFFFFFFF;
    /**
     * -1 until onCreate resolves the app label resource, which the share texts use as a fallback.
     */
    int appLabelResId = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These view references are looked up lazily; seekBar and titleView are cleared in onStop and
     * found again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Queued actions

    // The type of ringtone to create
    private int pendingRingtoneType = -1;

    // The index of the playlist item to create a ringtone for
    private int pendingItemIndex = -1;

    // The current Toast for this Activity
    private Toast toast = null;

    /**
     * True once onServiceConnected has run and false after unbinding or disconnection.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService has been called but the connection may not have arrived yet, so onStart
     * does not bind twice; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;

    // Audio Service
    private AudioService audioService;

    // Cache Service
    private boolean cacheBound;
    /**
     * Set only by cacheConnection; while it is null the download and delete actions start
     * AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;

    // Use/don't use menu options
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both the context menu entries and their handlers; with all of them false
     * none of the system sound or share entries appear.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    // Show the Share menu item as an action
    private boolean showShareAction = false;

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 when none; played once when both the
     * playlist and the service are ready, then reset to -1.
     */
    private int autoPlayIndex = -1;
    
    /**
     * Tells the base activity this screen is of the Audio type.
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Applies the shared ad policy with the "none" setting to this screen.
     */
    @Override
    protected final boolean checkAdPolicy() {
        return adPolicy.check(Audio621107.this,
                                   "none");
    }

    @Override
    protected final void setContentLayout() {
            // Inflate the main layout
            setContentView(R.layout.audio_main);
    }

    /**
     * Each new interstitial load also refreshes the content ad shown in the layout.
     */
    @Override
    public final void loadNextInterstitialAd() {
        super.loadNextInterstitialAd();

        showContentAd();
    }

    /**
     * Places a content ad in contentAdLayout.
     */
    private void showContentAd() {
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
   
    /**
     * Visibility state the blinker flips on each run.
     */
    private boolean blinkState = false;

    /**
     * Each tick alternates the current-time view between visible and invisible; stopBlinking
     * forces it back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Created with the activity on the UI thread, so runnables posted by the lookup callbacks and
     * showTrackInfo run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once per second while it plays and re-posts itself on the seek bar; when
     * playback stops it ends, and refreshPlayerUi starts it again.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run() {
            // Update the current time
            if (audioService != null) {
                if(seekBar != null) {
                    // -1 means the service has no position yet; the time text then shows 0:00.
                    int currentPosition = audioService.getCurrentPosition();

                    if(currentPosition != -1) {
                        // Update the progress bar
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // Update the progress bar
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while playing
                    if(audioService.isPlaying()) {
                        // Queue this again
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    // Handle the result of the write settings request
    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {

        // Request code 50 is the one requestSettingsPermission starts the system write-settings
        // screen with.
        switch(requestCode) {
            // If the user granted write-settings access and a sound request is still pending, the
            // flow continues with the storage permission step; otherwise the pending request is
            // dropped.
            case 50:
                // Check if permission was granted
                if(canWriteSystemSettings()) {
                    // Check if permission request is still pending
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        // Re-request the ringtone
                        requestStoragePermission(pendingRingtoneType,
                                                  pendingItemIndex);
                    }
                }
                else {
                    // Clear the pending request
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Clicks from the play, pause, stop, previous, next, shuffle and repeat buttons all arrive
        // here and are told apart by view id.
        if(v == null) {
            return;
        }

        int id = v.getId();

        // Play hands this screen's playlist to the service and asks it to play the playlist's
        // current index, or index 0 when there is no playlist, with player type 0.
        if(id == R.id.play) {
            // Play the current playlist item
            if(audioService != null) {
                // Associate the current playlist with the service
                audioService.setPlaylist(playlist);
                // Required before the play intent so the service starts from this playlist rather
                // than whichever one it held.
                audioService.startIndex = 0;
                
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           Audio621107.this,
                                           audioService.getClass());

                intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TRACK_INDEX",
                                playlist != null ? playlist.currentIndex() : 0);

                intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYER_TYPE",
                                0);

                startService(intent);
            }
            return;
        }

        if(id == R.id.pause) {
            // Pause the current service playlist item
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                                         null,
                                         Audio621107.this,
                                         audioService.getClass()));
            }
            return;
        }

        if(id == R.id.stop) {
            // Stop playback
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                         null,
                                         Audio621107.this,
                                         audioService.getClass()));
            }
            return;
        }

        if(id == R.id.prev) {
            // While the service plays this playlist the service moves to the previous track;
            // otherwise only the highlighted index moves and nothing plays.
            if(isCurrentPlaylistPlaying()) {
                // Play the previous item
                startService(new Intent(audioService.getPreviousAction(),
                                         null,
                                         Audio621107.this,
                                         audioService.getClass()));
            } else {
                // Move through the playlist manually (don't play a track)
                if(playlist != null) {
                    // The adapter is repainted so the new current row shows.
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
     
        if(id == R.id.next) {
            // Same split as the previous button: the service skips while it plays this playlist,
            // otherwise the playlist index advances with MANUAL as the reason.
            if(isCurrentPlaylistPlaying()) {
                // Play the next item
                startService(new Intent(audioService.getNextAction(),
                                         null,
                                         Audio621107.this,
                                         audioService.getClass()));
            } else {
                // Advance through the playlist manually (don't play a track)
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with
        // a toast saying which.
        if(id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode =
            currentShuffleMode();

            Playlist.ShuffleMode newShuffleMode;

            // setShuffleMode updates both playlists, the icon and the stored preference.
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn shuffle on
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                // Turn shuffle off
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            setShuffleMode(newShuffleMode,
                            newShuffleMode == Playlist.ShuffleMode.SHUFFLE ?
                            getString(R.string.audio_shuffle_is_on) :
                            getString(R.string.audio_shuffle_is_off));
            return;
        }

        // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
        // its own toast text.
        if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = currentRepeatMode();

            Playlist.RepeatMode newRepeatMode;

            switch(repeatMode) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode,
                                   getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode,
                                   getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode,
                                   getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the controls and list, restores saved state, then either builds the playlist
     * directly, starts a load of the stored one, or waits for a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers on it.
        broadcastManager =
            LocalBroadcastManager.getInstance(this);

        setTitleBarText(R.string.Audio621107_activity_title);

        // The music controls come from a stub so they are inflated into the main layout once.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if(stub != null) {
            // Inflate the stub into the layout
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);

            View controlsView =
            stub.inflate();

            // If inflation yields nothing the stub is hidden so it takes no space.
            if(controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton =
            (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            // Set the click handler
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton =
            (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            // Set the click handler
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton =
        (ImageButton) findViewById(R.id.prev);
        
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton =
        (ImageButton) findViewById(R.id.next);
        
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton =
        (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton =
        (ImageButton) findViewById(R.id.indicator_repeat);
        
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the RecyclerView

        recyclerView =
            (RecyclerView) findViewById(R.id.recycler);

        // The row count change does not alter the list's own size, so the layout can skip
        // re-measuring it.
        recyclerView.setHasFixedSize(true);

        layoutManager =
        new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and reused by the share fallbacks.
        if(appLabelResId == -1) {
            appLabelResId =
                AppLabel.getLabelResId(this);
        }

        // True when the info dialog was showing or a lookup was running at save time; it shortens
        // the stored playlist's allowed age from one day to 0 below.
        boolean trackInfoPending;

        // A restart after recreation restores the dialog state, status text, spinner and refresh
        // flags from the bundle written by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            // The last stream address that returned a bad response
            lastErrorHtml =
            savedInstanceState.getString("LastBad7Html");

            // A saved pending item means the info lookup was interrupted, which also counts as
            // pending track info.
            pendingItem =
                savedInstanceState.getParcelable("GettingTrackInfo");

            if(pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle =
            savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum =
            savedInstanceState.getString("TrackInfoAlbum");
            
            trackInfoArtist =
            savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear =
            savedInstanceState.getString("TrackInfoYear");
            
            trackInfoShoutcast =
            savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription =
            savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0 so an info dialog without a saved offset starts at the top.
            trackInfoScrollY =
            savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the Now Playing text
            statusText =
            savedInstanceState.getString("StatusText");

            if(statusText != null) {
                setTitleText(statusText);
            }

            // The key names differ from the field names; both sides must keep the same strings.
            refreshSpinnerActive =
            savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh =
            savedInstanceState.getBoolean("NeedRefreshAction");
            
            // Restored so the else-branch below, which only recomputes this on a fresh start,
            // still sees the right value.
            playlistExpandable =
            savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // The AutoPlayTrack extra, default -1, asks for a track to start as soon as playlist and
        // service are ready.
        Intent intent = getIntent();

        if(intent != null) {
            autoPlayIndex =
            intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Reset on each creation; nothing in this method asks to auto-play the first track.
        autoPlayPending = false;
        
        // When the manager is idle, this screen decides how to get its playlist; otherwise a load
        // or expansion is in flight and its broadcast will deliver the list.
        if(!Audio621107_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check for track files included as resources
            playlistExpandable =
                Playlist.isExpandable(this,
                                       R.array.Audio621107_track_types,
                                       R.array.Audio621107_track_files);

            // An expandable playlist is first loaded from Audio621107_playlist.json; the manager
            // answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
            if (playlistExpandable) {
                // Cycle the spinner if the playlist will be expanded asynchronously
                needRefresh = true;

                // Load the stored playlist
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? TimeUnit.DAYS.toMillis(1) : 0L);
            } else {
                // Create the playlist from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The asset folder for this screen's tracks; onPrepareDialog and expandPlaylist
                // use the same path.
                expander.folder = "Audio621107/playlist_1068784_612866_621107";
                // withTracks fills the expander from the parallel resource arrays of files,
                // titles, descriptions and types.
                Playlist.PlaylistExpander filledExpander = expander.withTracks(this,
                                                       R.array.Audio621107_track_files,
                                                       R.array.Audio621107_track_titles,
                                                       R.array.Audio621107_track_descriptions,
                                                       R.array.Audio621107_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Taken from the stored preferences when present, so a rebuilt list keeps the
                // user's modes.
                filledExpander.shuffleMode = currentShuffleMode();
                filledExpander.repeatMode = currentRepeatMode();
                // The class name serves as the playlist id that isSamePlaylist comparisons in this
                // class rely on.
                filledExpander.id = getClass().getName();
                // Built synchronously on the UI thread, so the list can be shown at once without
                // the manager.
                playlist = filledExpander.build();

                // Refresh the view
                refreshPlaylistView();
            }
        }
        else {
            // On recreation these flags come from the bundle; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                // Check for track files included as resources
                playlistExpandable =
                Playlist.isExpandable(this,
                                       R.array.Audio621107_track_types,
                                       R.array.Audio621107_track_files);

                // Cycle the spinner if the playlist will be expanded asynchronously
                needRefresh = playlistExpandable;
            }

            // Check for a playlist expansion that's pending
            if (Audio621107_PlaylistManager.isExpanding(this)) {
                // Show the refresh icon spinning right away if the playlist is pending expansion
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is read once here.
        WindowManager wm =
            (WindowManager)getSystemService(WINDOW_SERVICE);

        Display display =
            wm.getDefaultDisplay();

        if (display != null)
            this.displayRotation =
            display.getRotation();

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the collected track info and dialog 3 is the progress dialog shown during a
     * lookup; onPrepareDialog fills in or starts the work for both.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            // The info view is kept in a field because onPrepareDialog and onSaveInstanceState
            // read it later.
            case 2: // Track info
                LayoutInflater factory =
                    LayoutInflater.from(this);

                trackInfoView =
                    factory.inflate(R.layout.audio_track_info, null);

                dialog =
                    new AlertDialog.Builder(this)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dlg,
                                                           int which) {

                                    // OK and cancel both clear the flag so onSaveInstanceState
                                    // does not record the dialog as open.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dlg) {

                                    showingTrackInfo = false;
                                }
                            })
            .create();
                return dialog;
            // The progress dialog starts the lookup in onPrepareDialog; cancelling it stops that
            // lookup.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.
                    setMessage(getString(R.string.getting_track_info));

                // No known length for a lookup, so the bar just spins.
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancel the pending task
                        if (pendingTask != null) {
                            // removeDialog only runs when a task was pending, so the next
                            // showDialog(3) builds a fresh dialog and onPrepareDialog starts a new
                            // lookup.
                            pendingTask.cancel(true);

                            // Clear the pending task
                            pendingTask = null;

                            //Clear the pending item
                            pendingItem = null;

                            // Remove the dialog
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Builds the options menu from audio_list_options_menu and then trims it to what this screen
     * offers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater =
        getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu,
                         menu);

        // With showShareAction the share item becomes a toolbar action with its own icon;
        // otherwise it is removed.
        if(showShareAction) {
            // Modify the Share item if it's there
            MenuItem item = menu.findItem(R.id.share);

            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist is filled asynchronously; a spinner
        // requested earlier is started now that the item exists.
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinnerActive) {
                startRefreshSpinner();
            }
        } else {
            // Cleared so startRefreshSpinner only records a deferred request instead of touching a
            // removed item.
            refreshMenuItem = null;
            
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops any track-info lookup so its callback does not post work for a destroyed screen.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);

            pendingTask =
            null;
        }
        pendingItem =
        null;

        // Later callbacks that test audioService for null skip service work after this.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items not consumed here are passed to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch(item.getItemId()) {
            // Saves the list scroll first because the expanded playlist rebuilds the rows and
            // restoreListScroll reads the saved index.
            case R.id.refresh:
                saveListScroll();

                // Expand and save the playlist
                expandPlaylist();

                consumed = true;
                break;

            // Shows the no_current_track message and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // The shuffle items pass a null message, so no toast appears, and leave consumed
            // false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                null);
                break;

            // The repeat items only act when a playlist exists.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                   null);

                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                   null);

                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                   null);

                    consumed = true;
                }
                break;

            case R.id.share:
                // Invoke the share intent for the current or last item
                {
                    // Share text comes from the service's track when it has media, else from the
                    // playlist's current item, else a generic line with the app label.
                    String shareText = "";

                    // Check if the service has a track, and get the text from it
                    if(audioService != null && audioService.hasMedia()) {
                        // A now-playing text equal to no_track is treated as having no track.
                        String nowPlaying = audioService.getNowPlayingText();

                        if(nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        {
                            shareText = getString(R.string.listening_to,
                                                   nowPlaying);
                        }

                        // A web uri is appended after a space. Example: now playing "Song" with a
                        // web uri gives the listening_to text for "Song", a space, then the uri;
                        // with no usable now-playing text only the uri remains.
                        AudioItem currentItem =
                        audioService.getCurrentItem();

                        if(currentItem != null && currentItem.hasWebUri()) {
                            if(shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    } else if(playlist != null &&
                            playlist.currentIndex() != -1) {

                        // describeTrack already wraps its text in listening_to.
                        AudioItem lastItem =
                        playlist.currentItem();

                        shareText =
                        describeTrack(lastItem);
                    }

                    // Reached when neither source gave any text.
                    if(shareText.length() == 0) {
                        // Make a generic message
                        shareText =
                        getString(R.string.listening_to,
                                   AppLabel.getLabel(this, appLabelResId));
                    }

                    // Invoke the share intent
                    Intent share =
                    new Intent(Intent.ACTION_SEND);

                    // Plain text so any app that takes ACTION_SEND text can receive it.
                    share.setType("text/plain");

                    share.putExtra(Intent.EXTRA_TEXT, shareText);

                    // Start activity
                    startActivity(share);

                    consumed = true;
                }
                break;

            // Stop asks the service to stop and consumes the item even when no service is bound.
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                             null,
                                             Audio621107.this,
                                             audioService.getClass()));
                }
                consumed = true;
                break;

            default:
                break;
        }

        if(!consumed) {
            consumed =
                super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * The list position is saved whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();

        // Cleared on every pause; set again in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog ids match those handled in onCreateDialog.
        switch(id) {
            case 2: // Track info
                // Without the flag or the inflated view the dialog is left as it is.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);

                    String dialogMsg;
                    
                    // An empty or null title shows the track_has_no_title text.
                    if(titleText != null) {
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            dialogMsg = trackInfoTitle;
                        } else {
                            dialogMsg =
                            getString(R.string.track_has_no_title);
                        }
                        
                        titleText.setText(dialogMsg);
                    }
                    
                    View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
                    
                    View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
                    
                    TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section below follows the same rule: heading, separator line and text
                    // show when the field is non-empty and are all hidden otherwise.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        
                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
                    
                    View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
                    
                    TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);

                    // Album section, same show or hide rule as the artist section.
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        
                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
                    
                    View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
                    
                    TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        
                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                    
                    View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                    
                    TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // The stream statistics text built by showTrackInfo; empty for files.
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        
                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

            // The description section also restores the scroll position, since the description is
            // the part that can be long.
            View descriptionHeading =
            trackInfoView.findViewById(R.id.description_heading);
                    
            View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
            
            TextView descriptionText =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                    
            if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
            
                    descriptionText.setVisibility(View.VISIBLE);

            // Scroll to the saved position
            final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    // Posted so the scroll is applied after the dialog lays out its content; the
                    // offset is trackInfoScrollY, 0 for new info or the saved value after
                    // recreation.
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                }
                break;
            // Starts the lookup matching the item type; each path ends by clearing the pending
            // fields and showing dialog 2.
            case 3:
                // Without a pending item there is nothing to look up, so the progress dialog is
                // removed.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    // Live streams get station statistics from MetadataTask; other items get tag
                    // data from a file or stream.
                    if(item.streamType.isLiveStream()) {
                        // A stream whose address last produced an error is not queried again; it
                        // shows the item's own title and description at once.
                        if(isDifferentFromLastError(item.uri)) {
                            // Get the stream info asynchronously

                            MetadataTask.Listener shoutcastListener =
                                new Audio621107$16(Audio621107.this, item);

                            // The listener receives the result and calls back into this activity.
                            MetadataTask shoutcastTask = new MetadataTask(shoutcastListener);
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        }
                        else {
                            // showTrackInfo clears the pending fields and removes dialog 3 itself.
                            showTrackInfo(item,
                                           ShoutcastInfo.empty());
                        }
                    } else {
                        // Create the common task completion listener
                        TrackInfoCallback listener =
                            new TrackInfoCallback() {
                                // The lookup may finish off the UI thread, so the display is
                                // posted through the handler.
                                @Override
                                public final void onTrackInfo(final TrackMetadata info) {
                                    // Cleared first so a save during the post does not restart
                                    // this finished lookup.
                                    pendingTask = null;
                                    pendingItem = null;

                                    if(handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                displayTrackInfo(info,
                                                                  item);
                                            }
                                        });
                                    }
                                }
                            };

                        // Asset tracks are read through a file descriptor from the app's assets;
                        // other items are opened by uri with StreamTask.
                        if (item.isAsset()) {
                            AssetTask assetTask =
                                new AssetTask(listener);
                            pendingTask = assetTask;

                            try {
                                // Example: uri "a.mp3" with the folder
                                // Audio621107/playlist_1068784_612866_621107 opens
                                // Audio621107/playlist_1068784_612866_621107/a.mp3.
                                String assetPath = item.uri;

                                // A restored dialog can come before the list is loaded again; the
                                // screen's lists all keep their assets in the one folder.
                                String folder = playlist != null ? playlist.folder
                                        : "Audio621107/playlist_1068784_612866_621107";
                                // A null or empty folder leaves the uri as the whole asset path.
                                if (folder != null &&
                                    !"".equals(folder)) {

                                    // Prefix the playlist folder
                                    assetPath = folder + "/" + assetPath;
                                }

                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the catch below.
                                assetTask.execute(Audio621107.this.getAssets().openFd(assetPath));
                            }
                            catch (IOException e) {
                                // A failed open still shows the dialog: displayTrackInfo with null
                                // info falls back to the item's title and description.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            displayTrackInfo(null,
                                                              item);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // The stream task takes the uri and reports through the same listener.
                            StreamTask streamTask = new StreamTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // Posted so the removal happens after the framework finishes preparing the
                    // dialog.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu sub;

        // Check the current shuffle mode menu item
        MenuItem shuffleMode =
        menu.findItem(R.id.shuffle_mode);

        if(shuffleMode != null) {
            sub = shuffleMode.getSubMenu();

            if(sub != null) {
                Playlist.ShuffleMode mode =
                currentShuffleMode();

                // SEQUENTIAL maps to the off entry, any other shuffle mode to the on entry.
                int itemId =
                (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                R.id.shuffle_mode_off :
                R.id.shuffle_mode_on;

                MenuItem itemOption =
                sub.findItem(itemId);

                if(itemOption != null) {
                    itemOption.setChecked(true);
                }
            }
        }

        // Check the current repeat mode menu item
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if(repeatMode != null) {
            sub = repeatMode.getSubMenu();

            if(sub != null) {
                Playlist.RepeatMode mode =
                currentRepeatMode();

                // OFF and any unknown mode check the off entry.
                int itemId = R.id.repeat_mode_off;

                switch(mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem itemOption =
                sub.findItem(itemId);

                if(itemOption != null) {
                    itemOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm codes that
     * requestStoragePermission passes as permission request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                              String permissions[],
                                              int[] grantResults) {
        switch (requestCode) {
            // An empty result array, which happens when the request is interrupted, counts as a
            // refusal and nothing is set.
            case 1:
                if (grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // It's safe to change the current ringtone
                    setAsSystemSound(pendingItemIndex,
                                      RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // It's safe to change the current notification sound
                    setAsSystemSound(pendingItemIndex,
                                      RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // It's safe to change the current alarm sound
                    setAsSystemSound(pendingItemIndex,
                                      RingtoneManager.TYPE_ALARM);
                }

                break;

            // Other request codes belong to the base activity.
            default:
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
                break;
        }
        // Clear the pending request
        pendingRingtoneType = -1;
        // The pending request is cleared after every result, granted or not.
        pendingItemIndex = -1;
    }

    /**
     * When coming back to the screen, an expandable playlist is refreshed from whatever the
     * manager last finished.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Lists built directly from resources need no refresh.
        if(playlistExpandable) {
            AdManager.refresh();

            // The manager's last stored status decides the refresh step.
            LoadStatus status = Audio621107_PlaylistManager.readStatus(this);

            // EXPANDED starts a new expansion; SAVED reloads the stored file if it is no older
            // than one day (86,400,000 ms); other statuses do nothing.
            if(status == LoadStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == LoadStatus.SAVED) {
                // Load the stored playlist
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }   
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the screen is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog, lookup, title and refresh state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Only an unfinished lookup is stored, so onCreate treats its presence as pending track
        // info.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo",
                                  pendingItem);
        }

        bundle.putString("LastBad7Html",
                         lastErrorHtml);

        // Track info screen state
        bundle.putBoolean("ShowingTrackInfo",
                           showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is up; otherwise the
        // key is not written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
            trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                // Save the scroll position of the description
                bundle.putInt("TrackInfoScrollY",
                               trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle",
                          trackInfoTitle);

        bundle.putString("TrackInfoAlbum",
                          trackInfoAlbum);

        bundle.putString("TrackInfoArtist",
                          trackInfoArtist);

        bundle.putString("TrackInfoYear",
                          trackInfoYear);

        bundle.putString("TrackInfoShoutcast",
                          trackInfoShoutcast);

        bundle.putString("TrackInfoDescription",
                          trackInfoDescription);

        // Save the refresh spinner state
        bundle.putBoolean("StartProgressWhenActionReady",
                           refreshSpinnerActive);

        // Save refresh action visibility
        bundle.putBoolean("NeedRefreshAction",
                           needRefresh);

        // Save the playlist expandable flag
        bundle.putBoolean("PlaylistIsExpandable",
                           playlistExpandable);

        // Save the current status text
        bundle.putString("StatusText",
                          statusText);
    }

    /**
     * Binds to the audio service, registers the three receivers and refreshes the controls; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on each start so a preference change made elsewhere applies here.
        playerType =
        PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if(!serviceBound && !bindRequested) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            bindRequested = true;

            // The START action and player type 0 are placed on the bind intent for the service to
            // read.
            Intent intent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.audio.action.START",
                                       null,
                                       Audio621107.this,
                                       AudioService.class);

            intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYER_TYPE",
                            0);

            bindService(intent,
                         audioConnection,
                         Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; the null checks keep it from being
        // registered twice.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.broadcast.STATE_CHANGED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.broadcast.POSITION_CHANGED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.broadcast.TRACK_CHANGED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.broadcast.ERROR");
            // Filters carry the default category in addition to the actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                                                         filter);
            }
        }

        // Registration for SetRingtoneService results, with the same null guard.
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                                                         filter);
            }
        }

        // Playlist manager results for this screen only, told apart by the action prefix in each
        // string.
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                                                         filter);
            }
        }
        
        // Runs before the connection arrives, so at first the controls show the not-playing state;
        // onServiceConnected refreshes them again.
        refreshPlayerUi();
    }

    /**
     * Saves the playlist, stops the cache task, unbinds and unregisters, and drops views that are
     * looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so its result is not
        // overwritten.
        if(playlistExpandable &&
            !Audio621107_PlaylistManager.isSavingOrExpanding(this)) {

            // Save the playlist and keep it synced with the player
            saveAndSyncPlaylist();
        }

        // Cancelling also makes the task skip its list update in onPostExecute.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
    
            cacheSyncTask = null;
        }

        // Let the service keep running
        if(serviceBound || bindRequested) {
            // Unbinding covers a bind still in progress as well as an established one.
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }
        
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Cleared so the next use looks the views up again.
        titleView = null;
        seekBar = null;

        // Also clears refreshSpinnerActive, so a restored menu does not resume a spinner for a job
        // whose broadcast this screen will no longer receive.
        stopRefreshSpinner();
    }

    /**
     * Leaving the screen by the user's choice triggers no extra work.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // Restore any saved playlist
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to read the stored playlist file; it answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent =
        new Intent("com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.action.LOAD",
                   null,
                   this,
                   Audio621107_PlaylistManager.class);

        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME",
                        "Audio621107_playlist.json");

        // The maximum age in milliseconds is passed to the manager unchanged.
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);

      startService(intent);
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service, or resets them when
     * the service is not on this playlist.
     */
    private void refreshPlayerUi() {
        // Looked up on every call because onStop clears the field; without a seek bar nothing else
        // here changes.
        seekBar =
        (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null) {
            // The bar can only seek while the service holds this playlist; otherwise it is
            // disabled.
            if(audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Without media the bar is enabled but left at 0.
                if(audioService.hasMedia()) {
                    // Set the maximum seekbar value
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is set or it shows
                    // no_track, so an error message shown as title is kept.
                    if(titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position; both the bar and the time text then
                    // show zero.
                    int progress =
                    audioService.getCurrentPosition();
                    
                    if(progress != -1) {
                        seekBar.setProgress(progress);

                        // Set the new time display
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
                    }
                    
                    // -1 means no known duration, shown as 0:00.
                    int duration =
                    audioService.getDuration();

                    if(duration != -1) {
                        // Set the new duration display
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second progress updates while playing.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                // Replaced on every refresh; only one listener is active at a time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void
                    onProgressChanged(SeekBar bar,
                            int progress,
                            boolean fromUser) {

                        // fromUser separates drags from the programmatic setProgress calls; the
                        // service is only told to seek while it holds this playlist, but the time
                        // text follows the drag either way.
                        if(fromUser && audioService != null) {
                            if(isCurrentPlaylistPlaying()) {
                                // Notify the audio service that we changed the progress
                                audioService.seekTo(progress);
                            }

                            // Show the new time position
                            setCurrentTimeText(TimeFormatter.format(progress));

                        }
                    }
                 
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                
                // Decides between play and pause from the service's own state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing this playlist: everything resets, the title shows no_track and the
                // rows are repainted.
                seekBar.setEnabled(false);

                // Reset the progress bar
                seekBar.setProgress(0);
                
                // Show the 'Play' button
                updatePlayPauseButtons(false);

                // Reset the time displays and title
                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTitleText(getString(R.string.no_track));

                stopBlinking();

                // Update the RecyclerView
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write Audio621107_playlist.json;
     * the result comes back as PLAYLIST_SAVED.
     */
    private void saveAndSyncPlaylist() {
        // The SAVE action and the file name are all the intent carries; the list itself is passed
        // through the static holder set below.
        Intent intent =
        new Intent("com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.action.SAVE",
                   null,
                   Audio621107.this,
                   Audio621107_PlaylistManager.class);

        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME",
                        "Audio621107_playlist.json");

        // Hand the playlist to the manager before saving
        Audio621107_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Leaves the time view visible so a stop during an invisible blink phase does not hide it.
     */
    private void stopBlinking() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pairs with stopBlinking; started for the paused state only.
     */
    private void startBlinking() {
        if(blinker != null) {
            blinker.start();
        }
    }

    /**
     * Shows the progress view on the refresh item, or records the request until
     * onCreateOptionsMenu provides the item.
     */
    private void startRefreshSpinner() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshSpinnerActive = false;
        } else {
            // Start once the menu item exists
            refreshSpinnerActive = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred spinner request.
     */
    private void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinnerActive = false;
    }

    /**
     * The preferences file holding the REPEAT_MODE and PLAYLIST_MODE entries.
     */
    private SharedPreferences getPrefs() {
        return Audio621107.this.getSharedPreferences("com.garlabex.rahayauchungumarioonyimbompya.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF's name when nothing is stored, so the result is null only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        
        SharedPreferences prefs =
        getPrefs();
        
        // The stored string must be a RepeatMode name for valueOf to accept it.
        if(prefs != null) {
            repeatMode =
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        
        SharedPreferences prefs =
        getPrefs();
        
        if(prefs != null) {
            shuffleMode =
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                     Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Because savedRepeatMode supplies OFF by default, the playlist and service fallbacks below
     * only apply when no preferences are available.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        // Prefer the saved repeat mode
        Playlist.RepeatMode repeatMode =
        savedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if(audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as currentRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // Prefer the saved shuffle mode
        Playlist.ShuffleMode shuffleMode =
        savedShuffleMode();

        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if(audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                   shuffleMode =
                    Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the list index from this activity's own preferences, default 0, and scrolls the list
     * there.
     */
    private void restoreListScroll() {
        // Restore the scroll position for the list

        SharedPreferences prefs =
        getPreferences(Context.MODE_PRIVATE);

        if(prefs != null) {
            // The index comes from saveListScroll.
            int listIndex =
            prefs.getInt("listIndex", 0);

            // Scroll to the current position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row with the playlist's player state and current track in
     * this activity's preferences.
     */
    private void saveListScroll() {
        // Remember the current scroll position for the list
        if (layoutManager != null) {
            int firstPosition =
        layoutManager.findFirstCompletelyVisibleItemPosition();

            // When no row is fully visible, 0 is stored, so the next restore scrolls to the top.
            if(firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences prefs =
            getPreferences(Context.MODE_PRIVATE);

            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                        editor.putInt("listIndex",
                                  firstPosition);

                    // Update the current player state
                    if (playlist != null) {
                        // Player state and current index are stored only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());

                        // Update the current track index
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    // commit writes synchronously, so the index is on disk before an expansion
                    // rebuilds the list.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the shuffle mode on both playlists, updates the icon, stores the mode and optionally
     * shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                 String message) {

        // Update the shuffle mode on the playlist
        if(playlist != null) {
            // Choosing SHUFFLE shuffles the local playlist again, even if it was already shuffled.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                // Shuffle the playlist immediately
                playlist.shuffle();
        }

        // Update the shuffle mode on the service playlist
        Playlist servicePlaylist = null;

        // The service's playlist may be a different object from the local one, so it gets the mode
        // too.
        if(audioService != null) {
            servicePlaylist =
            audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode =
            shuffleMode;

            // The service list is shuffled only when there is no local list or its order differs
            // from the local one, so lists already in the same order are not reshuffled apart.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                // Shuffle the playlist immediately
                servicePlaylist.shuffle();
            }
        }
        
        // The icon is updated before the mode is stored.
        updateShuffleIcon(shuffleMode);

        // Save the shuffle mode as an internal preference
        
        SharedPreferences prefs =
        getPrefs();

        // The stored value takes priority in currentShuffleMode from now on.
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.
                putString("PLAYLIST_MODE",
                          shuffleMode.name());
                
                editor.commit();
            }
        }
        
        // Show a message
        if(message != null &&
            message.length() > 0) {
            
            showToast(message);
        }
    }
    
    /**
     * Sets the repeat mode on the service and the local playlist, updates the icon, stores the
     * mode and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                                String message) {
        
        // Update the repeat mode across objects
        if(audioService != null) {
            // The service is told directly; the local playlist is updated below in case it is a
            // separate object.
            audioService.setRepeatMode(repeatMode);
        }
        
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The stored value is what currentRepeatMode returns from now on.
        updateRepeatIcon(repeatMode);
        
        // Save the repeat mode as an internal preference
        SharedPreferences prefs = getPrefs();
        
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.
                        putString("REPEAT_MODE",
                                repeatMode.name());

                editor.commit();
            }
        }
        
        // Show a message
        if(message != null &&
            message.length() > 0) {
            
            showToast(message);
        }
    }
    
    /**
     * Shows the shuffle state by tint: SEQUENTIAL resets the drawable and uses secondaryColor,
     * SHUFFLE keeps the drawable and uses accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (shuffleIcon != null) {
            // The default case falls through to SEQUENTIAL's look.
            switch(shuffleMode) {
            default:
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));

                shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            // Only the tint changes when shuffle is on.
            case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * OFF uses the plain repeat drawable in secondaryColor; ONE_TRACK switches to the repeat-one
     * drawable; ALL_TRACKS uses the plain drawable; both active modes use accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon =
        (ImageView) findViewById(R.id.indicator_repeat);
        
        if(repeatIcon != null) {
            switch(repeatMode) {
            default:
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            // The repeat-one drawable set here is replaced by the plain one when the mode moves
            // on.
            case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));

                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                repeatIcon.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Shows either the pause or the play button, never both, looking up the buttons again if their
     * fields are null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when playing and the service holds this playlist. Example:
        // playing set while another screen's list plays still shows play.
        if(playing && isCurrentPlaylistPlaying()) {
            // Show the pause button
            if(playButton == null) {
                playButton =
                (ImageButton) findViewById(R.id.play);
            }
            
            if(playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if(pauseButton == null) {
                pauseButton =
                (ImageButton) findViewById(R.id.pause);
            }
            
            if(pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Show the play button
            if(playButton == null) {
                playButton =
                (ImageButton) findViewById(R.id.play);
            }
            
            if(playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            
            if(pauseButton == null) {
                pauseButton =
                (ImageButton) findViewById(R.id.pause);
            }
            
            if(pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the messages in setAsSystemSound.
     */
    private String soundTypeLabel(int soundType) {
        int labelResourceId;

        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResourceId =
                    R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResourceId =
                    R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResourceId =
                    R.string.alarm_sound;
                break;
            // Any other type is rejected with an IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " +
                                                    soundType);
        }
        return getString(labelResourceId);
    }

    // Returns false only if the device reports no phone
    private boolean hasPhoneService() {
        // Stays true when no TelephonyManager is available, so only a device that reports
        // PHONE_TYPE_NONE counts as having no phone.
        boolean hasPhoneService = true;

        TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if(tm != null) {
            int phoneType = tm.getPhoneType();

            hasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhoneService;
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so later checks and
     * saves still see it.
     */
    private void setTitleText(String text) {
        statusText = text;

        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The time view is looked up once and reused.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null)
            currentTimeView =
                (TextView) findViewById(R.id.time_current);

        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Same lazy lookup for the total time view.
     */
    private void setTotalTimeText(String text) {
        if(totalTimeView == null)
            totalTimeView =
                (TextView) findViewById(R.id.time_total);

        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    // Set a playlist item as ringtone, notification or alarm sound
    private void setAsSystemSound(int itemIndex, int soundType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and for ringtones a phone; each failure shows its own toast and stops.
        AudioItem audioItem = null;

        // Abort if the external storage isn't mounted
        if(!Audio621107.isExternalStorageMounted()) {
            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage,
                                       soundTypeLabel(soundType)),
                            Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards itemAt; an invalid index leaves the item null and leads to the
        // could-not-get-item message.
        if(playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                audioItem = playlist.itemAt(itemIndex);
            }

            if (audioItem != null) {
                    if(audioItem.streamType.isLiveStream()) {
                        Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream,
                                                   soundTypeLabel(soundType)),
                                        Toast.LENGTH_LONG).show();
                    }
                else {
                    // A ringtone needs phone service; notification and alarm sounds do not.
                    if(!hasPhoneService() &&
                        soundType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Start the ringtone creator service
                        Intent ringtoneIntent = new Intent(this,
                                SetRingtoneService.class);

                        // The service receives the item, its asset folder and the sound type, and
                        // reports back with the RINGTONE_SET or ERROR action.
                        ringtoneIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.AUDIO_ITEM",
                                audioItem);

                        ringtoneIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        ringtoneIntent.putExtra(
                                "com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.RINGTONE_TYPE",
                                soundType);

                        // Start setting the ringtone
                        startService(ringtoneIntent);
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    // Expand the playlist from the track resources
    private void expandPlaylist() {
        // Asks the manager to fill the playlist from the track resource arrays and save it, then
        // starts the spinner; the result arrives as PLAYLIST_EXPANDED.
        Intent intent =
        new Intent("com.garlabex.rahayauchungumarioonyimbompya.Audio621107.PlaylistManager.action.EXPAND",
                   null,
                   getApplicationContext(),
                   Audio621107_PlaylistManager.class);

        // The expander carries folder, modes and id but no tracks; the manager adds the tracks
        // from the resource ids in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio621107/playlist_1068784_612866_621107";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.currentShuffleMode();
        expander.repeatMode = this.currentRepeatMode();
        expander.id = getClass().getName();
        // Must be set before startService, since the manager reads the prepared playlist from this
        // holder.
        Audio621107_PlaylistManager.setLoadedPlaylist(expander.build());
        // The four arrays are parallel: entry i of each describes the same track.
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621107_track_files);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621107_track_titles);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621107_track_descriptions);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621107_track_types);

        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME", "Audio621107_playlist.json");

        // Save the playlist after expanding it
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service to expand and save the playlist
        startService(intent);

        // Cycle the spinner while we wait for the playlist to expand
        startRefreshSpinner();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, then starts an auto-play
     * request if one is waiting.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter;

        // The adapter is created once with this activity as its listeners; later calls only swap
        // the playlist.
        if (recyclerView.getAdapter() == null) {
           adapter =
           new
           PlaylistAdapter(this,
                                         this,
                                         this,
                                         playlist,
                                         R.layout.audio_list_row_audio621107);
      recyclerView.setAdapter(adapter);
        }
        else {
            // The cast assumes the only adapter ever attached is the PlaylistAdapter created
            // above.
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        // Restore the list scroll position

        restoreListScroll();

        // Without a bound service nothing is played here; onServiceConnected handles the request
        // when the service arrives.
        if (playlist != null && audioService != null) {
            // An explicit index from the launching intent takes priority over autoPlayPending.
            if (autoPlayIndex >= 0) {
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a track already playing or paused on this list is not restarted.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped()) {
                    playTrack(autoPlayIndex);
                }
                else if (audioService.isPaused() && !samePlaylist) {
                    // Paused on a different playlist
                    playTrack(autoPlayIndex);
                }
                // The index is used once, whether it started playback or not.
                autoPlayIndex = -1;
            }
            else if (autoPlayPending) {
                // Same rule as above, starting at the first track.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !samePlaylist) {
                    // Paused on a different playlist
                    playTrack(0);
                }
            }
            else {
                // No auto-play request, so autoPlayPending is left untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    // Re-link the service with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Points the service at the newly loaded playlist while keeping the track it is on, unless
        // the service is playing a different logical playlist.
        if(audioService != null && newPlaylist != null) {
            // A service without a playlist simply receives the new one.
            Playlist oldPlaylist = audioService.getPlaylist();

            if(oldPlaylist != null) {
                Playlist.sync();

                // A service list identical to this screen's needs no index search.
                if(!oldPlaylist.isIdentical(playlist)) {
                    // The service holds another screen's playlist, so it is left unchanged.
                    if(!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old current index is kept when it still points at the track the service
                    // is on.
                    int newIndex = oldPlaylist.currentIndex();

                    // Otherwise the service's current item is searched in the new list, first as
                    // the same object, then by uri. Example: a reloaded list has new item objects,
                    // so indexOf gives -1 and indexOfUri finds it.
                    if (newIndex == -1
                            || !AudioItem.isSameTrack(oldPlaylist.itemAt(newIndex), audioService.getCurrentItem())) {
                        // Search the service's current item in the new playlist
                        AudioItem oldCurrentItem = audioService.getCurrentItem();

                        if(oldCurrentItem != null) {
                            newIndex = newPlaylist.indexOf(oldCurrentItem);

                            if(newIndex == -1) {
                                // Not found by reference, try its address
                                newIndex = newPlaylist.indexOfUri(oldCurrentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index not found leaves the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Take over the service's player state
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The service gets the new playlist object.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when a cache service is bound, the path is non-empty and the file it maps to
     * exists.
     */
    private boolean isCachedFileExisting(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * False for a null uri and for the uri that last failed; true otherwise.
     */
    private boolean isDifferentFromLastError(String uri) {
        if(uri != null && !uri.equals(lastErrorHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Step two of setting a system sound: makes sure WRITE_EXTERNAL_STORAGE is granted, then calls
     * setAsSystemSound directly or through onRequestPermissionsResult.
     */
    private void requestStoragePermission(int ringtoneType,
                                           int itemIndex) {

        // Save the current request as pending until it's resolved
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        // The pending fields above are what onRequestPermissionsResult uses once the user answers.
        if (ContextCompat.checkSelfPermission(Audio621107.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio621107.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            // OK requests the permission with the sound type as request code;
                            // cancel and any other button drop the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses pendingRingtoneType, which matches ringtoneType unless
                                    // another request replaced it while the dialog was open.
                                    ActivityCompat.requestPermissions(Audio621107.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    break;
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Abort the current request
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Abort the current request
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio621107.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted, so go ahead and create the ringtone
            switch(ringtoneType) {
                // Sound type codes 1, 2 and 3 map to ringtone, notification and alarm, the same
                // mapping as onRequestPermissionsResult.
                case 1:
                    setAsSystemSound(pendingItemIndex,
                                      RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(pendingItemIndex,
                                RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(pendingItemIndex,
                                RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear the pending request
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Step one when write-settings access is missing: asks the user, then opens the system
     * settings screen for this package; the answer comes back through onActivityResult with code
     * 50.
     */
    private void requestSettingsPermission(int ringtoneType,
                                            int itemIndex) {

        // Save the current request as pending until it's resolved
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // The package: uri tells the settings screen which app to show.
                            intent.setData(Uri.parse("package:com.garlabex.rahayauchungumarioonyimbompya"));

                            Audio621107.this.startActivityForResult(intent, 50);
                            break;
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Abort the current request
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Abort the current request
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Both buttons get the same listener, which tells them apart by the button value it receives;
     * the back key triggers the cancel listener.
     */
    private void showConfirmDialog(String message,
                                    DialogInterface.OnClickListener okListener,
                                    DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
        .show();
    }

    // Test if we are allowed to write system settings
    private boolean canWriteSystemSettings() {
        // Returns true below API 23, where no runtime check is done.
        boolean settingsResult = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                settingsResult = true;
            }
            else {
                settingsResult = false;
            }
        }
        else {
            // No runtime check before API 23
            settingsResult = true;
        }
        return settingsResult;
    }


    /**
     * Only the MEDIA_MOUNTED state counts; read-only and other states count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean storageMounted = false;

        String extStorageState =
        Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            storageMounted = true;
        } else {
            storageMounted = false;
        }

        return storageMounted;
    }

    /**
     * Row clicks from the adapter start that track; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int itemIndex) {

        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);
    }

    /**
     * Makes a track current, hands the playlist to the service and asks it to play that index,
     * binding first if needed.
     */
    private void playTrack(int trackNumber) {
        // The index is set even when no service is bound, so the list highlights the chosen row.
        if(playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        // Get the audio item to play
        PlaylistAdapter adapter =
        (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;

        // The item is taken from the adapter, which holds the same playlist.
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackNumber);
        }

        // Without an item or a service nothing is started.
        if(audioItem != null && audioService != null) {
            // Associate the current playlist with the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Turned off on every start from this screen; the service receives the choice before
            // the play intent.
            audioService.setContinuePlayback(false);

            // Start the service
            final Intent intent =
            new Intent(audioService.getPlayAction(),
                       null,
                       Audio621107.this,
                       audioService.getClass());

            // Unlike the play button, no player type extra is added here.
            intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TRACK_INDEX",
                            trackNumber);

            startService(intent);

            // Clear the title
            titleView = null;

            // Not bound yet: the play intent is also used to bind, and the controls are refreshed
            // from onServiceConnected.
            if(!serviceBound) {
                bindRequested = true;

                bindService(intent,
                             audioConnection,
                             Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    // Apply the toolbar colors to the player
    @Override
    protected final void onThemeColorChanged(int backgroundColor, int themeAccent) {
        // -1 means no background change; only the accent colors are reapplied.
        if(backgroundColor != -1) {
            layoutColor = backgroundColor;

            LinearLayout musicControlsView =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(layoutColor);
            }
        }

        // Passes the toolbar accent on so the controls match the new theme.
        applyThemeColors(themeAccent);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio621107_activity_title);
    }

    /**
     * Shows stream info from a metadata lookup: clears the pending fields, then on the UI thread
     * removes the progress dialog, builds the title and statistics text and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item,
                                final ShoutcastInfo info) {

        // Clear this info since we're done
        pendingTask = null;
        pendingItem = null;

        // The handler moves the dialog work onto the UI thread in case this is called from a task
        // thread.
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed first so dialog 2 replaces it.
                    removeDialog(3);

                    String displayText;

                    // Null info and the shared empty instance, compared by identity, both show the
                    // item's title with no statistics.
                    if(info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        displayText = "";
                    } else {
                        String lineSep =
                            System.getProperty("line.separator");

                        // Example: title "Radio" with station "S" gives "Radio", two line
                        // separators, then "S"; an empty station name leaves just "Radio".
                        if (info.getStationName().length() > 0) {
                            trackInfoTitle = item.
                                title + lineSep + lineSep + info.getStationName();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online value reads as online, and zero as offline.
                        displayText =
                                getString(info.online != 0 ?
                                        R.string.
                                                metadata_status_online :
                                        R.string.
                                                metadata_status_offline) +
                                        lineSep +
                                        getString(R.string.
                                                        metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) +
                                        lineSep +
                                        getString(R.string.
                                                        metadata_peak_listeners,
                                                info.peakListeners) +
                                        lineSep +
                                        getString(R.string.
                                                        metadata_max_listeners,
                                                info.maxListeners) +
                                        lineSep +
                                        getString(R.string.
                                                        metadata_bitrate,
                                                info.bitrate);
                    }
                    // Stream info uses only the shoutcast section; artist, album and year are
                    // blanked so onPrepareDialog hides them.
                    trackInfoShoutcast = displayText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts with the description scrolled to the top.
                    trackInfoScrollY = 0;

                    // Show the info
                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * Reuses one Toast so a new message replaces the text shown instead of queueing another toast.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // Created once with empty text; setText supplies each message.
            if(toast == null) {
                toast = Toast.makeText(this,
                                       "",
                                       Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Handle a user clicking on a context menu option
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the row index as item id and the action as group id, as set up
        // in onCreateItemContextMenu.
        boolean result = true;

        int itemIndex = item.getItemId();

        // Items without a row index belong to the base activity.
        if(itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 14 and 15 play, 16 pause,
        // 17 stop, 18 rewind, 12 download, 13 cancel download, 19 delete cached file, 11 download
        // then play.
        switch(item.getGroupId()) {
            // Track info
            case 6:
                // Sets the item to look up and shows the progress dialog, whose preparation starts
                // the lookup.
                if(playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemIndex);

                    if(audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Ringtone
            case 1:
                // Write-settings access is checked first; with it the flow moves on to the storage
                // permission, without it the user is sent to the system settings.
                if(ringtoneAllowed) {
                    // Make sure we have permission to do this
                    if(canWriteSystemSettings()) {
                        requestStoragePermission(1,
                                                       itemIndex);
                    }
                    else {
                        requestSettingsPermission(1,
                                                        itemIndex);
                    }
                }
                break;

            // Notification
            case 2:
                if(this.notificationAllowed) {
                    // Make sure we have permission to do this
                    if(canWriteSystemSettings()) {
                        requestStoragePermission(2,
                                                       itemIndex);
                    }
                    else {
                        requestSettingsPermission(2,
                                                    itemIndex);
                    }
                }
                break;

            // Alarm
            case 3:
                if(alarmAllowed) {
                    // Make sure we have permission to do this
                    if(canWriteSystemSettings()) {
                        requestStoragePermission(3,
                                                       itemIndex);
                    }
                    else {
                        requestSettingsPermission(3,
                                                    itemIndex);
                    }
                }
                break;

            // Share track
            case 4:
                {
                    // Shares describeTrack's text for the chosen row, or the generic app line when
                    // that text is empty.
                    if(shareAllowed) {
                        Intent sharingIntent = null;

                        if(playlist != null) {
                            AudioItem audioItem =
                            playlist.itemAt(itemIndex);

                            if(audioItem != null) {
                                String shareText =
                                describeTrack(audioItem);

                                if(shareText.length() == 0) {
                                    shareText =
                                    getString(R.string.listening_to,
                                                AppLabel.getLabel(this, appLabelResId));
                                }

                                // Invoke the share intent
                                sharingIntent =
                                new Intent(Intent.ACTION_SEND);

                                sharingIntent.setType("text/plain");

                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(Audio621107.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio621107.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        // Start activity
                        if(sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                }
                break;

            // Play
            case 14:
            // Both play groups start the chosen row.
            case 15:
            {
                playTrack(itemIndex);
            }
            break;

            // Pause
            case 16:
                // Pause and stop act only when the service holds this playlist and the row is
                // playable.
                if(audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isPlayable(itemIndex)) {

                    // The service is told to start its index count over and not to continue on its
                    // own before the pause intent.
                    audioService.startIndex = 0;

                    audioService.setContinuePlayback(false);
                    
                    final Intent intent =
                    new Intent(audioService.getPauseAction(),
                               null,
                               Audio621107.this,
                               audioService.getClass());
                    
                    startService(intent);
                }
                break;
        
            // Stop
            case 17:
                // Same conditions as pause, sending the stop action.
                if(audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isPlayable(itemIndex)) {

                    audioService.startIndex = 0;

                    audioService.setContinuePlayback(false);
                    
                    final Intent intent =
                    new Intent(audioService.getStopAction(),
                               null,
                               Audio621107.this,
                               audioService.getClass());
                    startService(intent);
                }
                break;
        
            // Rewind
            case 18:
                // Rewind resets the saved position to 0; it also seeks the player when it is on
                // this playlist.
                if(audioService != null &&
                     playlist != null) {

                    boolean handled = false;

                    // The player is sought to 0 only when it holds this playlist and the row is
                    // playable.
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {

                        audioService.startIndex = 0;

                        audioService.setContinuePlayback(false);

                        audioService.seekTo(0);

                        if(cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemKey(itemIndex), 0);
                        }
                      
                        handled = true;
                    }
                    else {
                        // Not playing this list: only the cached position is reset, which needs a
                        // bound cache service.
                        if(cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemKey(itemIndex), 0);

                            handled = true;
                        }
                    }

                    // Repainted so the rows show the reset position.
                    if(handled) {
                        // Refresh the list
                        RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
        
            // Download
            case 12:
                // Downloads only downloadable, non-live items, through the bound cache service or
                // by starting it with a DOWNLOAD intent.
                if(playlist != null) {
                    AudioItem audioItem =
                    playlist.itemAt(itemIndex);

                    if(audioItem != null) {
                        if(audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                            // With no bound cache service, the service is started with autoplay
                            // off.
                            if(cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                // Start the cache service with a download request
                                Intent intent =
                                new Intent("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);

                                intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI",
                                                audioItem.uri);

                                intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY",
                                                false);

                                startService(intent);
                            }
                        }
                    }
                }
                break;
                
            // Remove download
            case 13:
                // Cancelling a download needs a bound cache service; without one the item is left
                // as it is.
                if(playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem =
                        playlist.itemAt(itemIndex);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                
            // Delete cached file
            case 19:
                // Deleting goes through the bound service or, without one, a DELETE intent started
                // on the cache service.
                if(playlist != null) {
                    AudioItem audioItem =
                    playlist.itemAt(itemIndex);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            // Start the cache service with a delete request
                            Intent intent =
                            new Intent("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.action.DELETE",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);

                            intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI",
                                            audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
                
            // Download and play when ready
            case 11:
                // Downloads the item and hands the cache service a pending intent that plays it
                // once the file is ready.
                if(playlist != null) {
                    final AudioItem audioItem =
                    playlist.itemAt(itemIndex);

                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                        // Separate IdAllocator codes keep the play and playlist-load pending intents
                        // from replacing one another.
                        int requestCode = IdAllocator.next();

                        // The playlist id and the manager prefix let the service find this list
                        // again when the pending intent fires.
                        Playlist newPlaylist = this.playlist;

                        String itemTitle = audioItem.title;

                        // Create an intent that plays the selected track index

                        final Intent intent =
                        new Intent("com.garlabex.rahayauchungumarioonyimbompya.audio.action.PLAY",
                                   null,
                                   Audio621107.this,
                                   AudioService.class);

                        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TRACK_INDEX",
                                        itemIndex);

                        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYER_TYPE",
                                        0);

                        // A missing playlist leaves the id extra out.
                        if (newPlaylist != null) {
                            intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                        }

                        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio621107_PlaylistManager.getActionPrefix());

                        // An empty title is not added.
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TITLE",
                                    itemTitle);
                        }

                        // Create a pending intent for loading the saved playlist
                        Intent loadIntent = Audio621107_PlaylistManager.buildLoadIntent(Audio621107.this, "Audio621107_playlist.json");

                        // The load intent lets the service reload the stored playlist file before
                        // playing.
                        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio621107.this,
                                        IdAllocator.next(),
                                        loadIntent,
                                        0));

                        // Flags 0 create or reuse a pending intent for this request code.
                        PendingIntent playIntent =
                        PendingIntent.getService(Audio621107.this,
                                                  requestCode,
                                                  intent,
                                                  0);

                        // A null pending intent means playback cannot be started later, so the
                        // error toast is shown instead.
                        if(playIntent != null) {
                            if(cacheService != null) {
                                // The two boolean arguments are passed as false and true.
                                cacheService.download(audioItem.uri,
                                               false,
                                               true,
                               playIntent);
                            } else {
                                // Without a bound cache service, the same request travels as a
                                // DOWNLOAD intent with autoplay on and the play intent attached.
                                Intent downloadIntent =
                                new Intent("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);

                                downloadIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI",
                                                        audioItem.uri);

                                downloadIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY",
                                                        true);

                                downloadIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY_INTENT",
                                                         playIntent);

                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(Audio621107.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                
            default:
                // Unknown groups go to the base activity, whose answer becomes the result.
                result = super.onContextItemSelected(item);

                break;
        }
        return result;
    }

    // Show the track info read from the track's metadata
    private void displayTrackInfo (TrackMetadata info,
                                   AudioItem item) {
        // Takes the tag data from a file or stream lookup and opens dialog 2 with it, replacing
        // the progress dialog.
        removeDialog(3);

        // Null info, as after a failed asset open, falls back to the item's title with no album,
        // artist or year.
        if(info != null) {
            trackInfoTitle = info.title;
            trackInfoAlbum = info.album;
            trackInfoArtist = info.artist;
            trackInfoYear = info.year;
        } else {
            trackInfoTitle = item.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
        }
        // Files have no stream statistics, so that section is hidden.
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;

        // Show the info
        showingTrackInfo = true;

        showDialog(2);
    }

    /**
     * Forgets the running lookup and its item once its result is in, as the inline paths do after
     * a lookup ends. Used by the separate track-info callback classes.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Readies the info view for freshly filled track-info fields: the description starts scrolled
     * to the top. onPrepareDialog copies the fields into the view when dialog 2 is shown.
     */
    void fillTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the pending item before the info dialog is shown, so no lookup is resumed for it.
     */
    void prepareTrackInfo() {
        pendingItem = null;
    }

    /**
     * Builds share text from the title plus whichever of album, artist and year are present. For
     * title "Song", album "A", artist "B" and year "Y" the text is "Song (A, B, Y)". With only the
     * artist it is "Song (B)". A web uri is appended after a space. Without a title only the uri
     * is used. A non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String shareText = "";

        if(item != null) {
            String trackName = item.title;

            if(trackName != null &&
                trackName.length() > 0) {

                boolean hasDetails = false;

                String albumName = item.album;
                String artistName =
                item.artist;
                String yearNumber =
                item.year;

                if(   albumName != null
                   && albumName.length() > 0) {

                    hasDetails = true;
                }

                if(artistName != null &&
                    artistName.length() > 0) {

                    hasDetails = true;
                }

                if(yearNumber != null &&
                    yearNumber.length() > 0) {

                    hasDetails = true;
                }

                // Build the trackName
                if(hasDetails) {
                    // Example with album "A" and year "Y" but no artist: "Song (A, Y)".
                    trackName = trackName + " (";
                    if(albumName != null &&
                        albumName.length() > 0) {

                        trackName = trackName + albumName;

                        if(artistName != null &&
                            artistName.length() > 0) {

                            trackName = trackName + ", " + artistName;
                        }

                        if(yearNumber != null &&
                            yearNumber.length() > 0) {

                            trackName = trackName + ", " + yearNumber;
                        }
                    }
                    else {
                        if(artistName != null &&
                            artistName.length() > 0) {

                            trackName = trackName + artistName;

                            if(yearNumber != null &&
                                yearNumber.length() > 0) {

                                trackName = trackName + ", " + yearNumber;
                            }
                        }
                        else {
                            if(yearNumber != null &&
                                yearNumber.length() > 0) {

                                trackName = trackName + yearNumber;
                            }
                        }
                    }
                    trackName = trackName + ")";
                }

                // The uri is added only when the item has a web uri.
                if (item.hasWebUri()) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }

                        trackName = trackName + item.uri;
                }

                // Set the share text
                shareText = trackName;
            }
            else {
                // Set the share text
                String trackAudioUri = item.uri;

                // With no title and no uri the text stays empty and is returned as is, without the
                // listening_to wrapper.
                if(trackAudioUri != null &&
                    trackAudioUri.length() > 0) {

                    shareText = item.uri;
                }
            }
        }

        // Set the share text
        shareText = shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;

            return shareText;
    }

    /**
     * Receives the audio service after bindService; decides which playlist object both sides use
     * and starts any waiting auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // Get the service from the binder
            audioService =
            (AudioService) ((LocalBinder) service).serviceRef.get();
            // The reference from the binder is checked for null before use in the steps below.
            serviceBound = true;

            // Get the player UI for the current status and progress
            refreshPlayerUi();

            // Restores the blinking time display when the service is already paused on this
            // playlist.
            if(audioService != null &&
                    isCurrentPlaylistPlaying() &&
            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Make sure we're blinking
                startBlinking();
            }
           
            // Nothing is linked until both the playlist and the service exist.
            if(playlist != null && audioService != null) {
                Playlist oldServicePlaylist =
                audioService.getPlaylist();

                // An empty or missing service playlist is replaced by this screen's.
                if(oldServicePlaylist == null || oldServicePlaylist.size() == 0) {
                    // The service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);
                }
                else if(playlist.isSamePlaylist(oldServicePlaylist)) {
                    // Use the service's playlist instead
                    playlist =
                    oldServicePlaylist;

                    // When the service already plays the same logical playlist, this screen adopts
                    // the service's object so the list shows the service's order and position.
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);
        
                    // Update the list
                    PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldServicePlaylist);
                    }
                }

                // An auto-play index from the intent wins over autoPlayPending; both are cleared
                // once a track is started.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are refreshed because the modes may now come from the service's playlist.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService stays set after a disconnection; only the bound flag changes.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; it merges the shared audio_cache.dat records and then
     * switches to this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // Get the service from the binder
            cacheService =
            (AudioCacheService) ((LocalBinder) service).serviceRef.get();

            // Set before the cache files are touched.
            cacheBound = true;

            // Merging must come before setCurrentFile so the shared records are folded into this
            // screen's cache.
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCurrentFile("Audio621107_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the link to the cache service also forgets the cache manager.
            cacheBound = false;

            cacheManager =
            null;
        }
    };

    /**
     * True whenever the service holds the same logical playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;

        if(audioService != null &&
            playlist != null) {

            // isSamePlaylist is the same comparison used throughout the class.
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaying;
    }

    // Color the player controls
    private void applyThemeColors(int themeAccent) {
        // -1 asks for the toolbar theme's text color; when the theme id does not resolve,
        // accentColor keeps its previous value.
        if (themeAccent == -1) {
            // Take the color from the toolbar theme
            int toolbarThemeId =
            ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                themeAccent =
                ThemeAttrs.getTextColor(ThemeAttrs.getThemeColors(this, toolbarThemeId));
                accentColor = themeAccent;
            }
        } else {
            accentColor =
            themeAccent;
        }

        // secondaryColor starts equal to the accent, then takes the theme's secondary text color,
        // with the accent passed as its fallback.
        secondaryColor =
        accentColor;

                    int toolbarThemeId =
        ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

                    // Only when a toolbar theme resolves is a separate secondary color used.
                    if (toolbarThemeId != 0) {
                        secondaryColor =
                        ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemeColors(this, toolbarThemeId),
                                accentColor);
                    }

                    // Play button
                    ImageView playButton =
            (ImageView) findViewById(R.id.play);
                    
                    // Play, pause, previous, next and the two time and title texts take the accent
                    // color.
                    if(playButton != null) {
                        playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    }
                    
                    // Pause button
                    ImageView pauseButton =
            (ImageView) findViewById(R.id.pause);
                    
                    if(pauseButton != null) {
                        pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    }
                    
                    // Track title
                    TextView titleText =
            (TextView) findViewById(R.id.track_title);
                    
                    if (titleText != null) {
                        titleText.setTextColor(accentColor);
                    }
                    
                    // Current time display
                    TextView currentTimeText =
            (TextView) findViewById(R.id.time_current);
                    
                    if(currentTimeText != null) {
                        currentTimeText.setTextColor(accentColor);
                    }
                    
                    // Previous button
                    ImageView prevButton =
            (ImageView) findViewById(R.id.prev);
                    
                    if(prevButton != null) {
                        prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    }
                    
                    // Next button
                    ImageView nextButton =
            (ImageView) findViewById(R.id.next);
                    
                    if(nextButton != null) {
                        nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    }
                    
                    // Shuffle icon
                    ImageView shuffleIndicator =
            (ImageView) findViewById(R.id.indicator_shuffle);
                    
                    // Shuffle and repeat start in the secondary color; updateShuffleIcon and
                    // updateRepeatIcon switch active modes to the accent.
                    if(shuffleIndicator != null) {
                        shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    
                    // Repeat icon
                    ImageView repeatIndicator =
            (ImageView) findViewById(R.id.indicator_repeat);
                    
                    if(repeatIndicator != null) {
                        repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    
                    // Total time display
                    TextView totalTimeText =
            (TextView) findViewById(R.id.time_total);
                    
                    if(totalTimeText != null) {
                        totalTimeText.setTextColor(accentColor);
                    }
    }

    /**
     * Builds a row's context menu; each entry's item id is the row index so onContextItemSelected
     * knows which row was chosen.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu,
                         int selectedIndex) {

        // Rows outside the playlist get no entries.
        if(this.playlist != null &&
            playlist.isValidIndex(selectedIndex)) {

            AudioItem audioItem =
                this.playlist.itemAt(selectedIndex);

            if(audioItem != null) {
                // The track title heads the menu; a missing item falls back to the generic title
                // with no info entry.
                contextMenu.setHeaderTitle(audioItem.title);
                // Group 6 is the track info action handled in onContextItemSelected.
                contextMenu.add(6,
                        selectedIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.
                        audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setAsSystemSound.
            if(ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1,
                        selectedIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed) {
                contextMenu.add(2,
                        selectedIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed) {
                contextMenu.
                add(3,
                selectedIndex,
                Menu.NONE,
                R.string.
                audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.
                add(4,
                selectedIndex,
                Menu.NONE,
                R.string.
                audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the activity class names from the activity_000_classes resource array.
     */
    @Override
    public final String[] getActivityClasses() {
        // Activity class names from the resources
        return this.getResources().
                getStringArray(R.array.
                    activity_000_classes);
    }

}
