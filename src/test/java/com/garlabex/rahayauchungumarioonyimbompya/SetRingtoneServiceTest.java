/*
 * Starts SetRingtoneService with an intent naming an asset track, its folder and the alarm type,
 * waits for the first local broadcast the service sends, and checks what it left behind. setUp
 * routes writes to MediaStore entry /1 into the stored buffer, so the copied bytes can be compared
 * with the asset. It also records the suffix of each broadcast's action in results. Both tests go
 * through run, which returns the first recorded result.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService run through its intent, with the device's MediaStore taking the copied track.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Prefix shared by the intent extras and the broadcast actions; the receiver cuts it off, so
     * results hold just "RINGTONE_SET" or "ERROR".
     */
    private static final String X = "com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.";
    private static final String FOLDER = "Audio621106/playlist_1068784_612866_621106";
    private final List<String> results = new ArrayList<>();
    /**
     * Receives every byte written to the content URI ending in /1, which is the URI the first test
     * expects as the alarm sound.
     */
    private final ByteArrayOutputStream stored = new ByteArrayOutputStream();
    private Application app;

    @Before
    public void setUp() throws Exception
    {
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
        // The MediaStore's file for the first entry inserted.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), stored);
        IntentFilter filter = new IntentFilter(X + "RINGTONE_SET");
        filter.addAction(X + "ERROR");
        // A filter only matches an intent whose categories are all in the filter, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Example: an action of X + "ERROR" is recorded as "ERROR".
                results.add(intent.getAction().substring(X.length()));
            }
        }, filter);
    }

    @Test
    public void assetTrackBecomesTheAlarmSound() throws Exception
    {
        assertEquals("RINGTONE_SET", run("track1.mp3"));
        assertEquals(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        try (InputStream in = app.getAssets().open(FOLDER + "/track1.mp3"))
        {
            assertArrayEquals(in.readAllBytes(), stored.toByteArray());
        }
        // The first insert into the MediaStore must mark the entry as an alarm.
        assertEquals(Boolean.TRUE, shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void unreadableTrackIsAnError() throws Exception
    {
        // missing.mp3 is not among the assets, so the service reports ERROR and the default alarm
        // sound stays unset.
        assertEquals("ERROR", run("missing.mp3"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private String run(String assetUri) throws InterruptedException
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The ASSET stream type makes the track an asset; the first test reads the same bytes from
        // FOLDER + "/" + name.
        intent.putExtra(X + "AUDIO_ITEM", new AudioItem(assetUri, "Morning Song", "", AudioItem.StreamType.ASSET));
        intent.putExtra(X + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(X + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        app.startService(intent);
        // Fails the test if no broadcast is recorded within the 10000 limit.
        assertTrue(AppHost.runUntil(() -> !results.isEmpty(), 10000));
        return results.get(0);
    }
}
