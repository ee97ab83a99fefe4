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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset tracks from the APK's assets, remote
 * files and live streams by URL. Screens bind to it through a LocalBinder, hand it their
 * playlist and send it PLAY, PAUSE, STOP, PREV and NEXT intents; it reports back through local
 * broadcasts. Being a started service it plays on with the screen closed, in the foreground with
 * one notification that reopens the playlist's screen.
 */
public class AudioService extends Service
implements MediaPlayer.OnPreparedListener,
MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener
{
    /**
     * Player states. A constant's name() is the STATE extra of the STATE_CHANGED broadcast.
     */
    public enum PlaybackState
    {
        Preparing, Stopped, Playing, Paused
    }

    private static final String PACKAGE = "com.garlabex.rahayauchungumarioonyimbompya.";

    private static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
    private static final String ACTION_PREV = PACKAGE + "audio.action.PREV";
    private static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PACKAGE + "extra.TITLE";
    private static final String EXTRA_STATE = PACKAGE + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";

    /** Playlist id extra of the playlist managers' broadcasts */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = PACKAGE + "PlaylistManager.extra.PLAYLIST_ID";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static calls */
    private static volatile AudioService liveService;

    /**
     * The playlist a manager last read fresh from its file. It is set on the manager's worker
     * thread before the manager broadcasts PLAYLIST_LOADED, so a PLAY waiting for that broadcast
     * finds it here.
     */
    private static volatile Playlist loadedPlaylist;

    /** Position in ms at which the next started track begins; reset to 0 once used. */
    public int startIndex;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /** True while the player holds a prepared track (playing or paused) */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /** True once the manager expanded the held playlist anew, so its indexes may be out of date */
    private boolean playlistOutdated;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** True when a PLAY of the loaded track continues it instead of starting it over */
    private boolean continuePlayback;
    private boolean bound;

    /** Id of the playlist a PLAY waits for, or null */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingLoadedAction;
    private BroadcastReceiver playlistReceiver;

    /**
     * Called by a playlist manager on its worker thread right after it read a playlist fresh from
     * its file. A service that holds no playlist adopts it; a held playlist is left alone, since
     * the screens hand over the new list with the playing track kept selected.
     */
    static void onPlaylistLoaded(final Playlist playlist)
    {
        // Written on the worker thread before the post and before the manager's broadcast. The
        // field is volatile, so onPlaylistBroadcast sees it.
        loadedPlaylist = playlist;
        // Service fields are touched only on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = liveService;
                // Not while a PLAY waits, since onPlaylistBroadcast then sets the list it asked
                // for.
                if (service != null && service.playlist == null && service.pendingPlaylistId == null)
                {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread once it expanded a playlist anew. The
     * argument is the list before the expansion, so it is matched by id and never played: if the
     * service holds that list, it is marked out of date, and the next PLAY naming it reloads the
     * stored list instead of playing an index of the old one.
     */
    static void onPlaylistExpanded(final Playlist playlist)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = liveService;
                // Only marks the list. The track playing goes on.
                if (service != null && service.playlist != null && service.playlist.isSamePlaylist(playlist))
                {
                    service.playlistOutdated = true;
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Lets the managers' static calls reach this instance.
        liveService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from API 26. IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregisters a waiting receiver so it doesn't outlive the service.
        cancelPendingPlaylist();
        releasePlayer();
        stopForeground(true);
        // Cleared only if no other instance has taken its place.
        if (liveService == this)
        {
            liveService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        bound = true;
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent)
    {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        bound = false;
        // Unbinding while stopped ends the service.
        stopSelfIfIdle();
        // true makes a client that binds again get onRebind, which sets bound again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            onPlay(intent);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            // Pause only while playing. A preparing player can't pause, and Playing implies a
            // player exists.
            if (state == PlaybackState.Playing)
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action))
        {
            stopPlayback();
            stopSelfIfIdle();
        }
        else if (ACTION_PREV.equals(action))
        {
            // When the list doesn't move, the playing track is left as it is.
            if (playlist != null && playlist.moveToPrevious())
            {
                startTrack(playlist.currentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            {
                startTrack(playlist.currentIndex());
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    /**
     * @return the title of the loaded track, or "" when there is none
     */
    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /**
     * @return the track loaded in the player, or null
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * @return the playlist the service plays from, or null
     */
    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Hands the service a playlist (or null). The track playing goes on; the list's cursor
     * decides what PREV, NEXT and the end of the track play next.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A list handed over is current, so the out-of-date mark is cleared.
        playlistOutdated = false;
    }

    /**
     * @param continuePlayback false makes the next PLAY of the loaded, playing track start it
     *                         over at startIndex; true lets it play on. A paused track resumes.
     */
    public void setContinuePlayback(boolean continuePlayback)
    {
        this.continuePlayback = continuePlayback;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * @return true while a prepared track is loaded, so duration and position are valid
     */
    public boolean hasMedia()
    {
        return prepared;
    }

    /**
     * @return length of the loaded track in ms, -1 when unknown
     */
    public int getDuration()
    {
        // MediaPlayer has no valid duration or position before it is prepared.
        return prepared ? player.getDuration() : -1;
    }

    /**
     * @return play position in ms, -1 when no position is known
     */
    public int getCurrentPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return true when the loaded track comes over the network rather than from the assets
     */
    public boolean isStreaming()
    {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * Seeks the loaded track to the position in ms and broadcasts the new position.
     */
    public void seekTo(int position)
    {
        if (prepared)
        {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /**
     * PLAY: plays TRACK_INDEX of the held playlist. A PLAYLIST_ID that the service does not hold
     * (or holds out of date) first has the playlist manager load the stored list.
     */
    private void onPlay(Intent intent)
    {
        // -1 when absent. play then uses the list's current index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Reloads when the service holds no list, another list, or an out-of-date copy.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id) || playlistOutdated))
        {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            // Without both the load intent and the prefix, it plays from whatever list it holds.
            if (loadIntent != null && managerPrefix != null)
            {
                waitForPlaylist(playlistId, index, managerPrefix, loadIntent, intent.getStringExtra(EXTRA_TITLE));
                return;
            }
        }
        // A later PLAY wins over one still waiting for its playlist
        cancelPendingPlaylist();
        play(index);
    }

    /**
     * Sends the load intent and plays the track once the manager broadcasts PLAYLIST_LOADED for
     * the playlist id.
     */
    private void waitForPlaylist(String playlistId, int index, String managerPrefix,
                                 PendingIntent loadIntent, String title)
    {
        // A new wait replaces any earlier one.
        cancelPendingPlaylist();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // For example, prefix "a.b." waits for "a.b.broadcast.PLAYLIST_LOADED".
        pendingLoadedAction = managerPrefix + "broadcast.PLAYLIST_LOADED";
        IntentFilter filter = new IntentFilter(pendingLoadedAction);
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        // A broadcast carrying any category other than DEFAULT would not match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                onPlaylistBroadcast(intent);
            }
        };
        // Registered before the load is sent, so a fast reply is not missed.
        broadcastManager.registerReceiver(playlistReceiver, filter);
        if (title != null)
        {
            // Shows the title while the list loads.
            setNowPlayingText(title);
        }
        try
        {
            // A cancelled pending intent throws here. No broadcast will come then, so the wait
            // ends.
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            cancelPendingPlaylist();
            sendError(getString(R.string.error_no_playlist));
            stopSelfIfIdle();
        }
    }

    private void onPlaylistBroadcast(Intent intent)
    {
        // A LOADED for another id is ignored and the wait goes on. NOT_LOADED ends the wait
        // whatever id it names.
        if (pendingLoadedAction.equals(intent.getAction()))
        {
            Playlist loaded = loadedPlaylist;
            // loadedPlaylist holds whichever list any manager read last, so its id is checked as
            // well as the broadcast's.
            if (pendingPlaylistId.equals(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))
                && loaded != null && pendingPlaylistId.equals(loaded.id))
            {
                // Read before cancelPendingPlaylist clears the wait.
                int index = pendingTrackIndex;
                cancelPendingPlaylist();
                setPlaylist(loaded);
                // The reloaded list starts the track over instead of playing on.
                continuePlayback = false;
                play(index);
            }
        }
        else
        {
            cancelPendingPlaylist();
            sendError(getString(R.string.error_no_playlist));
            stopSelfIfIdle();
        }
    }

    private void cancelPendingPlaylist()
    {
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // With the id cleared, stopSelfIfIdle may end the service.
        pendingPlaylistId = null;
    }

    /**
     * Plays the track at the index (the list's current one when the index is invalid). The
     * loaded track resumes when paused, and plays on when continuePlayback is set; any other
     * track starts, with shuffle on from a new play order that begins with it.
     */
    private void play(int index)
    {
        // Nothing to play: report an error, and stop if nobody is bound.
        if (playlist == null || playlist.size() == 0)
        {
            sendError(getString(R.string.error_no_playlist));
            stopSelfIfIdle();
            return;
        }
        if (!playlist.isValidIndex(index))
        {
            // For example, index -1 with current index 3 plays track 3. With no valid current
            // index, track 0 plays.
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        }
        AudioItem item = playlist.itemAt(index);
        // Same uri, already prepared: resume it or let it play on instead of restarting it.
        if ((continuePlayback || state == PlaybackState.Paused) && prepared && AudioItem.isSameTrack(item, currentItem))
        {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        {
            // A chosen track starts a new play order, so every other track follows it once
            playlist.setCurrentIndex(index);
            playlist.shuffle();
        }
        startTrack(index);
    }

    /**
     * Loads the track at the index into a new player and prepares it; onPrepared starts it.
     */
    private void startTrack(int index)
    {
        // Releasing first means the old player sends no more callbacks.
        releasePlayer();
        AudioItem item = playlist.itemAt(index);
        if (item == null)
        {
            setState(PlaybackState.Stopped);
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Set before the broadcast, so listeners read the new current track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Falls back to the uri when the title is empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));

        player = new MediaPlayer();
        // Keeps the CPU awake while the screen is off; this needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3". With no folder,
                // the uri alone is opened.
                AssetFileDescriptor fd = getAssets().openFd(
                    folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs this descriptor once setDataSource has returned.
                fd.close();
            }
            else
            {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once. onPrepared starts the track later.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException e)
        {
            playbackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A callback from a player that has since been replaced is ignored.
        if (mp != player)
        {
            return;
        }
        prepared = true;
        // From now on a PLAY of this track plays on instead of restarting, until
        // setContinuePlayback(false).
        continuePlayback = true;
        if (startIndex > 0)
        {
            // Applies to this one start only, for example 30000 starts 30 s in.
            mp.seekTo(startIndex);
        }
        startIndex = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The next track follows the playlist's repeat and shuffle modes; at the end of the list
     * playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // TRACK_COMPLETED lets the repeat and shuffle modes choose the next track.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED))
        {
            startTrack(playlist.currentIndex());
        }
        else
        {
            stopPlayback();
            stopSelfIfIdle();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        playbackFailed();
        // true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    private void playbackFailed()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError("Unable to play " + nowPlayingText);
        stopSelfIfIdle();
    }

    private void stopPlayback()
    {
        cancelPendingPlaylist();
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so duration and position report -1.
        prepared = false;
    }

    /**
     * A service nobody is bound to and that has nothing to play ends itself.
     */
    private void stopSelfIfIdle()
    {
        // Stays while bound, playing, preparing, paused, or waiting for a playlist.
        if (!bound && state == PlaybackState.Stopped && pendingPlaylistId == null)
        {
            stopSelf();
        }
    }

    /**
     * Records and broadcasts the state; the service is in the foreground while preparing or
     * playing.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // The playlist keeps a copy of the state.
            playlist.playerState = newState;
        }
        // In the foreground only while preparing or playing. Paused keeps the notification;
        // Stopped removes it.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing)
        {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else
        {
            stopForeground(newState == PlaybackState.Stopped);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void sendError(String message)
    {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent)
    {
        // Receivers' filters may list CATEGORY_DEFAULT, and a broadcast that carries it matches
        // them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification shows the track; a tap reopens the screen named by the playlist id.
     */
    private Notification buildNotification()
    {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setOngoing(true);
        if (playlist != null && playlist.title != null)
        {
            builder.setContentText(playlist.title);
        }
        if (playlist != null && playlist.id != null)
        {
            // The playlist id doubles as the class name of the screen to open.
            Intent screen = new Intent().setClassName(this, playlist.id)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("fromNotification", true);
            // FLAG_IMMUTABLE exists only from API 23.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
            // Request code 0 with UPDATE_CURRENT reuses one pending intent, and each new
            // notification replaces its extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, flags));
        }
        return builder.build();
    }
}
