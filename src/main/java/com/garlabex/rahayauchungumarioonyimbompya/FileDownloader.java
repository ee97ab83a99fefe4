/*
 * Runs the downloads of one at a time on the IntentService worker thread, while onStartCommand
 * notes on the main thread which URIs are pending and which of them to cancel. Both sets are
 * thread-safe and keyed by FROM_URI. Each download streams into a ".part" file beside TO_PATH and
 * checks the cancel set between reads. On success it renames the file onto the target. After each
 * request, both sets drop its URI whether the download succeeded, failed or was cancelled.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, for AudioCacheService. Each
 * download reports DOWNLOADING, PROGRESS and then one of DOWNLOADED, CANCELLED or ERROR as a local
 * broadcast carrying the extras of its request. The CANCEL action stops the download of its
 * FROM_URI, queued or running.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.garlabex.rahayauchungumarioonyimbompya.FileDownloader.action.CANCEL";
    /**
     * Event names are appended to this prefix, giving for example BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.garlabex.rahayauchungumarioonyimbompya.FileDownloader.broadcast.";
    private static final String EXTRA = "com.garlabex.rahayauchungumarioonyimbompya.extra.";

    /**
     * Interval between PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * URIs of the downloads queued or running, and of those among them to cancel.
     */
    private final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is noted here, on the main thread, so it reaches the download running on the
        // worker thread instead of waiting for it to end.
        if (intent != null) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel for a URI that is not queued is dropped, so it cannot linger and stop a
                // later download of the same URI.
                if (!ACTION_CANCEL.equals(intent.getAction()))
                    queued.add(uri);
                else if (queued.contains(uri))
                    cancelled.add(uri);
            }
        }
        // Cancel intents are queued to the worker as well; onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String uri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        String path = intent != null ? intent.getStringExtra(EXTRA + "TO_PATH") : null;
        // A request without FROM_URI or TO_PATH ends here without any broadcast.
        if (uri == null || path == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        try {
            download(intent, uri, path);
        } finally {
            // Runs even if download throws something it does not catch, so a URI never stays
            // marked.
            queued.remove(uri);
            cancelled.remove(uri);
        }
    }

    private void download(Intent request, String uri, String path)
    {
        // The cancel arrived while this request waited in the queue, so it is reported without
        // opening a connection.
        if (cancelled.contains(uri)) {
            send("CANCELLED", request);
            return;
        }
        File target = new File(path);
        // Without OVERWRITE, an existing target counts as done, and no DOWNLOADING or PROGRESS
        // broadcast is sent.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send("DOWNLOADED", request);
            return;
        }
        send("DOWNLOADING", request);
        // A partial download never replaces the target; the target is touched only at the rename
        // below.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so entries in the list must be lower case to match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable type " + type);
            // getContentLength returns -1 when the length is unknown, which becomes 0 here.
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            // Starting at 0 means the first chunk normally reports at once, since uptime is far
            // past 500 ms.
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    // The check runs after each read, so a cancel takes effect within one buffer
                    // of up to 16384 bytes.
                    if (cancelled.contains(uri))
                        break;
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        sendProgress(request, bytes, total);
                    }
                }
            }
            if (cancelled.contains(uri)) {
                part.delete();
                send("CANCELLED", request);
                return;
            }
            // The old target is deleted before the rename; a failure of either step is reported as
            // ERROR.
            if ((target.exists() && !target.delete()) || !part.renameTo(target))
                throw new IOException("Unable to write " + path);
            // The last report has a total of at least bytes, so with an unknown length, 1200 bytes
            // received report 1200 of 1200.
            sendProgress(request, bytes, Math.max(total, bytes));
            send("DOWNLOADED", request);
        } catch (IOException | RuntimeException e) {
            part.delete();
            Intent error = broadcast("ERROR", request);
            error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download_file, uri));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void sendProgress(Intent request, long bytes, long total)
    {
        Intent progress = broadcast("PROGRESS", request);
        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void send(String event, Intent request)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(event, request));
    }

    /**
     * @return the broadcast of event with the extras of the request: FROM_URI, TO_PATH,
     * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT among them
     */
    private static Intent broadcast(String event, Intent request)
    {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell downloads apart by these copied extras, FROM_URI above all.
        intent.putExtras(request);
        return intent;
    }
}
