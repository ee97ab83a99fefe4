package com.garlabex.rahayauchungumarioonyimbompya;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of an asset track. Executed with the asset's open file descriptor, which it
 * closes; reports a {@link TrackMetadata}, or null when there are none or they could not be read,
 * on the main thread.
 */
class AssetTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata>
{
    private final TrackInfoCallback callback;

    AssetTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackMetadata.from(retriever);
        }
        catch (RuntimeException e)
        {
            // Data the retriever can't read raises a runtime exception, and the callback then gets
            // null.
            Log.w("AssetTask", "No tags in the asset", e);
            return null;
        }
        finally
        {
            try
            {
                // Runs on both paths, so the descriptor passed in is always closed. A failing
                // close is only logged.
                retriever.release();
                file.close();
            }
            catch (IOException e)
            {
                Log.w("AssetTask", "Close failed", e);
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        // Runs on the main thread, and null is passed on as it is.
        callback.onTrackInfo(metadata);
    }
}
