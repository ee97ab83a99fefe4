package com.garlabex.rahayauchungumarioonyimbompya;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the device's ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). The track, AUDIO_ITEM, is copied from the assets (under AUDIO_FOLDER) or
 * from its URL to the shared folder for that kind of sound, added to the MediaStore and made the
 * default. Broadcasts RINGTONE_SET locally when done, ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.garlabex.rahayauchungumarioonyimbompya.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent does nothing and broadcasts nothing.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // set stays false when the item is missing or any step throws. Exactly one result is
        // broadcast in every other case.
        boolean set = false;
        try {
            set = item != null && setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            // A failed step is reported as ERROR.
        }
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * @return true if the track was copied, added to the MediaStore and made the default sound of
     * type
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException
    {
        // Any type other than notification or alarm goes to the ringtones folder.
        String directoryType = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last segment, so "a/b/track1.mp3" gives "track1.mp3". Its
        // extension picks the MIME type, and an unknown one gives audio/mpeg.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Just one of the three IS_ flags is true, matching the type. The sound is never marked as
        // music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri soundUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the MediaStore places the file in the shared folder: the entry is made
            // first and then written.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
            soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null)
                return false;
            try (InputStream in = openTrack(item, folder); OutputStream out = resolver.openOutputStream(soundUri)) {
                copy(in, out);
            } catch (IOException | RuntimeException e) {
                // The entry was made before the copy, so it is removed when the copy fails. This
                // leaves no empty entry behind.
                resolver.delete(soundUri, null, null);
                throw e;
            }
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryType);
            // A folder that cannot be made returns false without an exception.
            if (!directory.isDirectory() && !directory.mkdirs())
                return false;
            File file = new File(directory, name);
            try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            } catch (IOException e) {
                // A partly written file is removed before the error goes on.
                file.delete();
                throw e;
            }
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // A sound set before from the same file is replaced.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
            soundUri = resolver.insert(contentUri, values);
            if (soundUri == null)
                return false;
        }
        // Runs only once the entry exists. A RuntimeException thrown here reaches onHandleIntent
        // and is reported as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * @return the track's data: the asset folder + "/" + uri, or the file at its URL
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        // Folder "Audio1" and uri "track1.mp3" give the asset "Audio1/track1.mp3".
        return item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[16384];
        // read returns -1 at the end, and a read of 0 bytes just loops.
        for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
            out.write(buffer, 0, count);
    }
}
