/*
 * Runs an audio playlist screen. The track list is either built here from resource arrays or
 * loaded, expanded and saved by a playlist manager service, and it is shown in a RecyclerView
 * while playback is driven through a bound AudioService. Service and manager results arrive as
 * local broadcasts on receivers that onStart registers and onStop removes, and they update the
 * seek bar, time labels, title and play/pause buttons. The playlist field is handed to the service
 * or replaced by the service's own instance whenever both hold the same playlist, so the two can
 * share one current index and player state. Long-pressing a row leads to track info dialogs,
 * sharing, cache downloads and a ringtone path that first passes a write-settings step and then a
 * storage permission step.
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
import android.text.format.DateUtils;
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

/**
 * Implements the adapter's click and context-menu callbacks itself, so PlaylistAdapter receives
 * this activity for both, and every control button wired up in onCreate reports to the single
 * onClick method below.
 */
public class Audio621108
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while each item's id
     * carries the track index. onCreateItemContextMenu adds entries only for INFO, RINGTONE,
     * NOTIFICATION, ALARM and SHARE; the other groups are handled whenever an item with that group
     * id reaches onContextItemSelected.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ADD_TO_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_STREAM_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_NEXT = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 19;
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. Id 3 is the
     * indeterminate spinner shown while info is fetched, and id 2 is the dialog that shows the
     * result.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    /**
     * Keys in the store returned by getPrefs. They hold enum names of the repeat and shuffle
     * modes, which savedRepeatMode and savedShuffleMode turn back into constants with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the activity's own getPreferences store, written by saveListPosition on each pause
     * and on refresh; restoreListPosition reads PREF_LIST_INDEX back.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so the track info dialog
     * contents, the status text and the refresh flags survive recreation.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Int extra on the launch intent naming a track index to start playing once the playlist and
     * the service are both ready; an absent extra reads as -1, meaning no track.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Asset folder for this playlist's tracks. It becomes the folder of every playlist built or
     * expanded here, and asset lookups in onPrepareDialog fall back to it when no playlist is
     * loaded yet.
     */
    private static final String PLAYLIST_RELATIVE_PATH = "Audio621108/playlist_1068784_612866_621108";
    /**
     * File name the playlist manager uses for load, save and expand requests, so all three work on
     * the same stored copy.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio621108_playlist.json";
    /**
     * File name handed to the cache service as its current file when the cache connection comes
     * up.
     */
    private static final String CACHE_FILE_NAME = "Audio621108_cache.dat";
    /**
     * Period between progressRunnable ticks, in milliseconds; the seek bar and elapsed time move
     * at this rate while the service plays.
     */
    private static final long UPDATE_INTERVAL = 1000; // 1 second.

    private static boolean appNeedsLaunchTracking = true;
    /**
     * Static, so one ad policy is shared by every instance of this activity; checkAdPolicy passes
     * it this activity and the string "none".
     */
    private static AndromoActivity.AdPolicy appAdPolicy = new AndromoActivity.AdPolicy();
    /**
     * Last background color received in onThemeColorChanged, applied to the music_controls layout;
     * it keeps its value when later calls pass -1.
     */
    private int controlsBackgroundColor;

    /**
     * A single toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    // Save instance state data.
    private String currentStatusText;
    /**
     * True while the track info dialog is up. showTrackInfo sets it, the dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the dialog only while it is true. It is saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for the track info dialog in onCreateDialog. onPrepareDialog fills its fields
     * and onSaveInstanceState reads its scroll position; it stays null until the info dialog is
     * first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView in pixels. It is saved with the
     * instance state and restored by a posted scrollTo once the text is laid out; new info resets
     * it to 0.
     */
    int trackInfoScrollPos;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null means the progress dialog should start a lookup
     * for it, which is why onSaveInstanceState parcels it and onCreate uses it to decide that a
     * reload is needed at once.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * URI of a stream whose metadata lookup failed; isNewStatus compares against it so that stream
     * is not fetched again. Being volatile, a write made on another thread is seen by the next
     * read on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the options menu keeps its refresh action; onCreate sets it whenever the playlist is
     * expandable, and it is saved across recreation.
     */
    private boolean needsRefreshAction;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * expand, rather than one built directly in onCreate. It decides whether onStop saves and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;

    // Values needed for playlist loading/saving/expanding.
    private boolean needsReload;
    private CacheManager cacheManager;
    /**
     * Found in onCreate. Many methods call recyclerView.getAdapter() without a null check, so any
     * path that reaches them needs onCreate to have run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;
    // Refresh information
    private MenuItem refreshMenuItem;
    /**
     * Saved with the instance state, so a spin requested before recreation is replayed when the
     * new options menu is built.
     */
    private boolean startRefreshWhenReady;

    /**
     * Resource id of the app label, looked up once in onCreate. Share actions use that label when
     * a track yields no text.
     */
    int appLabelId = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Tint for play, pause, prev, next, the title and both time labels, and for the shuffle and
     * repeat icons while those modes are on; applyThemeColors replaces the initial value.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons while those modes are off; applyThemeColors derives it
     * from the toolbar theme when one is set.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true once onServiceConnected runs. serviceBinding marks a bindService
     * call in flight, so onStart does not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    // Values needed for Ringtone menu options.
    private static final int PERMISSION_CONTEXT_MENU_RINGTONE_ID = 1;
    /**
     * Request codes that double as the pending ringtone kind: 1 is ringtone, 2 notification and 3
     * alarm. requestStoragePermission and onRequestPermissionsResult map each of them to its
     * RingtoneManager type.
     */
    private static final int PERMISSION_CONTEXT_MENU_NOTIFICATION_ID = 2;
    private static final int PERMISSION_CONTEXT_MENU_ALARM_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it before
     * continuing the ringtone flow.
     */
    private static final int APP_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Feature switches for the context menu entries and the toolbar share action. All start false,
     * so onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu offer those
     * entries only when a switch is changed.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = false;
    private boolean showShareAction = false;
    /**
     * Both fields hold -1 when no request is pending. Every path that completes, denies or cancels
     * a request sets both back to -1.
     */
    private int pendingRingtoneType = -1; // Type of pending ringtone set.
    private int pendingItemIndex = -1; // Track index of the pending ringtone set.

    // Media Player information.
    private Playlist playlist;
    /**
     * Service obtained from the binder in onServiceConnected; it is null before the first
     * connection and after onDestroy. The playlist field declared above may be this service's own
     * instance after a hand-over, so moving its current index can change what the service plays.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * In-process broadcast bus. The three receivers registered on it in onStart are removed in
     * onStop, so broadcasts reach this screen only between those calls.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    // Button indicators.
    private SeekBar seekBar;
    /**
     * Cached widget lookups. Each setter finds its view on first use, and onStop and playTrackAt
     * null some of them so they are found again in the current layout.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    //
    // Progress text blinking animation.
    //
    private boolean blinkState = false;
    /**
     * Makes the elapsed time flash while playback is paused. Each run of the wrapped Runnable
     * flips timeCurrentView between visible and invisible; resetBlinkingText stops it and leaves
     * the view visible.
     */
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    //
    // Progress bar and text elapsed time update animation.
    //
    private final Handler uiHandler = new Handler();
    /**
     * Self-rescheduling progress tick. It posts itself on the seek bar again after UPDATE_INTERVAL
     * only while the service is playing, so a pause or stop ends the loop after at most one more
     * tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // No service, before connection or after onDestroy: the loop ends here without posting
            // again.
            if (audioService == null) return;

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // The service reports -1 when it has no position; in that case the label falls
                // back to 0:00 instead of formatting -1.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeCurrentText(formatTime(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setTimeCurrentText("0:00");
                }
                // The only place the loop continues; once the service stops playing, no further
                // tick is posted.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, UPDATE_INTERVAL);
                }
            }
        }
    };

    //
    // Application and stream launch information.
    //
    private int autoPlayTrack = -1;

    /**
     * Display rotation recorded in onCreate from the default display.
     */
    private int lastRotation = -1;

    //
    // For AudioService service connections.
    //
    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connection the activity takes the service from the binder, refreshes the controls,
        // decides which playlist instance both sides use, and may start a queued track. Mode icons
        // are redrawn at the end.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get instance of service from binder passed.
            LocalBinder b = (LocalBinder) binder;
            // The service object comes from the binder's serviceRef; the checks that follow treat
            // a null audioService as not ready and skip their work.
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            // Make sure initial state of service matches playlist.
            refreshPlaybackUi();

            // Blink the elapsed time while our playlist is paused.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }

            // If the service has no playlist, give it ours. If it already plays our
            // playlist, take over its instance and refresh the adapter.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // An empty service, with no playlist or a playlist of size 0, receives this
                // screen's playlist without playback starting.
                if (p == null || p.size() == 0) {
                    // Tell service about playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);
                }
                else if (playlist.isSamePlaylist(p)) {
                    // The service already holds the same playlist: this screen adopts the
                    // service's instance so both share one current index and player state, and the
                    // adapter is pointed at it.
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                    if (a != null) {
                        a.setPlaylist(playlist);
                    }
                }

                // Check to see if we have a track queued to start playing.
                if (autoPlayTrack >= 0) {
                    // A track requested by the launch intent takes precedence over the needsReload
                    // start of track 0, and both requests are cleared so another activity's
                    // changes do not restart playback here.
                    playTrackAt(autoPlayTrack);
                    // Reset values so we don't restart based on changes in another activity.
                    autoPlayTrack = -1;
                    needsReload = false;
                }
                else if (needsReload) {
                    // Play the first track.
                    playTrackAt(0);
                    needsReload = false;
                }
            }

            // Icons are drawn after the playlist decision above, since currentShuffleMode and
            // currentRepeatMode may fall back to the playlist and then to the service.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    //
    // AudioCacheService service connection.
    //
    private AudioCacheService audioCacheService;
    /**
     * Connection to the cache service. On connect it merges the shared data file into the cache
     * and selects this screen's cache file; on disconnect it clears the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get instance of service from binder passed.
            LocalBinder b = (LocalBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;

            // Set the name of the data file.
            audioCacheService.mergeCache("audio_cache.dat");

            // Set the name of the cache file.
            audioCacheService.setCurrentFile(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Starts the refresh spinner, or records the request when the options menu is not built yet.
     * onCreateOptionsMenu then starts it by reading startRefreshWhenReady.
     */
    private void startRefreshAnimation() {
        boolean spinWhenReady;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            spinWhenReady = false;
        } else {
            // No menu item yet; start once the options menu is created.
            spinWhenReady = true;
        }
        // startRefreshWhenReady stays true only while the start is pending. Once the menu item exists it
        // is false, so the request is not replayed.
        startRefreshWhenReady = spinWhenReady;
    }

    /**
     * Removes the spinner from the refresh action and cancels any deferred start, so a later
     * onCreateOptionsMenu does not spin again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startRefreshWhenReady = false;
    }

    /**
     * Saving runs in the playlist manager service. The playlist object is passed through a static
     * setter before the intent is sent, and the intent itself carries only the action and the file
     * name. The PLAYLIST_SAVED broadcast that follows is accepted and ignored by the receiver.
     */
    private void savePlaylistToFile() {
        // Use service to save playlist state.
        Intent intent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.action.SAVE",
                null,
                this,
                Audio621108_PlaylistManager.class);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);

        // Hand the playlist to the PlaylistManager for saving.
        Audio621108_PlaylistManager.setCurrentPlaylist(playlist);

        // Tell PlaylistManager to save our playlist.
        startService(intent);
    }

    /**
     * Rebuilds every playback control from the service's state. The controls are live only when
     * the service plays this screen's playlist; otherwise the bar is disabled, both times read
     * 0:00, the title shows no_track and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, since onStop nulls the cached seek bar and the layout may have
        // been recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If we are playing the loaded playlist, then update pause/play button
            // state and current track title controls.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasMedia()) {
                    // Set seek bar maximum.
                    seekBar.setMax(audioService.getDuration());

                    // Show title only if there isn't anything already there.
                    if (trackTitleView == null || currentStatusText == null || currentStatusText.equals(getString(R.string.no_track))) {
                        // A title already set by a broadcast or an error is kept; it is replaced
                        // only when nothing was set or the text is the no_track placeholder.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText = "0:00";
                    // The position in milliseconds, and later the duration. -1 means the service
                    // has no value, and "0:00" is shown instead.
                    int millis = audioService.getCurrentPosition();
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        timeText = formatTime(millis);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setTimeCurrentText(timeText);

                    timeText = "0:00";
                    millis = audioService.getDuration();
                    if (millis != -1) {
                        timeText = formatTime(millis);
                    }

                    setTimeTotalText(timeText);

                    // Make sure progress runner is running.
                    if (audioService.isPlaying()) {
                        // Restarts the progress loop, which is what resumes bar updates after the
                        // screen returns while the service is playing.
                        seekBar.postDelayed(progressRunnable, UPDATE_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each refresh. Only user drags act: the service seeks
                // only while this playlist is the one playing, while the elapsed label follows the
                // drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser == false) {
                            return;
                        }
                        if (audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrentText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update play/pause button state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Reached when there is no service or the service plays another playlist, so the
                // controls must not show that playlist's progress.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrentText("0:00");
                setTimeTotalText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkingText();

                // Rows are redrawn so they reflect the reset state.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Hand a newly loaded playlist to the service, keeping its current track if it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or without a new playlist. When the service has no
        // playlist the matching below is skipped and the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.sync();
                // When the service already holds the very same playlist as the field, per
                // isIdentical, the index matching is skipped and only the state copy and hand-over
                // below run.
                if (!p.isIdentical(playlist)) {
                    // A different playlist in the service is left playing untouched, and the new
                    // list is not handed over.
                    if (!p.isSamePlaylist(newPlaylist)) {
                        // Not the same playlist; leave the service alone.
                        return;
                    }
                    // Try to match the current track at the same position, then by item or URI.
                    int idx = p.currentIndex();
                    // Example: the service's list is at index 3 and its item there matches the
                    // service's current item, so 3 is kept. If the index is -1 or the item
                    // differs, the current item is searched in the new list by item, then by URI;
                    // with no current item the index becomes -1.
                    if (idx == -1 || !AudioItem.isSameTrack(p.itemAt(idx), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            idx = newPlaylist.indexOf(currentItem);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index as it was.
                    if (newPlaylist.isValidIndex(idx)) {
                        // Reset newly loaded playlist's current track to what was playing.
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // Whenever the service had a playlist, the new one takes over the service's
                // playback state, so the list rows reflect what is actually playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also runs when the service had no playlist at all, handing the new list over in that
            // case as well.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's load, not-loaded, expand, save and error broadcasts. Both
     * loaded and expanded lists are taken from the manager's static current playlist rather than
     * from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        //
        // For PlaylistManager broadcasts.
        //
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(act)) {
                // Decided before the field is replaced: true when a service exists and has no
                // playlist or holds the old list, so it may take the new list below.
                boolean samePlaylists = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap and written onto the loaded list, so the user's
                // current choice wins over whatever the stored copy held.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist p = Audio621108_PlaylistManager.getCurrentPlaylist();
                // A null current playlist means nothing was loaded, and the broadcast changes
                // nothing.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update AudioService's playlist and (possibly) playback state.
                    syncServicePlaylist(playlist);

                    // Update list.
                    refreshListAdapter();

                    // Make sure modes are correctly set.
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // Save new playlist.
                    savePlaylistToFile();

                    // When samePlaylists held, the service is given the new list here even if
                    // syncServicePlaylist left it alone.
                    if (samePlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update service controls.
                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            }
            else if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(act)) {
                // Only thing to do is expand the playlist.
                expandPlaylist();
            }
            else if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(act)) {
                // Same steps as PLAYLIST_LOADED, except there is no save call and no playback UI
                // refresh here; expandPlaylist already asks the manager to save after expanding.
                boolean samePlaylists = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist p = Audio621108_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update AudioService's playlist and (possibly) playback state.
                    syncServicePlaylist(playlist);

                    // Update list.
                    refreshListAdapter();

                    // Make sure modes are correctly set.
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (samePlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop refresh rotation.
                stopRefreshAnimation();
            }
            else if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(act)) {
            }
            else if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.broadcast.ERROR".equals(act)) {
                // The status extra is the name of a LoadStatus constant. Only ERROR_EXPANDING has
                // an effect here, stopping the refresh spinner that expandPlaylist started.
                String extra = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws on a status name that is not a LoadStatus constant.
                    LoadStatus status = LoadStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts on the controls. Every broadcast is ignored while the
     * service plays another playlist, so that playlist's state never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        //
        // For receiving AudioService broadcasts.
        //
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();

            // Only react when the service plays our playlist.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.garlabex.rahayauchungumarioonyimbompya.broadcast.STATE_CHANGED".equals(act)) {
                String stateName = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.STATE");
                // valueOf throws IllegalArgumentException on a name that is not a PlaybackState
                // constant, and NullPointerException when the extra is missing.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the pause button early and rewinds the bar and elapsed label
                    // before the new track begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkingText();
                        // Reset seek bar/in position.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    case Stopped:
                        // Reset seek bar/in position.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkingText();
                        // The title is blanked only when it shows a real track, so the no_track
                        // placeholder stays visible.
                        if (currentStatusText != null)
                            if (!currentStatusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        break;
                    // A full refresh sets the seek bar maximum for the new track and restarts the
                    // progress loop, after which the buttons and blinking are set explicitly.
                    case Playing:
                        // Set button state.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkingText();
                        break;
                    // Paused: the play button returns and the elapsed time starts blinking until
                    // resetBlinkingText stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    default:
                        break;
                }

                // Refresh playlist.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                // Every state change redraws the list so rows can show the new play state.
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.garlabex.rahayauchungumarioonyimbompya.broadcast.POSITION_CHANGED".equals(act)) {
                if (seekBar != null) {
                    // Position extra in milliseconds, read as 0 when absent.
                    int pos = intent.getIntExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeCurrentText(formatTime(pos));
                }
            }
            //
            // Received when the now playing text changes.
            //
            else if ("com.garlabex.rahayauchungumarioonyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(act)) {
                // An empty or missing text shows the no_track placeholder. Otherwise, when the
                // service is stopped, a shown real title is blanked, the same rule as the Stopped
                // case above.
                String text = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // Clear the title if the service is stopped and a title is shown.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (currentStatusText != null)
                            if (!currentStatusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.garlabex.rahayauchungumarioonyimbompya.broadcast.TRACK_CHANGED".equals(act)) {
            }
            //
            // Error broadcast.
            //
            else if ("com.garlabex.rahayauchungumarioonyimbompya.broadcast.ERROR".equals(act)) {
                // The error text replaces the title; a missing message leaves the title unchanged.
                String msg = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's result actions; both are accepted and nothing is done
     * with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        //
        // For receiving ringtone status broadcasts.
        //
        @Override
        public void onReceive(Context context, Intent intent) {
            final String act = intent.getAction();

            if ("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.RINGTONE_SET".equals(act)) {
                // Do nothing.
            }
            else if ("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.ERROR".equals(act)) {
                // Do nothing.
            }
        }
    }

    //
    // For broadcasts from the AudioCacheService.
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Update play/pause state.
    private void updatePlayPauseButtons(boolean playing) {
        // Play and pause swap visibility, so exactly one is visible when both views exist. Passing
        // true shows pause only if this playlist is the one playing.
        boolean isPlaying = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps currentStatusText in step with the view, because other methods test and save that text
     * instead of reading the view back.
     */
    private void setTrackTitle(String text) {
        currentStatusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up once and reuses it; a layout without this view makes the call do nothing.
     */
    private void setTimeTotalText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Same lazy lookup as the total time; the blinker toggles this same cached view.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Stop blinking and show the elapsed time.
    private void resetBlinkingText() {
        if (blinkRunnable != null && timeCurrentView != null) {
            blinkRunnable.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Format time.
    private static String formatTime(int milliSecs) {
        // Input is in milliseconds, as reported by the service and used by the seek bar.
        return TimeFormatter.format(milliSecs);
    }

    /**
     * Builds share text as "title (artist, album, year) url" and skips empty parts. Example: title
     * "Song", year "2001" and no artist or album give "Song (2001)". Without a title, only the URI
     * is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        // Stays empty for a null item or one with neither title nor URI, so callers can substitute
        // the app label.
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Separators appear only between present parts. Example: artist "A" and year "1999"
            // with no album give "Song (A, 1999)".
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            // A web URI is appended after one space, so "Song (1999)" becomes that text, a space
            // and the URI.
            if (item.hasWebUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            title = item.uri;
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * maxAge is in milliseconds. The onCreate and onRestart callers pass 0 to force a reload, or
     * DateUtils.DAY_IN_MILLIS.
     */
    private void loadPlaylist(long maxAge) {
        // Tell PlaylistManager to load playlist.
        Intent intent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.action.LOAD",
                null,
                this,
                Audio621108_PlaylistManager.class);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        // Results come back as manager broadcasts: PLAYLIST_LOADED installs the loaded list, and
        // PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
        startService(intent);
    }

    // Get the current repeat mode from the saved preference, playlist or service,
    // defaulting to off.
    private Playlist.RepeatMode currentRepeatMode() {
        // savedRepeatMode returns OFF, not null, when nothing is stored, so the playlist and
        // service fallbacks are reached only when getPrefs gives null.
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // Get the current shuffle mode from the saved preference, playlist or service,
    // defaulting to sequential.
    private Playlist.ShuffleMode currentShuffleMode() {
        // As with repeat, savedShuffleMode returns SEQUENTIAL rather than null when nothing is
        // stored, so the fallbacks apply only when getPrefs gives null.
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Get the previously saved repeat mode.
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            return Playlist.RepeatMode.valueOf(pref.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    // Get the previously saved shuffle mode.
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            return Playlist.ShuffleMode.valueOf(pref.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Shuffle on is tinted with accentColor and off with secondaryColor. Only the off cases reset
     * the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode m) {
        // Looked up on every call; a layout without the shuffle button makes this do nothing.
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            switch (m) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode m) {
        ImageView b = (ImageView) findViewById(R.id.indicator_repeat);
        if (b != null) {
            switch (m) {
                // Repeat one swaps to the repeat-one icon. All tracks and off share the plain icon
                // and differ only by their tint.
                case OFF:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restore scroll position, if there is one.
            int listPosition = prefs.getInt(PREF_LIST_INDEX, 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listPosition);
            }
        }
    }

    // Save scroll position of list and the player state.
    private void saveListPosition() {
        if (listLayoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            int top = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, top);

                    // Also, store player information so it recreates the state.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.currentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // Get app preferences container.
    private SharedPreferences getPrefs() {
        // Opened by a fixed name, so every component using that name shares the repeat and shuffle
        // settings.
        return getSharedPreferences("com.garlabex.rahayauchungumarioonyimbompya.AudioActivity", Context.MODE_PRIVATE);
    }

    // Set the shuffle mode on our playlist and the service's, update the button and save it.
    private void setShuffleMode(Playlist.ShuffleMode m, String msg) {
        // This screen's playlist is reshuffled every time SHUFFLE is set, even when it was already
        // on.
        if (playlist != null) {
            playlist.shuffleMode = m;
            if (m == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = m;
            if (m == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only if its order differs from this screen's.
                // When both are one instance, the shuffle above already gave them the same order,
                // so it is not shuffled twice.
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(m);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, m.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Set the repeat mode on the service and our playlist, update the button and save it.
    private void setRepeatMode(Playlist.RepeatMode m, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(m);
        }
        if (playlist != null) {
            playlist.repeatMode = m;
        }
        updateRepeatIcon(m);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, m.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * A path counts as cached only if the cache service is bound and a file exists at the path it
     * maps to; null or empty paths are never cached.
     */
    private boolean isFileCached(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Guard used throughout the playback UI: true only when a service exists and its playlist
     * isSamePlaylist with this screen's playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // A null TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE is
        // treated as lacking telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists only from M on; earlier versions return true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * First ringtone step. It stores the pending kind and track, then offers the system
     * write-settings screen for this package; onActivityResult continues with the storage step if
     * the permission is then granted, and every refusal path clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingItemIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garlabex.rahayauchungumarioonyimbompya"));
                                startActivityForResult(intent, APP_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Second ringtone step. With storage already granted the tone is set at once; otherwise the
     * system request runs, preceded by a rationale dialog when the platform says one should be
     * shown, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingItemIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRingtoneType is the request code; it
                                        // equals requestType because this dialog was opened by the
                                        // same call.
                                        ActivityCompat.requestPermissions(
                                                Audio621108.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // The request code is the PERMISSION_CONTEXT_MENU_* id (1–3). pendingItemIndex
                // keeps the track index until the result arrives.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Already granted: the id maps to its RingtoneManager type, for example 2 to
            // TYPE_NOTIFICATION, and the pending pair is cleared since no result will arrive.
            switch (requestType) {
                case PERMISSION_CONTEXT_MENU_RINGTONE_ID:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_CONTEXT_MENU_NOTIFICATION_ID:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_CONTEXT_MENU_ALARM_ID:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks storage, playlist, index and stream type, then delegates to SetRingtoneService with
     * the item, the playlist folder and the type. Each failure is reported by a long toast
     * instead: no external storage, no playlist, bad index, live stream, or a ringtone on a device
     * without telephony.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.itemAt(index);
            }
            if (item != null) {
                // Live streams are refused for every ringtone kind.
                if (item.streamType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else {
                    // For ringtones this also requires hasTelephony(). Notification and alarm
                    // sounds skip that check.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // Tell SetRingtoneService about the AudioItem of interest, the folder, and the ringtone type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Show a message to the user, reusing one toast.
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // Created once with empty text; later calls only change the text and show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * True only for MEDIA_MOUNTED, so a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Get ringtone type name from type, or throw IllegalArgumentException.
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Hooks overridden from the base activity: layout, type name, ad policy check and title.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean checkAdPolicy() {
        return appAdPolicy.check(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio621108_activity_title);
    }

    /**
     * -1 means no background color was given, and the controls keep their layout background.
     */
    @Override
    protected final void onThemeColorChanged(int backgroundColor, int themeAccent) {
        // -1 means no background color was given, and the controls keep their current background.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;

            // Update the player controls background.
            LinearLayout background = (LinearLayout) findViewById(R.id.music_controls);
            if (background != null) {
                background.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // The accent is applied even when the background was left alone.
        applyThemeColors(themeAccent);
    }

    // Set player colors; -1 takes the color from the toolbar theme.
    private void applyThemeColors(int color) {
        // -1 asks for the accent from the toolbar theme's text color; when that theme attribute is
        // unset, resolving to 0, the previous accent stays.
        if (color == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeColors(this, themeId));
            }
        } else {
            accentColor = color;
        }

        // Secondary starts equal to the accent and is replaced by the theme's secondary text color
        // when a toolbar theme exists, with accentColor passed as the second argument.
        secondaryColor = accentColor;

        // Allow player theme to override, if set.
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemeColors(this, themeId), accentColor);
        }

        // Each view is looked up and tinted on its own, so a layout missing any of them still gets
        // the rest.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    @Override
    public final void loadNextInterstitialAd() {
        super.loadNextInterstitialAd();
        // Every interstitial load also refreshes the content ad in contentAdLayout.
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Syncs cache entries with the playlist and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Background pass over every playlist item that reconciles the cache service's records
         * with files on disk and with the player's state. The activity field must be set before
         * execute, since doInBackground reads everything through it; the pass returns true when
         * any record changed.
         */
        Audio621108 activity;

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task or a false result
            // leaves the list alone.
            Boolean r = (Boolean) result;
            if (!isCancelled() && r && activity.recyclerView != null) {
                // Repopulate the list.
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean forceRepaint = false;
            // Don't sync if there is no playlist to sync to, or if
            // we don't have a cache service to sync.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network flags are read once per pass, not once per item.
                boolean cacheAllowed = NetworkState.isCachingAllowed();
                boolean online = NetworkState.isDownloadingAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() is compared instead, so no
                    // row matches the service's current item.
                    AudioItem svcItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        // Whether this row is the track the service currently holds.
                        boolean isServiceItem = item.matches(svcItem);
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A kept item whose file is gone, or any kept item while caching is
                            // not allowed, loses its cached flag and the list repaints.
                            if (cacheItem.cached) {
                                boolean isCached = cacheAllowed && activity.isFileCached(cacheItem.filePath);
                                if (!isCached) {
                                    // Cached file was deleted by an outside agent. Clear it.
                                    activity.audioCacheService.setCached(uri, false);
                                    forceRepaint = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // A finished download becomes kept when its file is present and
                                // caching is allowed; otherwise its status goes back to NONE.
                                // Either way the list repaints.
                                boolean isCached = cacheAllowed && activity.isFileCached(cacheItem.filePath);
                                if (isCached) {
                                    // If so, then move it to the kept list.
                                    activity.audioCacheService.setCached(uri, true);
                                }
                                else {
                                    // Cached file was deleted by an outside agent. Clear it.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                forceRepaint = true;
                            }

                            // Handle queue status and mismatched play states.
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued items start downloading only while downloads are allowed, and
                            // only for downloadable items that are not live streams.
                            if (online && status == CacheItem.CacheStatus.QUEUED) {
                                // Start if file is queued.
                                if (item.isDownloadable() && !item.streamType.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!samePlaylist || !isServiceItem)) {
                                // A record still marked playing or streaming that is no longer the
                                // service's current item is stopped.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                forceRepaint = true;
                            }
                        }

                        // Update flags from the service.
                        if (samePlaylist && isServiceItem) {
                            // The service's current item gets its live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change in any
                            // other state.
                            CacheItem.CacheStatus newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                }
                                else {
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    // continue also skips the repaint flag for this item.
                                    continue;
                                }
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, newStatus);
                            forceRepaint = true;
                        }
                    }

                } else {
                    // Without a service only file presence is reconciled; play states are left as
                    // recorded.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // Nothing to do if file is cached and kept.
                                if (cacheAllowed && activity.isFileCached(cacheItem.filePath)) {
                                    continue;
                                }
                                // Cached file was deleted by an outside agent. Clear it.
                                activity.audioCacheService.setCached(uri, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAllowed && activity.isFileCached(cacheItem.filePath)) {
                                    // If so, then move it to the kept list.
                                    activity.audioCacheService.setCached(uri, true);
                                }
                                else {
                                    // Cached file was deleted by an outside agent. Clear it.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            // Any contained item reaching this line, including a kept item whose
                            // file was cleared above, marks the list for repaint.
                            forceRepaint = true;
                        }
                    }
                }
            }
            return forceRepaint;
        }
    }

    /**
     * Creates the adapter on the first call or points it at the current playlist, restores the
     * scroll position, then may start playback once both playlist and service exist.
     */
    private void refreshListAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Repopulate the list.
        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity as context, menu creator and click listener,
            // along with the row layout.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621108)
            );
        }
        else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        // Restore the list view scroll position.
        restoreListPosition();

        //
        // Start the playback
        //
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: this reads isStopped() || (isPaused() &&
                // !samePlaylist).
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    // Example: a stopped service starts the track, and so does one paused on
                    // another playlist; a playing service, or one paused on this playlist, does
                    // not.
                    playTrackAt(autoPlayTrack);
                }
                // Clear the value so it doesn't repeat on a return to the activity.
                autoPlayTrack = -1;
            }
            else {
                // Nothing to start; the early return also leaves needsReload unchanged.
                if (!needsReload) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            needsReload = false;
        }
    }

    /**
     * Sets the current index on this screen's playlist, hands the whole playlist to the service
     * and sends a play intent with the index. The item comes from the adapter, so with no adapter
     * or an index it rejects only the index change happens.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Validate and get the item if it's there.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        // Without a service the index is set but nothing plays.
        if (item != null && audioService != null) {
            // Tell the service about the playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TRACK_INDEX",
                    trackIndex);
            startService(intent);

            // Reset title view so it is looked up again.
            trackTitleView = null;

            // Bind if we aren't already.
            if (serviceBound == false) {
                serviceBinding = true;
                // Binding uses the play intent; onServiceConnected refreshes the UI once
                // connected, so the refresh below is skipped on this path.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: the storage step runs only if the permission is now
        // granted and a request is still pending; otherwise the pending pair is dropped.
        if (requestCode == APP_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and starts its current
     * index, or 0 without a playlist. Prev and next go to the service only when it plays this
     * playlist; otherwise they move this playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Tell the service about the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Start the playback.
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // currentIndex may be -1 when no track was ever chosen; the value is sent as
                    // is.
                    intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TRACK_INDEX",
                            (playlist != null ? playlist.currentIndex() : 0));
                    intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Start the pause process going.
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio621108.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Start the stop process going.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio621108.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            Audio621108.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            Audio621108.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // Shuffle toggles between two states, with a toast naming the new one.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry's item id is the track index, read back
     * by onContextItemSelected; an invalid index or a missing playlist gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.itemAt(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an existing item; a null item gets the generic
                // header instead of a title.
                menu.add(CONTEXT_MENU_GROUP_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                // The ringtone entry is hidden unless hasTelephony() is true.
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
    }

    //-----------------------------------------------------
    //
    // Context menus for list items.
    //
    //-----------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id selects the action; an id of -1 did not
        // come from this row menu and goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(index);
                    if (track != null) {
                        pendingTrackItem = track;
                        // Showing the progress dialog makes onPrepareDialog start the lookup for
                        // pendingTrackItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (showRingtoneOption) {
                    // Ringtone flow: the write-settings step comes first if missing, then the
                    // storage step. Notification and alarm follow the same order.
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_CONTEXT_MENU_RINGTONE_ID, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_CONTEXT_MENU_RINGTONE_ID, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_CONTEXT_MENU_NOTIFICATION_ID, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_CONTEXT_MENU_NOTIFICATION_ID, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_CONTEXT_MENU_ALARM_ID, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_CONTEXT_MENU_ALARM_ID, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
            {
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.itemAt(index);
                        if (track != null) {
                            String trackDescription = buildTrackDescription(track);
                            // A track that yields no text falls back to the app label.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        AppLabel.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ADD_TO_CACHE: {
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(index);
                    if (track != null && track.isDownloadable() && !track.streamType.isLiveStream()) {
                        // Two fresh request codes keep the play and load PendingIntents from
                        // matching each other or earlier ones.
                        int playRequestCode = IdAllocator.next();
                        Playlist target = playlist;
                        String trackName = track.title;

                        // Intent that plays the track once it is downloaded.
                        Intent playIntent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        // The play intent carries the track index, player type, playlist id,
                        // manager action prefix, the title when present, and a PendingIntent that
                        // reloads the stored playlist.
                        playIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYER_TYPE", 0);
                        if (target != null) {
                            playIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYLIST_ID", target.id);
                        }
                        playIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio621108_PlaylistManager.getActionPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TITLE", trackName);
                        }
                        // Add the intent to load the playlist, too.
                        Intent loadIntent = Audio621108_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdAllocator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service downloads directly with autoplay; otherwise a
                            // DOWNLOAD intent starts the cache service with AUTOPLAY set and the
                            // same PendingIntent.
                            if (audioCacheService != null) {
                                // Download and play at the same time.
                                audioCacheService.download(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI", track.uri);
                                intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY", true);
                                intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_STREAM_CACHE: {
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(index);
                    if (track != null && track.isDownloadable() && !track.streamType.isLiveStream()) {
                        // Download only, without autoplay; the same downloadable and non-live
                        // checks apply.
                        if (audioCacheService == null) {
                            // Download only.
                            Intent intent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI", track.uri);
                            intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(track.uri);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_CACHE_CANCEL: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.itemAt(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Play and play next both start the track at once.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_NEXT:
                playTrackAt(index);
                break;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and stop act only when this playlist is the service's and the row is
                // playable.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);

                    // Start the pause process going.
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio621108.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);

                    // Start the stop process going.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Reset rewinds to 0. When the service plays this list, the service seeks to 0 and the
            // cache record's position is zeroed; otherwise only the cache record changes, if the
            // cache service is bound.
            case CONTEXT_MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean needsUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemKey(index), 0);
                        }
                        needsUpdate = true;
                    } else if (audioCacheService != null) {
                        // Update the position in the cache manually.
                        audioCacheService.setPlaybackPosition(playlist.getItemKey(index), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(index);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(track.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the selection, even when its guards did nothing.
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved dialog and status state, reads the
     * autoplay index, then either asks the manager for an expandable playlist or builds a fixed
     * one from the resource arrays. Binding and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title.
        setTitleBarText(R.string.Audio621108_activity_title);

        // The controls layout is inflated into the stub; a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its content, which spares relayouts when items
        // change.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabel.getLabelResId(this);
        }

        boolean needsDialog = false;
        // Restore player information.
        if (savedInstanceState != null) {
            // Saved state restores the info dialog data and the refresh flags; a saved pending
            // item means a lookup was interrupted and must run again.
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                needsDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollPos = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

            currentStatusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (currentStatusText != null) {
                setTrackTitle(currentStatusText);
            }
            startRefreshWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needsRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        // Check whether the launch intent asks to start a track.
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
        }

        needsReload = false;
        // No load or expand under way: an expandable playlist is loaded through the manager,
        // otherwise it is built from resources here.
        if (Audio621108_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Only when no load or expand is running does this screen start one; otherwise the
            // result arrives later through the manager receiver.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio621108_track_types,
                    R.array.Audio621108_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // Reload right away when restoring a track info dialog.
                if (needsDialog || showingTrackInfo) {
                    loadPlaylist(0);
                }
                else {
                    // Otherwise DAY_IN_MILLIS is passed as the maximum age.
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
            else {
                // The playlist does not need expanding, so build it now.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = PLAYLIST_RELATIVE_PATH;
                Playlist.PlaylistExpander tracks = builder.withTracks(
                        this,
                        R.array.Audio621108_track_files,
                        R.array.Audio621108_track_titles,
                        R.array.Audio621108_track_descriptions,
                        R.array.Audio621108_track_types);
                // Modes come from the stored preferences, and the id is this class's name.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = currentRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshListAdapter();
            }
        }
        else {
            // After recreation the flags come from the saved state; on a first start they are
            // computed here.
            if (savedInstanceState == null) {
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio621108_track_types,
                        R.array.Audio621108_track_files);
            }
            // An expand already under way shows the spinner now or once the menu exists.
            if (Audio621108_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so a restart shows the same rows.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the service and registers the three receivers only when not already done, and onStop
     * undoes each. The final refresh puts the controls in a consistent state before the connection
     * arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind service; indirectly starts it.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent intent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // ride on the binding intent.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Register Audio Service receiver.
        if (audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("com.garlabex.rahayauchungumarioonyimbompya.broadcast.STATE_CHANGED");
            f.addAction("com.garlabex.rahayauchungumarioonyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.garlabex.rahayauchungumarioonyimbompya.broadcast.POSITION_CHANGED");
            f.addAction("com.garlabex.rahayauchungumarioonyimbompya.broadcast.TRACK_CHANGED");
            f.addAction("com.garlabex.rahayauchungumarioonyimbompya.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, f);
            }
        }

        // Register Set Ringtone Receiver, too.
        if (setRingtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, f);
            }
        }

        // Register Playlist Manager Receiver, too.
        if (playlistManagerReceiver == null) {
            IntentFilter f = new IntentFilter("com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, f);
            }
        }

        // Runs before the connection arrives, so without a service the controls start in the reset
        // state.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Make sure modified playlist is saved.
        if (playlistExpandable && !Audio621108_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // If cache sync is running, stop it.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while a bind is still in flight, and clears both flags so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Clear receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so refreshPlaybackUi and setTrackTitle look them up again in the current layout.
        trackTitleView = null;
        seekBar = null;

        // Also cancels a deferred spin, since the menu may be rebuilt before the next start.
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the parcelable item is optional; every other value is always written, and null
        // strings come back as null.
        if (pendingTrackItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position of the track info dialog.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollPos = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollPos);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, startRefreshWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needsRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(EXTRA_STATUS_TEXT, currentStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system retains state across recreation; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any info lookup and drops the service reference; unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * On return from the background an expandable list is refreshed: EXPANDED status expands
     * again, and SAVED reloads with the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            LoadStatus status = Audio621108_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    // Expand playlist in PlaylistManager.
    private void expandPlaylist() {
        // Seeds the manager with a playlist built without tracks but carrying folder, source,
        // modes and id, then sends the track resource arrays so the manager builds and saves the
        // list. PLAYLIST_EXPANDED brings the result back to the receiver.
        Intent intent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.Audio621108.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio621108_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_RELATIVE_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.id = getClass().getName();
        Audio621108_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621108_track_files);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621108_track_titles);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621108_track_descriptions);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621108_track_types);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts now or once the options menu is built.
        startRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A grant runs the ringtone step for the stored index, a denial does nothing further, and any
     * other code goes to the base class; the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type id; pendingItemIndex holds the track index.
        switch (requestCode) {
            case PERMISSION_CONTEXT_MENU_RINGTONE_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_CONTEXT_MENU_NOTIFICATION_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_CONTEXT_MENU_ALARM_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Managed dialogs. The info dialog inflates its view once and keeps it in trackInfoView; both
     * of its close handlers mark it as no longer showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Inflate the custom dialog view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the lookup and removes the dialog, so the next
                // showDialog creates it afresh; without a task nothing is removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each show. The info case fills its fields from the trackInfo strings; the
     * progress case starts a lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
            {
                // Each section below shows its heading, divider and text when its string is
                // non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set title.
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        // A null or empty title shows the track_has_no_title string.
                        trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Set artist.
                    View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackArtistHeading != null) {
                            trackArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackArtistLine != null) {
                            trackArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackArtist != null) {
                            trackArtist.setText(trackInfoArtist);
                            trackArtist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackArtistHeading != null) {
                            trackArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackArtistLine != null) {
                            trackArtistLine.setVisibility(View.GONE);
                        }
                        if (trackArtist != null) {
                            trackArtist.setVisibility(View.GONE);
                        }
                    }

                    // Set album.
                    View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackAlbumHeading != null) {
                            trackAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackAlbumLine != null) {
                            trackAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackAlbum != null) {
                            trackAlbum.setText(trackInfoAlbum);
                            trackAlbum.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackAlbumHeading != null) {
                            trackAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackAlbumLine != null) {
                            trackAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackAlbum != null) {
                            trackAlbum.setVisibility(View.GONE);
                        }
                    }

                    // Set year.
                    View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackYearHeading != null) {
                            trackYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackYearLine != null) {
                            trackYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackYear != null) {
                            trackYear.setText(trackInfoYear);
                            trackYear.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackYearHeading != null) {
                            trackYearHeading.setVisibility(View.GONE);
                        }
                        if (trackYearLine != null) {
                            trackYearLine.setVisibility(View.GONE);
                        }
                        if (trackYear != null) {
                            trackYear.setVisibility(View.GONE);
                        }
                    }

                    // Set stream stats.
                    View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackShoutcastHeading != null) {
                            trackShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackShoutcastLine != null) {
                            trackShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackShoutcast != null) {
                            trackShoutcast.setText(trackInfoShoutcast);
                            trackShoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackShoutcastHeading != null) {
                            trackShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackShoutcastLine != null) {
                            trackShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackShoutcast != null) {
                            trackShoutcast.setVisibility(View.GONE);
                        }
                    }

                    final ScrollView scrollView;

                    // Add description.
                    View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackDescriptionHeading != null) {
                            trackDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackDescriptionLine != null) {
                            trackDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackDescription != null) {
                            trackDescription.setText(trackInfoDescription);
                            trackDescription.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view is laid out.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollPos);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (trackDescriptionHeading != null) {
                            trackDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackDescriptionLine != null) {
                            trackDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackDescription != null) {
                            trackDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO_ID:
            {
                // Copied to a final local so the callbacks keep the item after pendingTrackItem is
                // cleared.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams get station metadata; other tracks are read either from an
                    // asset file or from a stream.
                    if (item.streamType.isLiveStream()) {
                        // Fetch stream metadata unless this stream failed before.
                        if (isNewStatus(item.uri)) {
                            MetadataTask task = new MetadataTask(new Audio621108$16(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            // A stream that failed before shows its info with empty metadata right
                            // away.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        TrackInfoCallback trackInfoCallback = new Audio621108$17(this, item);
                        if (item.isAsset()) {
                            AssetTask assetTask = new AssetTask(trackInfoCallback);
                            infoTask = assetTask;
                            // Determine the asset name.
                            try {
                                String name = item.uri;
                                // Asset tracks live under the playlist folder, so the folder is
                                // prefixed unless empty. A restored dialog can come before the
                                // list is loaded again; all lists keep their assets in one folder.
                                String directory = playlist != null ? playlist.folder : PLAYLIST_RELATIVE_PATH;
                                // Example: folder F and URI "a.mp3" open "F/a.mp3"; a null or
                                // empty folder opens the URI as given.
                                if (directory != null && !"".equals(directory)) {
                                    name = directory + "/" + name;
                                }
                                assetTask.execute(getAssets().openFd(name));
                            } catch (IOException e) {
                                // An asset that cannot be opened still produces an info dialog
                                // with empty metadata, posted so it runs after this prepare call
                                // returns.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamTask streamTask = new StreamTask(trackInfoCallback);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // Nothing to report, so dismiss the dialog.
                    if (uiHandler != null) {
                        // Removal is posted to run after onPrepareDialog returns.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; missing menu
     * items are skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set state.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned with an icon or removed. The refresh item is kept only when the
     * refresh action is needed, and a spin requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share menu item either shows in the toolbar or is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text is the service's now-playing text plus a web URI when the service has
                // media, otherwise the playlist's current item; an empty result falls back to the
                // app label.
                String trackDescription = "";
                if (audioService != null && audioService.hasMedia()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.currentIndex() != -1) {
                        trackDescription = buildTrackDescription(playlist.currentItem());
                    }
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to,
                            AppLabel.getLabel(this, appLabelId));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(i);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the list returns to the same place after
                // the expand.
                saveListPosition();
                expandPlaylist();

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one they are left for the base handler.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Start the stop process going.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * False for null and for the URI recorded in lastBadHtml, so a stream that failed once is not
     * fetched again.
     */
    private boolean isNewStatus(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Ends the lookup and, on the handler's thread, swaps the progress dialog for the info dialog.
     * With metadata the title and stats are filled; without it only the title is set. Artist,
     * album and year are always blank, hiding those sections.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // The station name goes under the track title after a blank line.
                        if (shoutcastInfo.getStationName().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + shoutcastInfo.getStationName();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";

                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollPos = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                }
            });
        }
    }

    /**
     * Ends the pending track info lookup: the task and the item it was started for are cleared.
     * Used by the track info callbacks once their result is in.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Called once the trackInfo fields are filled: the info dialog starts scrolled to the top.
     */
    void fillTrackInfoViews() {
        trackInfoScrollPos = 0;
    }

    /**
     * Clears the pending item before the info dialog is shown, so the progress dialog does not
     * start another lookup for it.
     */
    void prepareTrackInfo() {
        pendingTrackItem = null;
    }
}
