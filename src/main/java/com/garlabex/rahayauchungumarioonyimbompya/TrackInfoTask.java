package com.garlabex.rahayauchungumarioonyimbompya;

import android.os.AsyncTask;

/**
 * Base of the background look-ups behind the track info dialog: the SHOUTcast status of a live
 * stream ({@link MetadataTask}) and the tags of a remote file ({@link StreamTask}) or an asset
 * ({@link AssetTask}). The screens hold the running look-up under this type and cancel it when the
 * progress dialog is cancelled or the screen goes away; a cancelled task reports nothing.
 *
 * @param <P> what the look-up is given: a url or an asset file descriptor
 * @param <R> what it reports
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
}
