package com.garlabex.rahayauchungumarioonyimbompya;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCacheMap) to that file
 * in the app's files, and reports SAVED, CANCELLED when no map is registered under the name, or
 * ERROR, as a local broadcast with the extras of the request. Runs in the foreground, being started
 * with startForegroundService.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * @return the notification of the cache services running in the foreground, on the
     * "audio_cache" channel of AudioCacheService from API 26
     */
    static Notification foregroundNotification(Context context)
    {
        // The "audio_cache" channel must exist before startForeground on API 26 and up.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called for each start, before the work is queued. A service started with
        // startForegroundService must call startForeground promptly or the system stops it.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String file = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME");
        // A null or unregistered name gives no map, which is reported as CANCELLED.
        AudioCacheMap map = AudioCacheService.cacheMapFor(file);
        String event = "CANCELLED";
        if (map != null) {
            try {
                // Saved to the file named like the map's registration.
                map.save(this, file);
                event = "SAVED";
            } catch (IOException | RuntimeException e) {
                event = "ERROR";
            }
        }
        Intent result = new Intent("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so receivers can match the result to their request.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
