/*
 * Stand-in for the remote media host that the app's data names (audio.example.test:8421): a web
 * server with downloadable tracks, .m3u/.pls playlists, and a SHOUTcast live stream with its status
 * page /7.html. That host can't be had, so this small server, on the JDK's com.sun.net.httpserver,
 * serves the files of its folder www/ (next to this file) and answers /live with an audio stream.
 * Runs point the placeholder host at this machine with -Djdk.net.hosts.file=stubs/mediahost/hosts.
 */
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server that stands in for the remote media host.
 */
public class MediaHost
{
    /** The live stream's path; it plays the bytes of this file. */
    private static final String LIVE_PATH = "/live";
    private static final String LIVE_SOURCE = "files/remote.mp3";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path root;

    private MediaHost(int port, Path root) throws IOException
    {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the host on the port, serving the folder stubs/mediahost/www under the working
     * directory.
     */
    public static MediaHost start(int port) throws IOException
    {
        return start(port, new File("stubs/mediahost/www"));
    }

    /**
     * Starts the host on the port, serving the files of the folder.
     */
    public static MediaHost start(int port, File folder) throws IOException
    {
        return new MediaHost(port, folder.toPath());
    }

    /**
     * Stops the host at once.
     */
    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            boolean live = path.equals(LIVE_PATH);
            Path file = live ? root.resolve(LIVE_SOURCE) : root.resolve(path.substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file))
            {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // The live stream has no length: it is sent chunked, as an endless stream is.
            exchange.sendResponseHeaders(200, head ? -1 : live ? 0 : body.length);
            if (!head)
            {
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private static String contentType(String name)
    {
        if (name.endsWith(".mp3"))
            return "audio/mpeg";
        if (name.endsWith(".m3u"))
            return "audio/x-mpegurl";
        if (name.endsWith(".pls"))
            return "audio/x-scpls";
        if (name.endsWith(".html"))
            return "text/html";
        return "application/octet-stream";
    }
}
