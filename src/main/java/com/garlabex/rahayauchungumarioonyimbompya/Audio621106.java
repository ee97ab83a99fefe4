package com.garlabex.rahayauchungumarioonyimbompya;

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

public class Audio621106 extends AndromoActivity
        implements PlaylistAdapter.ContextMenuCreator,
                   PlaylistAdapter.ItemClickListener,
                   View.OnClickListener
{
    /**
     * One AdPolicy shared by every instance of this screen; checkAdPolicy passes it this activity
     * and a fixed key.
     */
    private static AdPolicy adPolicy = new AdPolicy();

    private static boolean sFirstLaunch = true;

    /*
     * BroadcastReceivers
     */

    /**
     * Receives information from the {@link com.garlabex.rahayauchungumarioonyimbompya.AudioService} so we can
     * update the controls and adapter.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the five service actions registered in onStart; every broadcast is dropped
         * unless the service is playing a list that matches fPlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A service playing another playlist sends state, position and title changes that
            // would otherwise overwrite this screen's idle controls, so all of them are ignored
            // here.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.garlabex.rahayauchungumarioonyimbompya.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.STATE");
                // Enum.valueOf needs the exact constant name: a state string that names no
                // PlaybackState throws IllegalArgumentException, and a missing extra throws
                // NullPointerException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button shows, and the seek bar and current time go back to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeLabel("0:00");
                        break;

                    // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                    // refreshPlaybackControls has run again looks the view up here.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeLabel("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();
                        // The title is blanked only when it holds something other than the
                        // no-track text; that placeholder stays on screen. For example, a status
                        // of "Song A" becomes "", while the no-track text is kept.
                        if (fStatusText != null && !fStatusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // refreshPlaybackControls reads the real position and duration and starts the
                    // one-second progress updater while the service is playing.
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;

                    // Pausing starts the blinker, which flips the current-time label between
                    // visible and invisible until showCurrentTimeLabel stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (audioTitleBlinker != null)
                            audioTitleBlinker.start();
                        break;
                }

                // After any state change every row is redrawn, so a row's playing or paused marker
                // follows the service.
                RecyclerView.Adapter adapter = fRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.garlabex.rahayauchungumarioonyimbompya.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position uses the same units as the seek bar maximum, which
                    // refreshPlaybackControls takes from getDuration; a missing extra counts as 0.
                    int position = intent.getIntExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeLabel(TimeFormatter.format(position));
                }
            }

            else if ("com.garlabex.rahayauchungumarioonyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text is shown as the no-track string.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (fStatusText != null && !fStatusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }

            else if ("com.garlabex.rahayauchungumarioonyimbompya.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.garlabex.rahayauchungumarioonyimbompya.broadcast.ERROR".equals(action))
            {
                // A null error message leaves the title unchanged.
                String errorText = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }

        public AudioServiceReceiver()
        {
        }
    }

    /**
     * Receives information from the {@link Audio621106_PlaylistManager} service
     * so we can update the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies the manager's results: a loaded or expanded list replaces fPlaylist, a missing
         * one triggers an expansion, and an expansion error ends the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before fPlaylist is replaced at the assignment below, so it compares
                // the service list with the old list: true when the service has no list or holds
                // one matching what this screen showed.
                boolean replacePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(fPlaylist)));
                // getRepeatMode and getShuffleMode return the stored preferences first, so the
                // modes saved in the loaded file are overwritten by the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through its static slot rather than in the
                // intent; a null slot means there is nothing to apply and the handler stops before
                // touching the screen.
                Playlist p = Audio621106_PlaylistManager.getLoadedPlaylist();
                if (p == null)
                    return;
                fPlaylist = p;
                // Keep the current repeat and shuffle modes on the loaded playlist.
                fPlaylist.repeatMode = repeatMode;
                fPlaylist.shuffleMode = shuffleMode;

                // syncServicePlaylist keeps the service's current track index and player state on
                // the new list when the service already holds a matching one.
                syncServicePlaylist(fPlaylist);

                refreshPlaylistView();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                // Sends a SAVE request for the list just loaded, using the same file name that
                // loadFromCache read.
                saveToCache();

                // When the service had no list or this screen's old list, it is pointed at the new
                // object so both refer to the same Playlist.
                if (replacePlaylist)
                {
                    audioService.setPlaylist(fPlaylist);
                    audioService.startIndex = 0;
                }

                refreshPlaybackControls();
                // refreshPlaybackControls does not start the blinker, so a paused track on this
                // list has it started again here.
                if (audioService != null && isPlayingThisPlaylist())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        if (audioTitleBlinker != null)
                            audioTitleBlinker.start();
                }
            }

            else if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that no list was loaded, the list is expanded from the
                // track resources, which also starts the refresh spinner.
                expandPlaylist();
            }

            else if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same pre-swap check as in the loaded case: it must run before fPlaylist changes.
                boolean replacePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(fPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio621106_PlaylistManager.getLoadedPlaylist();
                // Unlike the loaded case, a null slot does not return early, so
                // stopRefreshProgress below still ends the spinner.
                if (p != null)
                {
                    fPlaylist = p;
                    // Keep the current repeat and shuffle modes on the expanded playlist.
                    fPlaylist.repeatMode = repeatMode;
                    fPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(fPlaylist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(fPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // Ends the spinner started by expandPlaylist whether or not a list came back.
                stopRefreshProgress();
            }

            else if ("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a LoadStatus constant; only ERROR_EXPANDING is acted on,
                // by ending the refresh spinner, and other statuses leave the screen unchanged.
                String status = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    LoadStatus s = LoadStatus.valueOf(status);
                    switch (s)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives broadcasts from {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Hands the playlist to the service, keeping the service's current track and
     * playback state when the service already holds a matching playlist.
     * @param playlist The playlist to hand over.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        // Nothing happens without a bound service or without a playlist to hand over.
        if (audioService != null && playlist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.sync();
                // Both callers pass fPlaylist, so this compares the service list with the list
                // being handed over; an identical list needs no index repair.
                if (!serviceList.isIdentical(fPlaylist))
                {
                    // A service list that is a different playlist makes the method return without
                    // calling setPlaylist, so the service keeps playing its own list.
                    if (!serviceList.isSamePlaylist(playlist))
                        return;
                    // The service's index is trusted only when it is not -1 and points at the same
                    // track the service reports as current; otherwise the current item is searched
                    // for below.
                    int serviceIndex = serviceList.currentIndex();
                    if (serviceIndex == -1 || !AudioItem.isSameTrack(serviceList.itemAt(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // look for a track like the one on the service
                            serviceIndex = playlist.indexOf(serviceItem);
                            // When indexOf finds no equal item, the search falls back to matching
                            // by uri; -1 from both means the track is not on the new list.
                            if (serviceIndex == -1)
                                serviceIndex = playlist.indexOfUri(serviceItem.uri);
                        }
                        else
                            serviceIndex = -1;
                    }
                    // isValidIndex filters out -1, so an unfound track leaves the new list's
                    // current index as it was.
                    if (playlist.isValidIndex(serviceIndex))
                        playlist.setCurrentIndex(serviceIndex);
                }
                // Copied whenever the service has a list and the method has not returned, so
                // saveListState later records the service's state.
                playlist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all: the new list is simply handed
            // over.
            audioService.setPlaylist(playlist);
            // startIndex is reset to 0 at this hand-over, as at every other hand-over in this
            // class.
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the repeat mode, updates the playlist, the service's snapshot of
     * the playlist, and the repeat indicator.
     * @param repeatMode The new repeat mode
     * @param messageText (optional) The text to display after changing the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText)
    {
        // The service is told directly, and fPlaylist is updated too, so a later hand-over of
        // fPlaylist carries the same mode.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (fPlaylist != null)
            fPlaylist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        // Stored as the enum constant name under PREFERENCE_REPEAT_MODE_KEY; getRepeatMode reads
        // this value before the playlist's or service's mode, so it wins after a restart.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCE_REPEAT_MODE_KEY, repeatMode.name());
                // commit writes synchronously on the main thread; its boolean result is not
                // checked.
                editor.commit();
            }
        }

        // Menu selections pass null here, so only the indicator taps show a toast.
        if (messageText != null && messageText.length() > 0)
            showToast(messageText);
    }

    /**
     * Sets the shuffle mode on the playlist and the service's snapshot of
     * the playlist and updates the shuffle indicator on the app.
     * @param shuffleMode The new shuffle mode.
     * @param messageText (optional) The message to display.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText)
    {
        // Changing fPlaylist's mode alone does not reach the service when the service holds
        // another object, so the service list is handled separately below.
        if (fPlaylist != null)
        {
            fPlaylist.shuffleMode = shuffleMode;
            // shuffle() runs every time SHUFFLE is chosen, even when it is already on, so picking
            // Shuffle on from the menu twice reshuffles the order twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                fPlaylist.shuffle();
        }
        // The service list may be a different object from fPlaylist, or the same one after
        // onServiceConnected adopted it.
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            // A service list that already has fPlaylist's order is not shuffled again, so both
            // lists keep one order; with a null fPlaylist the service list is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if (fPlaylist == null || !serviceList.hasSameOrder(fPlaylist))
                    serviceList.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum constant name under the key "PLAYLIST_MODE"; getShuffleMode
                // reads it back before any other source.
                editor.putString(PREFERENCE_SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0)
            showToast(messageText);
    }

    /**
     * Updates the shuffle indicator to reflect the current shuffle mode.<br>
     * Note: Requires layout refs to be set up.
     * @param shuffleMode The shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Looked up on every call; there is no cached reference to clear in onStop.
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            int color;
            // The default branch shares the SEQUENTIAL case, so any mode other than SHUFFLE shows
            // the plain shuffle icon in the inactive color; SHUFFLE keeps the current drawable and
            // only tints it with the active color.
            switch (shuffleMode)
            {
                default:
                case SEQUENTIAL:
                    color = fInactiveSoundColor;
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    color = fActiveSoundColor;
                    shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator to reflect the current repeat mode
     * @param repeatMode The repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // Looked up on every call, like the shuffle indicator.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            // OFF and ALL_TRACKS share the repeat icon and differ only in tint; ONE_TRACK switches
            // to the repeat-one icon. Any unknown mode falls into the OFF branch.
            switch (repeatMode)
            {
                default:
                case OFF:
                    color = fInactiveSoundColor;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    color = fActiveSoundColor;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    color = fActiveSoundColor;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void saveToCache()
    {
        // The manager reads the list from its static slot, so setLoadedPlaylist must run before
        // startService delivers the SAVE request.
        Intent serviceIntent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.action.SAVE", null, Audio621106.this, Audio621106_PlaylistManager.class);
        // The same file name is used by loadFromCache and expandPlaylist, so save, load and expand
        // all work on one file.
        serviceIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILE_NAME);
        Audio621106_PlaylistManager.setLoadedPlaylist(fPlaylist);
        startService(serviceIntent);
    }

    /**
     * Created in onCreate before onStart needs it; all three receivers are registered on it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager fBroadcastManager;

    /**
     * Asks the playlist manager to load the playlist saved by {@link #saveToCache}.
     * @param maxAgeMilliseconds The maximum age of the saved file that is still accepted.
     */
    private void loadFromCache(long maxAgeMilliseconds)
    {
        // Asks the manager to read the saved list; the answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent serviceIntent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.action.LOAD", null, Audio621106.this, Audio621106_PlaylistManager.class);
        serviceIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILE_NAME);
        // onCreate passes ONE_DAY_MS (86 400 000 ms) on a fresh start and 0 when track info is
        // being restored, and onRestart passes ONE_DAY_MS.
        serviceIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Updates the play and pause buttons depending on the supplied argument.
     * @param isPlaying The playing state.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A service playing another playlist counts as not playing here, so this screen shows its
        // play button rather than a pause button it cannot control.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        // Both buttons are looked up once and kept; when both exist exactly one of them is
        // visible.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * and nulls it, so the null check prevents a second registration.
     */
    private AudioServiceReceiver fAudioServiceReceiver;

    /**
     * Same register-in-onStart, clear-in-onStop rule as the service receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Same register-in-onStart, clear-in-onStop rule as the service receiver.
     */
    private PlaylistManagerReceiver fPlaylistManagerReceiver;

    /**
     * Called by the framework when the activity is created.
     * @param savedInstanceState The activity's state saved in {@link #onSaveInstanceState}, if any.
     *                           Otherwise null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Creates the screen, restores any saved state, starts loading or building the playlist,
        // and applies the theme colors; binding waits for onStart.
        super.onCreate(savedInstanceState);

        // Must be set here because onStart registers the receivers on it.
        fBroadcastManager = LocalBroadcastManager.getInstance(this);

        setTitleBarText(R.string.Audio621106_activity_title);
        // The player controls are inflated into the music_controls stub; the views looked up below
        // come from that layout.
        final ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null)
        {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // Keep the stub's id on the inflated layout.
            controlsViewStub.setInflatedId(View.NO_ID);
            if (controlsViewStub.inflate() == null)
                controlsViewStub.setVisibility(View.GONE);
        }
        // Play, pause, previous, next and both indicators all go to this activity's onClick, which
        // switches on the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The audio_main layout must contain R.id.recycler; this view is used without a null check
        // here and in several later methods.
        fRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        fRecyclerView.setHasFixedSize(true);

        // A vertical linear layout manager; saveListState and restoreListState read and set its
        // scroll position.
        fLayoutManager = new LinearLayoutManager(this);
        fRecyclerView.setLayoutManager(fLayoutManager);
        // -1 means the app label's resource id is not resolved yet.
        if (fAppLabelResId == -1)
            fAppLabelResId = AppLabel.getLabelResId(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // These keys match the ones written in onSaveInstanceState.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            fShowingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            fGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch in progress also counts as restoring, which makes the cache load
            // below accept only an age of 0.
            if (fGettingTrackInfo != null)
                restoringTrackInfo = true;
            fTitle = savedInstanceState.getString(TITLE_KEY);
            fAlbum = savedInstanceState.getString(ALBUM_KEY);
            fArtist = savedInstanceState.getString(ARTIST_KEY);
            fYear = savedInstanceState.getString(YEAR_KEY);
            fShoutcast = savedInstanceState.getString(STREAM_KEY);
            fDescription = savedInstanceState.getString(DESCRIPTION_KEY);
            fScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            fStatusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also sets fStatusText again and writes the text into the title view.
            if (fStatusText != null)
                setTrackTitle(fStatusText);
            fStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            fNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            fPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play request; a requested index is consumed once, by
            // onServiceConnected or refreshPlaylistView, and then reset to -1.
            fPendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        fAutoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; its result
        // reaches this screen through the broadcasts registered in onStart.
        if (!Audio621106_PlaylistManager.isLoadingOrExpanding(this))
        {
            // No saved playlist: load an expandable one through the playlist manager,
            // otherwise build it directly from the resources.
            fPlaylistExpandable = Playlist.isExpandable(this,
                    R.array.Audio621106_track_types,
                    R.array.Audio621106_track_files);
            // Expandable lists show the refresh action and go through the manager. For example, a
            // fresh start with no track info to restore asks for a saved file at most ONE_DAY_MS
            // old, while a restore passes 0.
            if (fPlaylistExpandable)
            {
                fNeedRefreshAction = true;
                loadFromCache(!fShowingTrackInfo && !restoringTrackInfo ? ONE_DAY_MS : 0L);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the stored modes and this class's name as id, the same id expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio621106/playlist_1068784_612866_621106";
                Playlist.PlaylistExpander withTracks = expander.withTracks(this,
                        R.array.Audio621106_track_files,
                        R.array.Audio621106_track_titles,
                        R.array.Audio621106_track_descriptions,
                        R.array.Audio621106_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                fPlaylist = withTracks.build();
                // Shows the new list and starts any pending auto-play once the service is bound.
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh create computes the flags here; a recreated screen keeps the values
            // restored from the bundle.
            if (savedInstanceState == null)
                fNeedRefreshAction = fPlaylistExpandable = Playlist.isExpandable(this,
                        R.array.Audio621106_track_types,
                        R.array.Audio621106_track_files);
            // The options menu may not exist yet, so toggleRefreshProgress may only record the
            // request for onCreateOptionsMenu.
            if (Audio621106_PlaylistManager.isExpanding(this))
                toggleRefreshProgress();
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the current display rotation in fLastRotation.
        if (defaultDisplay != null)
            fLastRotation = defaultDisplay.getRotation();
        // -1 tells applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu contents depend on flags set earlier: the share item depends on
        // fShareActionAllowed and the refresh item on fNeedRefreshAction.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When allowed, the share item is pinned to the action bar with its icon; otherwise it is
        // removed from the menu.
        if (fShareActionAllowed)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; its reference lets
        // toggleRefreshProgress put a spinner in it, and a spinner requested before the menu
        // existed is applied now.
        if (fNeedRefreshAction)
        {
            fRefreshMenuItem = menu.findItem(R.id.refresh);
            if (fStartProgressWhenReady)
                toggleRefreshProgress();
        }
        else
        {
            fRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display of the menu, checking the submenu entry that matches the stored
        // shuffle mode; SHUFFLE checks shuffle_mode_on.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on));
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the Off entry, through the
                // default branch.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only cases that set handled return true; all others go on to the superclass.
        boolean handled = false;

        switch (item.getItemId())
        {
            // The shuffle cases change the mode but leave handled false, so the selection is also
            // passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the selection falls through to the
                // superclass.
                if (fPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (fPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (fPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop is sent as an intent to the service's own class; the item counts as handled
                // even when no service is bound.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio621106.this, audioService.getClass()));
                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry only shows a toast with the no-current-track text.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // Builds the share text. For example, a playing track titled "X" with a web uri
                // gives the listening-to text for "X" followed by a space and the uri.
                String trackDescription = "";
                if (audioService != null && audioService.hasMedia())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasWebUri())
                    {
                        if (trackDescription.length() > 0)
                            trackDescription += " ";
                        trackDescription += currentTrack.uri;
                    }
                }
                else if (fPlaylist != null && fPlaylist.currentIndex() != -1)
                    trackDescription = describeTrack(fPlaylist.currentItem());
                // When neither source gave text, the app label is used in the listening-to
                // sentence.
                if (trackDescription.length() == 0)
                    trackDescription = getString(R.string.listening_to, AppLabel.getLabel(this, fAppLabelResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // Save the list position so we can come back to it
                saveListState();
                // Tell the PlaylistManager we want to refresh the playlist
                expandPlaylist();
                handled = true;
                break;
        }

        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Despite its name, this only turns the spinner on: it sets the refresh item's action view, or
     * records a request that onCreateOptionsMenu applies once the item exists.
     */
    private void toggleRefreshProgress()
    {
        if (fRefreshMenuItem != null)
        {
            fRefreshMenuItem.setActionView(R.layout.refresh_progress);
            fStartProgressWhenReady = false;
        }
        else
        {
            fStartProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner, if there is a refresh item, and drops any pending request so a later
     * menu build does not show it again.
     */
    private void stopRefreshProgress()
    {
        if (fRefreshMenuItem != null)
            fRefreshMenuItem.setActionView(null);
        fStartProgressWhenReady = false;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder)
        {
            // The binder is expected to be this app's LocalBinder holding a reference to the
            // service; that reference may be empty, leaving audioService null, which later steps
            // check.
            LocalBinder binder = (LocalBinder)localBinder;
            audioService = (AudioService)binder.serviceRef.get();
            audioServiceBound = true;

            // Called first so the controls reflect the newly bound service before the playlist
            // hand-over below.
            refreshPlaybackControls();
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (audioTitleBlinker != null)
                        audioTitleBlinker.start();
                }
            }

            // Either give the service our playlist, or take over the service's
            // playlist when it matches ours.
            if (fPlaylist != null && audioService != null)
            {
                // An empty or missing service list receives this screen's list; a matching one
                // replaces fPlaylist, so screen and service share one object and its current
                // index; a different list leaves both sides as they are.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(fPlaylist);
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);
                }
                else
                if (fPlaylist.isSamePlaylist(servicePlaylist))
                {
                    // The adapter is switched to the adopted object so rows show the service's
                    // order and current track.
                    fPlaylist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) fRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An index from the AutoPlayTrack extra takes precedence over fAutoPlayPending,
                // which plays from track 0; both are cleared once used.
                if (fPendingAutoPlayTrack >= 0)
                {
                    playTrackAt(fPendingAutoPlayTrack);
                    fPendingAutoPlayTrack = -1;
                    fAutoPlayPending = false;
                }
                else
                if (fAutoPlayPending)
                {
                    playTrackAt(0);
                    fAutoPlayPending = false;
                }
            }
            // The indicators are redrawn from the current modes after the hand-over.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy
            // clears it.
            audioServiceBound = false;
        }
    };

    /**
     * Set in onServiceConnected and cleared in onDestroy; almost every method checks it for null
     * before use.
     */
    private AudioService audioService;

    /**
     * When null, cache actions in onContextItemSelected go through startService intents to
     * AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;

    private boolean fAudioCacheServiceBound;
    /**
     * On connection, the shared cache file is merged in first, and then the service is pointed at
     * this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder)
        {
            LocalBinder binder = (LocalBinder)localBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            fAudioCacheServiceBound = true;
            audioCacheService.mergeCache(AUDIO_CACHE_FILE_NAME);
            audioCacheService.setCurrentFile("Audio621106_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            fAudioCacheServiceBound = false;
            // Losing the cache service also drops the cache manager.
            fCacheManager = null;
        }
    };

    /**
     * Toggles the visibility of the current time label each time it runs.
     */
    private Blinker audioTitleBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the label. Starting from false, the first run hides the label and
            // sets the flag to true, and the next run shows it again.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(fTitleBlinkState ? View.VISIBLE : View.INVISIBLE);
                fTitleBlinkState = !fTitleBlinkState;
            }
        }
    });

    /**
     * false = "INVISIBLE", true = "VISIBLE"
     */
    private boolean fTitleBlinkState = false;

    /**
     * Stops the blinking and leaves the label visible; it does nothing until setCurrentTimeLabel
     * has looked up currentTimeView.
     */
    private void showCurrentTimeLabel()
    {
        if (audioTitleBlinker != null && currentTimeView != null)
        {
            audioTitleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looked up lazily and kept; unlike seekBar and trackTitleView, onStop does not clear them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private void refreshPlaybackControls()
    {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service or another list playing, everything is reset: a disabled seek bar at
            // zero, both times "0:00", the no-track title, and the play button.
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeLabel("0:00");
                setTotalTimeLabel("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeLabel();
                RecyclerView.Adapter adapter = fRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasMedia())
            {
                // The maximum is the duration, so progress values are in the same units as
                // getCurrentPosition and seekTo.
                seekBar.setMax(audioService.getDuration());
                // The service title is written only when no title view is known yet or the current
                // status is empty or the no-track text, so an error message from the ERROR
                // broadcast stays visible.
                if (trackTitleView == null || fStatusText == null
                        || fStatusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                // A position of -1 is treated as unknown and shown as zero.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeLabel(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeLabel("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of -1 is shown as "0:00".
                if (duration != -1)
                    setTotalTimeLabel(TimeFormatter.format(duration));
                else
                    setTotalTimeLabel("0:00");

                // While playing, the first progress update runs after 1000 ms, and the updater
                // reposts itself from there.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(mProgressUpdater, 1000L);
                }
            }
            else
                seekBar.setProgress(0);
            // A new listener replaces the previous one on every refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek; the updater's setProgress calls arrive with fromUser
                    // false. Seeks go to the service only when it plays this list, but the label
                    // follows the drag either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeLabel(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            // The buttons end up matching the service's playing state, filtered again by
            // isPlayingThisPlaylist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Set by refreshPlaybackControls or the Stopped case and cleared in onStop; every user checks
     * it for null.
     */
    private SeekBar seekBar;

    /**
     * Runs on the UI thread through postDelayed and reposts itself every 1000 ms while the service
     * is playing; the chain ends at the first run that finds playback stopped or paused.
     */
    private Runnable mProgressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Without a service or seek bar, the run ends without reposting, which ends the chain.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeLabel(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeLabel("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(mProgressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final String[] getActivityClasses()
    {
        // Returns the string array of activity class names from resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        // The same title resource that onCreate puts in the title bar.
        return getString(R.string.Audio621106_activity_title);
    }

    @Override
    protected final boolean checkAdPolicy()
    {
        return adPolicy.check(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        // The audio_main layout must provide the recycler view, the music_controls stub and
        // contentAdLayout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadNextInterstitialAd()
    {
        // After the superclass loads the next interstitial, the content ad in this screen's layout
        // is shown again.
        super.loadNextInterstitialAd();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * One file name shared by saveToCache, loadFromCache, expandPlaylist and the download case's
     * load intent.
     */
    private static final String PLAYLIST_CACHE_FILE_NAME = "Audio621106_playlist.json";
    /**
     * Merged into the cache service when it connects, before the per-screen file is set.
     */
    private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86 400 000 ms.
     */
    private static final long ONE_DAY_MS = 86400000L;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    /**
     * Each code both identifies the permission request and selects the sound type in
     * onRequestPermissionsResult and requestWriteStoragePermission.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the write-settings screen started in requestWriteSettingsPermission and
     * checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * The preference key string differs from the constant's name; the stored value is a
     * ShuffleMode constant name.
     */
    private static final String PREFERENCE_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * In the row context menu, the group id selects the action and the item id carries the row
     * index.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 11;
    private static final int CONTEXT_MENU_QUEUE_GROUP = 12;
    private static final int CONTEXT_MENU_CANCEL_GROUP = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP = 14;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int CONTEXT_MENU_STOP_GROUP = 17;
    private static final int CONTEXT_MENU_REWIND_GROUP = 18;
    private static final int CONTEXT_MENU_DELETE_GROUP = 19;
    /**
     * The list this screen shows; it is replaced by loaded or expanded lists and may become the
     * service's own object in onServiceConnected.
     */
    private Playlist fPlaylist;

    private CacheManager fCacheManager;

    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view exists, and is saved
     * across recreation.
     */
    private String fStatusText;

    /**
     * Cancelled and dropped in onStop.
     */
    private UpdateDownloadStatusTask fCacheSyncTask;

    /**
     * True when the playlist can be expanded by the playlist manager.
     * If it's true, onStop saves the playlist and onRestart reloads or expands it.
     */
    private boolean fPlaylistExpandable;

    /**
     * When true, track 0 is played once the list and service are both ready; onCreate starts it as
     * false.
     */
    private boolean fAutoPlayPending;

    private boolean fRetainingInstance;

    /**
     * Row index to play once ready, or -1 for none.
     */
    private int fPendingAutoPlayTrack = -1;

    /**
     * RecyclerView for the playlist.
     */
    protected RecyclerView fRecyclerView;

    /**
     * Layout manager for the RecyclerView.
     */
    protected LinearLayoutManager fLayoutManager;

    /**
     * A reference to the Refresh action item.
     */
    private MenuItem fRefreshMenuItem;

    /**
     * Records a spinner request made before the refresh item existed; saved across recreation so
     * the spinner comes back.
     */
    private boolean fStartProgressWhenReady;

    /**
     * True for expandable lists, deciding whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean fNeedRefreshAction;

    /**
     * True while the track info dialog should be showing; saved so onCreate and onPrepareDialog
     * can restore it.
     */
    boolean fShowingTrackInfo;

    /**
     * -1 means the label resource is not resolved yet; onCreate resolves it once.
     */
    int fAppLabelResId = -1;

    /**
     * Both start at the same value until applyThemeColors replaces them from the theme.
     */
    private int fActiveSoundColor = 0xDFFFFFFF, fInactiveSoundColor = 0xDFFFFFFF;

    /**
     * Together they prevent a second bind: bindingInProgress is set when a bind starts, and onStop
     * resets both after unbinding.
     */
    private boolean audioServiceBound = false, bindingInProgress = false;

    /**
     * Each flag gates one context menu entry, both when it is added and when it is handled.
     */
    private boolean fRingtoneAllowed = false;
    private boolean fNotificationAllowed = false;
    private boolean fAlarmAllowed = false;
    private boolean fShareAllowed = false;
    private boolean fShareActionAllowed = false;

    /**
     * Created with the thread that constructs the activity, so its posts run on the UI thread; the
     * track info callbacks use it to touch dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * One reused Toast, so a new message replaces the text of the one already showing.
     */
    private Toast fToast = null;

    /**
     * Last chrome color from onThemeColorChanged, applied as the controls' background.
     */
    private int fControlsBackgroundColor;

    private int fLastRotation = -1;

    /**
     * Activity life-cycle method.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type stored in preferences is read into playerType on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding, so repeated starts do not stack
        // connections.
        if (!audioServiceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // audioServiceConnection.
            Intent intent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.audio.action.START", null, Audio621106.this, AudioService.class);
            intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (fAudioServiceReceiver == null)
        {
            // The filters list every action the receivers test, so a new action must be added both
            // here and in the receiver's onReceive.
            IntentFilter filter = new IntentFilter("com.garlabex.rahayauchungumarioonyimbompya.broadcast.STATE_CHANGED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.broadcast.POSITION_CHANGED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.broadcast.TRACK_CHANGED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fAudioServiceReceiver = new AudioServiceReceiver();
            if (fAudioServiceReceiver != null)
                fBroadcastManager.registerReceiver(fAudioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                fBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (fPlaylistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (fPlaylistManagerReceiver != null)
                fBroadcastManager.registerReceiver(fPlaylistManagerReceiver, filter);
        }
        // Before the service connects this shows the idle, no-track state; onServiceConnected
        // fills in the real values.
        refreshPlaybackControls();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // The list position is saved at each pause; restoreListState applies it whenever the list
        // is refreshed.
        super.onPause();
        saveListState();
        fRetainingInstance = false;
    }

    /**
     * Activity life cycle method.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed here: EXPANDED expands again, SAVED reloads with a
        // one-day limit, and any other status does nothing.
        if (fPlaylistExpandable)
        {
            AdManager.refresh();
            LoadStatus status = Audio621106_PlaylistManager.loadStatus(this);
            if (status == LoadStatus.EXPANDED)
                expandPlaylist();
            else if (status == LoadStatus.SAVED)
                loadFromCache(ONE_DAY_MS);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // No save is sent while the manager is already saving or expanding; expandPlaylist asks it
        // to save after expanding.
        if (fPlaylistExpandable && !Audio621106_PlaylistManager.isSavingOrExpanding(this))
            saveToCache();

        // The status task is cancelled with interruption and dropped.
        if (fCacheSyncTask != null)
        {
            fCacheSyncTask.cancel(true);
            fCacheSyncTask = null;
        }

        // Unbinding when bound or a bind is under way; both flags are reset so onStart binds again.
        if (audioServiceBound || bindingInProgress)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
        }

        // Unregistering and nulling lets the next onStart register a fresh receiver.
        if (fAudioServiceReceiver != null)
        {
            fBroadcastManager.unregisterReceiver(fAudioServiceReceiver);
            fAudioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            fBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (fPlaylistManagerReceiver != null)
        {
            fBroadcastManager.unregisterReceiver(fPlaylistManagerReceiver);
            fPlaylistManagerReceiver = null;
        }
        // Both views are looked up again after the next start; stopRefreshProgress clears the
        // spinner and any pending request.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any track info fetch so its callback does not show a dialog on a destroyed
        // screen, then drops the service reference.
        if (aTrackInfoTask != null)
        {
            aTrackInfoTask.cancel(true);
            aTrackInfoTask = null;
        }
        fGettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Sets fRetainingInstance before the superclass returns its retained object; onPause sets
        // it back to false.
        fRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void restoreListState()
    {
        // getPreferences(MODE_PRIVATE) is a file private to this activity, separate from
        // getAppPreferences; with nothing saved, the list scrolls to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (fLayoutManager != null)
                fLayoutManager.scrollToPosition(itemIndex);
        }
    }

    private void saveListState()
    {
        if (fLayoutManager != null)
        {
            // The first fully visible row is stored; NO_POSITION (-1), when no row is fully
            // visible, is stored as 0 so restoreListState scrolls to the top.
            int itemIndex = fLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION)
                itemIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", itemIndex);
                    if (fPlaylist != null)
                    {
                        // fPlaylist.playerState is read with name(), so it must not be null here.
                        editor.putString("playerState", fPlaylist.playerState.name());
                        editor.putInt("currentTrack", fPlaylist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item goes into the bundle as a Parcelable so onCreate can restore it and
        // onPrepareDialog can restart the fetch.
        if (fGettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", fGettingTrackInfo);
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", fShowingTrackInfo);
        // The scroll offset is written only while the dialog shows and its view exists; otherwise
        // the key is missing and onCreate reads 0.
        if (fShowingTrackInfo && fTrackInfoView != null)
        {
            View scrollView = fTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                fScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", fScrollY);
            }
        }
        outState.putString(TITLE_KEY, fTitle);
        outState.putString(ALBUM_KEY, fAlbum);
        outState.putString(ARTIST_KEY, fArtist);
        outState.putString(YEAR_KEY, fYear);
        outState.putString(STREAM_KEY, fShoutcast);
        outState.putString(DESCRIPTION_KEY, fDescription);
        outState.putBoolean("StartProgressWhenActionReady", fStartProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", fNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", fPlaylistExpandable);
        outState.putString("StatusText", fStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * The view is looked up once and kept; when it cannot be found, the text is dropped.
     */
    private void setTotalTimeLabel(String timeString)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * The view is looked up once and kept; showCurrentTimeLabel and the blinker also use it.
     */
    private void setCurrentTimeLabel(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private TextView trackTitleView;

    /**
     * fStatusText is set before the view lookup, so the text survives and is saved even without a
     * title view.
     */
    private void setTrackTitle(String titleString)
    {
        fStatusText = titleString;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleString);
    }

    /**
     * Null or empty messages show nothing; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (fToast == null)
                fToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (fToast != null)
            {
                fToast.setText(message);
                fToast.show();
            }
        }
    }

    /**
     * Start playing the track at the designated index in the playlist.
     * @param index - The index into the playlist of the track to play.
     */
    private void playTrackAt(int index)
    {
        // The current index is set even when the method returns below without playing.
        if (fPlaylist != null)
            fPlaylist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)fRecyclerView.getAdapter();
        // The item comes from the adapter, so the index must exist in the list the adapter holds;
        // a missing adapter or item stops here.
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item == null)
            return;
        if (audioService == null) return;
        // The list is handed over before each play, continuation is turned off, and the PLAY
        // intent carries the row index.
        audioService.setPlaylist(fPlaylist);
        audioService.startIndex = 0;
        audioService.setContinuePlayback(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio621106.this, audioService.getClass());
        intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TRACK_INDEX", index);
        startService(intent);
        // Cleared so the title view is looked up again on the next setTrackTitle.
        trackTitleView = null;
        // When not bound yet, the play intent is also used to bind, and onServiceConnected
        // refreshes the controls; when bound, they are refreshed now.
        if (!audioServiceBound)
        {
            bindingInProgress = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackControls();
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist()
    {
        // The manager builds the track list from the resource ids in this intent, then broadcasts
        // PLAYLIST_EXPANDED or ERROR.
        Intent serviceIntent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.Audio621106.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621106_PlaylistManager.class);
        // A list built without withTracks, carrying only the folder, modes and id, is placed in
        // the manager's static slot before the request is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio621106/playlist_1068784_612866_621106";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio621106_PlaylistManager.setLoadedPlaylist(expander.build());
        serviceIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621106_track_files);
        serviceIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621106_track_titles);
        serviceIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621106_track_descriptions);
        serviceIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621106_track_types);
        serviceIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILE_NAME);
        // The manager saves the result after expanding, which is why onStop skips its own save
        // while an expansion runs.
        serviceIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends it.
        toggleRefreshProgress();
    }

    /**
     * Shows the current playlist in the list and starts any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        // With no recycler view there is nothing to show, and auto-play is not started either.
        if (fRecyclerView == null)
            return;
        if (fRecyclerView.getAdapter() == null)
        {
            // The adapter is created once, with this activity passed for its first three
            // parameters; later lists are swapped in with setPlaylist.
            fRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, fPlaylist, R.layout.audio_list_row_audio621106));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) fRecyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(fPlaylist);
        }
        // The saved scroll position is applied at each refresh.
        restoreListState();
        if (fPlaylist != null && audioService != null)
        {
            if (fPendingAutoPlayTrack >= 0)
            {
                boolean sameList = fPlaylist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: the track plays when the service is stopped, or paused
                // on a different list. For example, a service paused on this same list is left
                // paused.
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrackAt(fPendingAutoPlayTrack);
                // The pending index is consumed even when it was not played.
                fPendingAutoPlayTrack = -1;
            }
            else
            {
                // Without a pending request the method returns here, leaving fAutoPlayPending
                // false.
                if (!fAutoPlayPending)
                    return;
                boolean sameList = fPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrackAt(0);
            }
            fAutoPlayPending = false;
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // The central test for "the service is playing this screen's list", used to gate control
        // updates, broadcasts and the previous and next buttons.
        return audioService != null && fPlaylist != null && fPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 set the remembered row as ringtone, notification or alarm sound when
        // granted; any other code goes to the superclass.
        switch (requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // A refusal or an empty result array sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(fPendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(fPendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(fPendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        fPendingRequestCode = -1;
        fPendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen, the result code is ignored and canWriteSettings is
        // checked directly; if allowed, the remembered request moves on to the storage permission
        // step, and otherwise it is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (fPendingRequestCode != -1 && fPendingItemIndex != -1)
                    requestWriteStoragePermission(fPendingRequestCode, fPendingItemIndex);
            }
            else
            {
                fPendingRequestCode = -1;
                fPendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items are added with the row index as their item id; an id of -1 is left to the
        // superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        Intent intent;
        switch (item.getGroupId())
        {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                // Only the item is remembered and the progress dialog shown; onPrepareDialog
                // starts the actual fetch.
                if (fPlaylist != null)
                {
                    AudioItem audioTrack = fPlaylist.itemAt(index);
                    if (audioTrack != null)
                    {
                        fGettingTrackInfo = audioTrack;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_RINGTONE:
                // Setting a sound needs two steps: write-settings access first, then the storage
                // permission, with the row remembered across both.
                if (fRingtoneAllowed)
                {
                    if (canWriteSettings())
                        requestWriteStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (fNotificationAllowed)
                {
                    if (canWriteSettings())
                        requestWriteStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if (fAlarmAllowed)
                {
                    if (canWriteSettings())
                        requestWriteStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (fShareAllowed)
                {
                    intent = null;
                    if (fPlaylist != null)
                    {
                        AudioItem currentTrack = fPlaylist.itemAt(index);
                        if (currentTrack != null)
                        {
                            String trackDescription = describeTrack(currentTrack);
                            // describeTrack returns an empty string for an item with no title and
                            // no uri, and the app label is used instead.
                            if (trackDescription.length() == 0)
                                trackDescription = getString(R.string.listening_to, AppLabel.getLabel(this, fAppLabelResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        }
                        else
                        {
                            Toast.makeText(Audio621106.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        Toast.makeText(Audio621106.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_GROUP:
                if (fPlaylist != null)
                {
                    AudioItem track = fPlaylist.itemAt(index);
                    // Only downloadable items that are not live streams are downloaded.
                    if (track != null && track.isDownloadable() && !track.streamType.isLiveStream())
                    {
                        // Download the track and play it when the download has finished.
                        int pendingRequest = IdAllocator.next();
                        // The play intent carries the row index, the player type, the playlist id,
                        // the manager prefix, the title when present, and a PendingIntent that
                        // loads the saved list.
                        Playlist playlist = fPlaylist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.audio.action.PLAY", null, Audio621106.this, AudioService.class);
                        playIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYLIST_MANAGER_PREFIX", Audio621106_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TITLE", title);
                        Intent serviceIntent = Audio621106_PlaylistManager.createLoadIntent(Audio621106.this, PLAYLIST_CACHE_FILE_NAME);
                        // Each PendingIntent gets a request code from IdAllocator, because with
                        // flags 0 an existing matching PendingIntent would be returned with its
                        // original extras instead of these ones.
                        playIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio621106.this, IdAllocator.next(), serviceIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(Audio621106.this, pendingRequest, playIntent, 0);
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(Audio621106.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // With the cache service connected, the download is started directly
                            // with the autoplay intent; otherwise the same uri and intent go in a
                            // DOWNLOAD request.
                            if (audioCacheService != null)
                                audioCacheService.download(track.uri, false, true, autoplayIntent);
                            else
                            {
                                Intent cacheServiceIntent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI", track.uri);
                                cacheServiceIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_QUEUE_GROUP:
                if (fPlaylist != null)
                {
                    AudioItem track = fPlaylist.itemAt(index);
                    // Queuing downloads without autoplay, under the same downloadable, non-live
                    // rule.
                    if (track != null && track.isDownloadable() && !track.streamType.isLiveStream())
                    {
                        // Download without playing.
                        if (audioCacheService != null)
                            audioCacheService.download(track.uri);
                        else
                        {
                            Intent cacheServiceIntent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI", track.uri);
                            cacheServiceIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_GROUP:
                // Deleting is offered for any item, whatever its download state.
                if (fPlaylist != null)
                {
                    AudioItem track = fPlaylist.itemAt(index);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCached(track.uri);
                        else
                        {
                            Intent cacheServiceIntent = new Intent("com.garlabex.rahayauchungumarioonyimbompya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FROM_URI", track.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_GROUP:
                // Cancelling needs a connected cache service; there is no intent to fall back on.
                if (fPlaylist != null && audioCacheService != null)
                {
                    AudioItem track = fPlaylist.itemAt(index);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Both play groups start the row through playTrackAt.
            case CONTEXT_MENU_PLAY_GROUP:
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP:
                playTrackAt(index);
                break;

            case CONTEXT_MENU_PAUSE_GROUP:
                // Pause is sent only when the service plays this list and the row is playable; the
                // service pauses what it is playing.
                if (audioService != null && fPlaylist != null)
                {
                    if (fPlaylist.isSamePlaylist(audioService.getPlaylist()) && fPlaylist.isPlayable(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);
                        intent = new Intent(audioService.getPauseAction(), null, Audio621106.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_STOP_GROUP:
                if (audioService != null && fPlaylist != null)
                {
                    if (fPlaylist.isSamePlaylist(audioService.getPlaylist()) && fPlaylist.isPlayable(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);
                        intent = new Intent(audioService.getStopAction(), null, Audio621106.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_REWIND_GROUP:
                // On this playing list, the service seeks to 0 and the stored position is reset;
                // on another list only the stored position is reset, and only when the cache
                // service is connected.
                if (audioService != null && fPlaylist != null)
                {
                    boolean changed = false;
                    if (fPlaylist.isSamePlaylist(audioService.getPlaylist()) && fPlaylist.isPlayable(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(fPlaylist.getItemKey(index), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPlaybackPosition(fPlaylist.getItemKey(index), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when a position was actually reset.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = fRecyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group returns true, even when its flag or a null check meant nothing was
        // done.
        return true;
    }

    private void requestWriteStoragePermission(int requestCode, int trackIndex)
    {
        // Stored first, because the rationale dialog and onRequestPermissionsResult read them
        // later.
        fPendingRequestCode = requestCode;
        fPendingItemIndex = trackIndex;
        // Without the permission, a rationale dialog or the system
        // request follows, and the work continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When Android advises explaining the request, a confirm dialog comes first: OK asks
            // the system using fPendingRequestCode, and Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio621106.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, fPendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                fPendingRequestCode = -1;
                                fPendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        fPendingRequestCode = -1;
                        fPendingItemIndex = -1;
                    }
                });
                return;
            }
            // The system permission dialog answers in onRequestPermissionsResult under the same
            // code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // With the permission already held, the sound is set at once and the pending request is
        // cleared.
        switch (requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        fPendingRequestCode = -1;
        fPendingItemIndex = -1;
    }

    private void setTrackAsSound(int list_index, int ringtoneType)
    {
        // External storage must be mounted; otherwise a toast names the requested sound type.
        if (!hasExternalStorage())
        {
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(Audio621106.this, toastMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (fPlaylist != null)
        {
            AudioItem item = null;
            // An out-of-range index leaves item null and shows the could-not-get-item toast.
            if (fPlaylist.isValidIndex(list_index))
                item = fPlaylist.itemAt(list_index);
            if (item != null)
            {
                // Live streams cannot be set as sounds.
                if (item.streamType.isLiveStream())
                {
                    String toastMessage = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                    Toast.makeText(Audio621106.this, toastMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(Audio621106.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service receives the item, the list's folder and the sound type; its results
                // come back as the broadcasts SetRingtoneReceiver listens for.
                Intent intent = new Intent(Audio621106.this, SetRingtoneService.class);
                intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.AUDIO_FOLDER", fPlaylist.folder);
                intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(Audio621106.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio621106.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String soundTypeName(int ringtoneType)
    {
        int nameId;
        // TYPE_ALARM is handled before the switch; ringtone and notification map to their names,
        // and any other type throws IllegalArgumentException. The callers in this class pass only
        // the three types.
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Fills the track info fields from the item and the stream information.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcast)
    {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by reference; a null or empty info shows the plain
        // title with no stream section.
        if (shoutcast != null && shoutcast != ShoutcastInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            // A station name is added under the title after a blank line. For example, "Song" and
            // "Radio" give "Song", an empty line, then "Radio".
            fTitle = shoutcast.getStationName().length() > 0
                    ? item.title + newline + newline + shoutcast.getStationName()
                    : item.title;
            // The stream section has one line each for online status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = getString(shoutcast.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newline + getString(R.string.metadata_current_listeners,
                    shoutcast.currentListeners,
                    shoutcast.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners,
                    shoutcast.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners,
                    shoutcast.maxListeners)
                    + newline + getString(R.string.metadata_bitrate,
                    shoutcast.bitrate);
        }
        else
        {
            fTitle = item.title;
            shoutcastText = "";
        }
        fShoutcast = shoutcastText;
        // Stream info has no artist, album or year, so those fields are emptied and the dialog
        // hides their rows.
        fArtist = "";
        fAlbum = "";
        fYear = "";
        fDescription = item.description;
    }

    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcast)
    {
        // Clearing both first means the progress dialog's cancel listener finds no task, and the
        // fetch is not restarted after recreation.
        aTrackInfoTask = null;
        fGettingTrackInfo = null;
        // The dialog work is posted to mainHandler, so it runs on the UI thread whatever thread
        // calls this method.
        if (mainHandler != null)
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    setTrackInfo(item, shoutcast);
                    // A new dialog starts scrolled to the top.
                    fScrollY = 0;
                    fShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                }
            });
    }

    private String describeTrack(AudioItem item)
    {
        // Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)", then a
        // space and the uri when the item has a web uri, all wrapped in the listening-to sentence.
        String description = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String metadata = "";
                String s_artist = item.artist;
                String s_album = item.album;
                String s_year = item.year;
                boolean has_artist = (s_artist != null && s_artist.length() > 0);
                boolean has_album = (s_album != null && s_album.length() > 0);
                boolean has_year = (s_year != null && s_year.length() > 0);
                if (has_artist || has_album || has_year)
                {
                    metadata += " (";
                    if (has_artist)
                    {
                        metadata += s_artist;
                        if (has_album)
                            metadata += ", " + s_album;
                        if (has_year)
                            metadata += ", " + s_year;
                    }
                    else if (has_album)
                    {
                        metadata += s_album;
                        if (has_year)
                            metadata += ", " + s_year;
                    }
                    else if (has_year)
                        metadata += s_year;
                    metadata += ")";
                }
                description = item.title + metadata;

                if (item.hasWebUri())
                    description = (description.length() > 0 ? description + " " : description) + item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                description = item.uri;
            }
        }
        // An empty description is returned unwrapped, so callers can test its length and fall
        // back.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    private boolean canWriteSettings()
    {
        // From API 23 on, changing system sounds needs the write-settings grant; below that it is
        // treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        else
            return false;
    }

    private static boolean hasExternalStorage()
    {
        // Returns true if external storage is mounted
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks whether the cached file for the given cache entry exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        // Needs a connected cache service and a non-empty name; the path comes from the service
        // and is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Bundle keys for the dialog fields, shared by onCreate and onSaveInstanceState.
     */
    private static final String TITLE_KEY = "TrackInfoTitle";
    private static final String ALBUM_KEY = "TrackInfoAlbum";
    private static final String ARTIST_KEY = "TrackInfoArtist";
    private static final String YEAR_KEY = "TrackInfoYear";
    private static final String STREAM_KEY = "TrackInfoShoutcast";
    private static final String DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Filled by setTrackInfo or the track info callbacks, and read by onPrepareDialog when the
     * dialog is shown.
     */
    String fTitle, fAlbum, fArtist, fYear, fShoutcast, fDescription;
    /**
     * Non-null while a track info fetch is pending; saved so that after recreation onPrepareDialog
     * starts the fetch again.
     */
    AudioItem fGettingTrackInfo;
    /**
     * Scroll offset of the dialog text: 0 for a new dialog, or the saved value after recreation.
     */
    int fScrollY;
    /**
     * Inflated in onCreateDialog; read by onPrepareDialog and onSaveInstanceState.
     */
    private View fTrackInfoView;
    /**
     * The running fetch; cancelled by the progress dialog's cancel listener or by onDestroy.
     */
    TrackInfoTask aTrackInfoTask;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Managed dialogs are created once per id and kept; onPrepareDialog fills them before
            // every show.
            case DIALOG_TRACK_INFO_ID:
                // Create the Audio track info dialog:
                LayoutInflater factory = LayoutInflater.from(this);
                fTrackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(fTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK or cancel clears the flag, so the dialog is not restored
                                // after recreation.
                                fShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                fShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                // The cancel listener cancels the fetch and removes the dialog, so the next
                // request creates a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no task running, cancelling only dismisses the dialog.
                        if (aTrackInfoTask != null)
                        {
                            aTrackInfoTask.cancel(true);
                            aTrackInfoTask = null;
                            fGettingTrackInfo = null;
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

    protected boolean isNewBadHtml(String uri)
    {
        // True for a non-null uri that differs from lastBad7Html; a null uri gives false, so live
        // stream metadata is not fetched for it.
        return (uri != null && !uri.equals(lastBad7Html));
    }

    /**
     * volatile, and saved and restored with the activity state.
     */
    volatile String lastBad7Html;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
                // The view is filled only while the flag is set and the view exists.
                if (!fShowingTrackInfo || fTrackInfoView == null)
                {
                    break;
                }
                TextView title_text_view = (TextView) fTrackInfoView.findViewById(R.id.title_text);
                if (title_text_view != null)
                {
                    String track_title = fTitle;
                    // An empty title shows the track-has-no-title text.
                    if (track_title != null && track_title.length() > 0)
                        title_text_view.setText(track_title);
                    else
                        title_text_view.setText(getString(R.string.track_has_no_title));
                }

                View artist_heading = fTrackInfoView.findViewById(R.id.artist_heading);
                View artist_line = fTrackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView) fTrackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, line and text together when non-empty,
                // and hides all three otherwise; album, year, stream and description below follow
                // the same rule.
                if (fArtist != null && fArtist.length() > 0)
                {
                    if (artist_heading != null)
                        artist_heading.setVisibility(View.VISIBLE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.VISIBLE);
                    if (artist_text != null)
                    {
                        artist_text.setText(fArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artist_heading != null)
                        artist_heading.setVisibility(View.GONE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.GONE);
                    if (artist_text != null)
                        artist_text.setVisibility(View.GONE);
                }

                View album_heading = fTrackInfoView.findViewById(R.id.album_heading);
                View album_line = fTrackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView) fTrackInfoView.findViewById(R.id.album_text);
                if (fAlbum != null && fAlbum.length() > 0)
                {
                    if (album_heading != null)
                        album_heading.setVisibility(View.VISIBLE);
                    if (album_line != null)
                        album_line.setVisibility(View.VISIBLE);
                    if (album_text != null)
                    {
                        album_text.setText(fAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (album_heading != null)
                        album_heading.setVisibility(View.GONE);
                    if (album_line != null)
                        album_line.setVisibility(View.GONE);
                    if (album_text != null)
                        album_text.setVisibility(View.GONE);
                }

                View year_heading = fTrackInfoView.findViewById(R.id.year_heading);
                View year_line = fTrackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView) fTrackInfoView.findViewById(R.id.year_text);
                if (fYear != null && fYear.length() > 0)
                {
                    if (year_heading != null)
                        year_heading.setVisibility(View.VISIBLE);
                    if (year_line != null)
                        year_line.setVisibility(View.VISIBLE);
                    if (year_text != null)
                    {
                        year_text.setText(fYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (year_heading != null)
                        year_heading.setVisibility(View.GONE);
                    if (year_line != null)
                        year_line.setVisibility(View.GONE);
                    if (year_text != null)
                        year_text.setVisibility(View.GONE);
                }

                View shoutcast_heading = fTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = fTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView) fTrackInfoView.findViewById(R.id.shoutcast_text);
                if (fShoutcast != null && fShoutcast.length() > 0)
                {
                    if (shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    if (shoutcast_line != null)
                        shoutcast_line.setVisibility(View.VISIBLE);
                    if (shoutcast_text != null)
                    {
                        shoutcast_text.setText(fShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.GONE);
                    if (shoutcast_line != null)
                        shoutcast_line.setVisibility(View.GONE);
                    if (shoutcast_text != null)
                        shoutcast_text.setVisibility(View.GONE);
                }

                View description_heading = fTrackInfoView.findViewById(R.id.description_heading);
                View description_line = fTrackInfoView.findViewById(R.id.description_line);
                TextView description_text = (TextView) fTrackInfoView.findViewById(R.id.description_text);
                if (fDescription != null && fDescription.length() > 0)
                {
                    if (description_heading != null)
                        description_heading.setVisibility(View.VISIBLE);
                    if (description_line != null)
                        description_line.setVisibility(View.VISIBLE);
                    if (description_text != null)
                    {
                        description_text.setText(fDescription);
                        description_text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) fTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog lays out the new text,
                            // using fScrollY.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, fScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (description_heading != null)
                        description_heading.setVisibility(View.GONE);
                    if (description_line != null)
                        description_line.setVisibility(View.GONE);
                    if (description_text != null)
                        description_text.setVisibility(View.GONE);
                }
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                // The fetch starts each time the progress dialog is prepared with a pending item.
                if (fGettingTrackInfo != null)
                {
                    final AudioItem item = fGettingTrackInfo;
                    // Live streams get stream info from MetadataTask; a uri equal to lastBad7Html
                    // skips the fetch and shows the dialog with empty stream info.
                    if (item.streamType.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            MetadataTask streamTask = new MetadataTask(new MetadataTask.Listener()
                            {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info)
                                {
                                    showTrackInfoDialog(item, info);
                                }
                            });
                            aTrackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    // Shared by both file paths: the metadata title wins when non-empty, otherwise
                    // the item's title; null metadata leaves album, artist and year null, so their
                    // rows are hidden.
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata)
                        {
                            String title = metadata != null ? metadata.title : null;
                            String album = metadata != null ? metadata.album : null;
                            String artist = metadata != null ? metadata.artist : null;
                            String year = metadata != null ? metadata.year : null;
                            aTrackInfoTask = null;
                            fGettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            fTitle = (title != null && title.length() > 0) ? title : item.title;
                            fAlbum = album;
                            fArtist = artist;
                            fYear = year;
                            fShoutcast = "";
                            fDescription = item.description;
                            fScrollY = 0;
                            fShowingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO_ID);
                        }
                    };
                    // Packaged tracks are read from the app's assets through an
                    // AssetFileDescriptor; other uris go to StreamTask.
                    if (item.isAsset())
                    {
                        AssetTask assetTask = new AssetTask(trackInfoCallback);
                        aTrackInfoTask = assetTask;
                        try
                        {
                            String fileName = item.uri;
                            // A restored dialog can come before the list is loaded again; the
                            // screen's lists all keep their assets in the one folder.
                            String folder = fPlaylist != null ? fPlaylist.folder
                                    : "Audio621106/playlist_1068784_612866_621106";
                            // Example: folder "F" and uri "t.mp3" give "F/t.mp3"; a null or empty
                            // folder uses the uri alone.
                            String filePath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            assetTask.execute(getAssets().openFd(filePath));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            aTrackInfoTask = null;
                            fGettingTrackInfo = null;
                            if (mainHandler != null)
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                        fTitle = item.title;
                                        fAlbum = "";
                                        fArtist = "";
                                        fYear = "";
                                        fShoutcast = "";
                                        fDescription = item.description;
                                        fScrollY = 0;
                                        fShowingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO_ID);
                                    }
                                });
                        }
                    }
                    else
                    {
                        StreamTask metadataTask = new StreamTask(trackInfoCallback);
                        aTrackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
                else
                {
                    // With nothing to fetch, the progress dialog is removed through a post, after
                    // its current preparation has finished.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, which it tells apart by the which argument; back or an
        // outside tap goes to cancelListener.
        new AlertDialog.Builder(Audio621106.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pending request code.
     */
    private int fPendingRequestCode = -1;

    /**
     * Row waiting for a permission, or -1 for none; it is always set and cleared together with
     * fPendingRequestCode.
     */
    private int fPendingItemIndex = -1;

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Stored before the dialog because onActivityResult continues the request after the
        // settings screen returns.
        fPendingRequestCode = requestCode;
        fPendingItemIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package, and its return
                        // is handled in onActivityResult.
                        intent.setData(Uri.parse("package:com.garlabex.rahayauchungumarioonyimbompya"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        fPendingRequestCode = -1;
                        fPendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                fPendingRequestCode = -1;
                fPendingItemIndex = -1;
            }
        });
    }

    /**
     * Gets the app's private SharedPreferences file for the audio settings.
     * @return SharedPreferences
     */
    private SharedPreferences getAppPreferences()
    {
        // A named private file, separate from the activity's own preferences that hold the list
        // position.
        return getSharedPreferences("com.garlabex.rahayauchungumarioonyimbompya.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved value defaults to OFF, so the playlist and service fallbacks are reached only
        // when getAppPreferences returns null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null)
        {
            if (fPlaylist != null)
                repeatMode = fPlaylist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: the stored value, which defaults to SEQUENTIAL, then the
        // playlist, then the service.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (fPlaylist != null)
                shuffleMode = fPlaylist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFERENCE_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFERENCE_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * Applies the active and inactive colors to the player controls.
     * @param activeColor The active color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int activeColor)
    {
        // -1 takes the text color of the toolbar theme; when that attribute resolves to 0,
        // fActiveSoundColor keeps its previous value.
        if (activeColor == -1)
        {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeColors(this, toolbarTheme));
                fActiveSoundColor = activeColor;
            }
        }
        else
            fActiveSoundColor = activeColor;

        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary text color when the toolbar theme resolves.
        fInactiveSoundColor = fActiveSoundColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            fInactiveSoundColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemeColors(this, toolbarTheme), fActiveSoundColor);

        // Audio Player controls
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null)
            imgView.setColorFilter(fActiveSoundColor, PorterDuff.Mode.SRC_IN);
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null)
            imgView.setColorFilter(fActiveSoundColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(fActiveSoundColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(fActiveSoundColor);

        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null)
            imgView.setColorFilter(fActiveSoundColor, PorterDuff.Mode.SRC_IN);
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null)
            imgView.setColorFilter(fActiveSoundColor, PorterDuff.Mode.SRC_IN);
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null)
            imgView.setColorFilter(fInactiveSoundColor, PorterDuff.Mode.SRC_IN);
        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null)
            imgView.setColorFilter(fInactiveSoundColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(fActiveSoundColor);
    }

    @Override
    protected final void onThemeColorChanged(int chromeColor, int activeColor)
    {
        // A chrome color of -1 leaves the controls' background as it was; the icons and labels are
        // recoloured either way.
        if (chromeColor != -1)
        {
            fControlsBackgroundColor = chromeColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(fControlsBackgroundColor);
        }
        applyThemeColors(activeColor);
    }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // An invalid index yields an empty menu; each added item uses its group for the action and
        // the row index as its item id.
        if (fPlaylist != null && fPlaylist.isValidIndex(index))
        {
            AudioItem item = fPlaylist.itemAt(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setTrackAsSound.
            if (fRingtoneAllowed && hasTelephony())
            {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (fNotificationAllowed)
            {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (fAlarmAllowed)
            {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (fShareAllowed)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as NO_POSITION, is ignored.
        if (position < 0)
            return;
        playTrackAt(position);
    }

    @Override
    public void onClick(View v)
    {
        // Views without a matching id fall through the switch and do nothing.
        if (v == null)
            return;
        int id = v.getId();
        Intent intent;

        switch (id)
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Play hands this list to the service every time, starting from fPlaylist's
                    // current index, or 0 without a list, so it also switches a service playing
                    // another list.
                    audioService.setPlaylist(fPlaylist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, Audio621106.this, audioService.getClass());
                    intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.TRACK_INDEX", fPlaylist != null ? fPlaylist.currentIndex() : 0);
                    intent.putExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;

            // Pause and stop go to the service without checking which list it plays.
            case R.id.pause:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, Audio621106.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, Audio621106.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // On this playing list the service moves back; otherwise only the local current
                // index moves and the rows are redrawn, with nothing played.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, Audio621106.this, audioService.getClass());
                    startService(intent);
                }
                else
                    if (fPlaylist != null)
                {
                    fPlaylist.moveToPrevious();
                    RecyclerView.Adapter adapter = fRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Audio621106.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, Audio621106.this, audioService.getClass());
                    startService(intent);
                }
                else
                    if (fPlaylist != null)
                {
                    // Next moves the local index with the MANUAL reason when the service is not
                    // playing this list.
                    fPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = fRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Audio621106.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            // The tap toggles the stored shuffle mode and shows a toast naming the new state.
            case R.id.indicator_shuffle:
                // Toggle shuffle
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Cycle repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // the new mode.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Brings the download state of the cached tracks in line with the files
     * on storage and the playback state of the service.
     */
    final class UpdateDownloadStatusTask extends AsyncTask
    {
        /**
         * The screen whose playlist and services the task reads; it must be set before the task
         * runs.
         */
        Audio621106 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.fPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Storage and network permission flags come from NetworkState; without storage,
                // every cached file counts as missing.
                boolean storageAvailable = NetworkState.isCachingAllowed();
                boolean networkAvailable = NetworkState.isDownloadingAllowed();
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.fPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, isCurrent is tested against AudioItem.empty()
                    // rather than the service's item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.fPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.fPlaylist.itemAt(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached entry whose file is missing, or whose storage is
                                // unavailable, is marked not cached.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath))
                                        activity.audioCacheService.setCached(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheStatus state = cacheItem.status;
                                // Queued entries start downloading when the network allows it, for
                                // downloadable non-live tracks; this does not set changed.
                                if (networkAvailable && state == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.streamType.isLiveStream())
                                        activity.audioCacheService.download(track.uri);
                                }
                                else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is skipped in any other state.
                            if (playingThisPlaylist && isCurrent)
                            {
                                CacheItem.CacheStatus newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheStatus.STREAMING;
                                    else
                                        newState = CacheItem.CacheStatus.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service, only the cached and downloaded flags are
                    // reconciled, and no playback states are set.
                    int count = activity.fPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.fPlaylist.itemAt(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath))
                                        continue;
                                    activity.audioCacheService.setCached(url, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath))
                                        activity.audioCacheService.setCached(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // onPostExecute runs on the UI thread; the rows are redrawn only when the task was not
            // cancelled and something changed.
            if (!isCancelled() && changed && activity.fRecyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.fRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
