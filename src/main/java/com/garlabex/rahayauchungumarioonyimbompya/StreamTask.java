package com.garlabex.rahayauchungumarioonyimbompya;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file track. Executed with the file's url; reports a
 * {@link TrackMetadata}, or null when there are none or they could not be read, on the main thread.
 */
class StreamTask extends TrackInfoTask<String, TrackMetadata>
{
    private final TrackInfoCallback callback;

    StreamTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The empty map sends no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackMetadata.from(retriever);
        }
        catch (RuntimeException e)
        {
            Log.w("StreamTask", "No tags for " + urls[0], e);
            return null;
        }
        finally
        {
            // Release runs on success and on failure alike. Its IOException is only logged, so the
            // result stands.
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                Log.w("StreamTask", "Release failed", e);
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        // Runs on the main thread, and null is passed on as is.
        callback.onTrackInfo(metadata);
    }
}
