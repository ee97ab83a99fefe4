package com.garlabex.rahayauchungumarioonyimbompya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a finished download (KEY downloaded to PATH) in the cache map of the file
 * AUDIO_CACHE_FILENAME, the map registered under that name or else the one in that file, and
 * saves the map to the file. Reports SAVED, CANCELLED when there is no such map or it has no entry
 * for KEY, or ERROR, as a local broadcast with the extras of the request (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Runs in the foreground, being started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Uses its own notification id but the same notification content as AudioCacheSaver.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String file = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.KEY");
        String event = "CANCELLED";
        try {
            // The registered map comes first, so its unsaved changes are kept. A map read from the
            // file is only saved back, never registered.
            AudioCacheMap map = AudioCacheService.cacheMapFor(file);
            if (map == null && file != null && file.length() > 0)
                map = AudioCacheMap.load(this, file);
            // contains creates nothing, so an unknown key is reported as CANCELLED and the file is
            // left as it was. The setters below would create the entry.
            if (map != null && map.contains(key)) {
                // The path and cached flag are set before the status, so a status listener already
                // sees them.
                map.setPath(key, intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.PATH"));
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, file);
                event = "SAVED";
            }
        } catch (IOException | RuntimeException e) {
            event = "ERROR";
        }
        Intent result = new Intent("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheUpdater.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
