package com.garlabex.rahayauchungumarioonyimbompya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache map of the file FILENAME in the app's files and registers it under that name
 * (AudioCacheService.registerCacheMap). Reports LOADED, FILE_NOT_FOUND, CANCELLED when no name is
 * given, or ERROR, as a local broadcast with the extras of the request (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent sends no broadcast at all.
        if (intent == null)
            return;
        String file = intent.getStringExtra("com.garlabex.rahayauchungumarioonyimbompya.extra.FILENAME");
        // Stays CANCELLED for a null or empty name.
        String event = "CANCELLED";
        if (file != null && file.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheMap.load(this, file);
                if (map != null) {
                    AudioCacheService.registerCacheMap(file, map);
                    event = "LOADED";
                } else {
                    event = "FILE_NOT_FOUND";
                }
            } catch (IOException | RuntimeException e) {
                // Unreadable data, such as an unknown status name or a truncated file, reports
                // ERROR and registers nothing.
                event = "ERROR";
            }
        }
        // The event ends the action, for example "...AudioCacheLoader.broadcast.LOADED".
        Intent result = new Intent("com.garlabex.rahayauchungumarioonyimbompya.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so receivers can tell which FILENAME the result belongs
        // to.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
