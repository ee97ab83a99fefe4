package com.garlabex.rahayauchungumarioonyimbompya;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status of a live stream: the status page /7.html at the stream's base url
 * (scheme://host:port). Executed with the stream url; reports a {@link ShoutcastInfo} on the main
 * thread, {@link ShoutcastInfo#empty()} when the status could not be had.
 */
class MetadataTask extends TrackInfoTask<String, ShoutcastInfo>
{
    /** The status page could not be fetched. */
    private static final int ERROR_UNREACHABLE = -1;
    /** The page fetched is not a SHOUTcast status page. */
    private static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final String TAG = "MetadataTask";
    private static final int TIMEOUT_MS = 10000;
    /** A status page is one short line; reading stops here in case the server sends a stream. */
    private static final int MAX_PAGE_CHARS = 8192;

    /**
     * Receives the outcome of a {@link MetadataTask}.
     */
    interface Listener
    {
        /**
         * @param info the stream's status, or {@link ShoutcastInfo#empty()} on failure
         */
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * Called before {@link #onShoutcastInfo} when the status page was bad.
         *
         * @param message the stream url
         * @param code -1 when the page could not be fetched, -3 when it is not a status page
         */
        default void onError(String message, int code)
        {
        }
    }

    private final Listener listener;
    private String streamUrl;
    private int errorCode;

    MetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Runs off the main thread. streamUrl and errorCode are kept in fields so onPostExecute can
     * report them.
     */
    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        streamUrl = urls[0];
        String page;
        try
        {
            URL stream = new URL(streamUrl);
            // The status page sits at the stream's root, not under its path. A url with no port
            // gives -1, and the built url then uses the scheme's default port.
            page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        }
        catch (IOException e)
        {
            Log.w(TAG, "No status page for " + streamUrl, e);
            errorCode = ERROR_UNREACHABLE;
            return ShoutcastInfo.empty();
        }
        // The status line may be wrapped in markup, e.g. <html><body>...</body></html>.
        ShoutcastInfo info = ShoutcastInfo.parse(page.replaceAll("<[^>]*>", ""));
        if (info == null)
        {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return ShoutcastInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        // errorCode stays 0 on success, so onError only ever precedes onShoutcastInfo and never
        // replaces it.
        if (errorCode != 0)
            listener.onError(streamUrl, errorCode);
        listener.onShoutcastInfo(info);
    }

    /**
     * Reads the start of the page at the url.
     */
    private static String fetch(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try
        {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the stream itself instead of the page to non-browser clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, including other 2xx codes, counts as unreachable.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            StringBuilder page = new StringBuilder();
            try (InputStream in = connection.getInputStream();
                 Reader reader = new InputStreamReader(in, "UTF-8"))
            {
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so up to 1023 chars past MAX_PAGE_CHARS
                // may be kept. For example, eight full 1024-char reads reach 8192 and stop.
                while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1)
                    page.append(buffer, 0, count);
            }
            return page.toString();
        }
        finally
        {
            // Runs after a thrown status error too, so no connection is left open.
            connection.disconnect();
        }
    }
}
