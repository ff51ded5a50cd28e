// Stand-in for the podcast's, the radio's and the photo feed's web servers, which can't be had here: a small HTTP
// server on 127.0.0.1 that serves the folder stubs/server/content. Runs reach it through the JVM's http proxy
// settings, so the app's own plain-http URLs stay as they are: a request for http://HOST/PATH is answered with the
// file content/HOST/PATH (the port left out), or 404 when there is none.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public final class ContentServer {
    private final HttpServer server;

    private ContentServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on a free loopback port over the given content folder. */
    public static ContentServer start(final File contentRoot) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> serve(contentRoot, exchange));
        server.start();
        return new ContentServer(server);
    }

    /** Sends every plain-http URL of this JVM to the server. */
    public ContentServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("http.nonProxyHosts", "");
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(File contentRoot, HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        File file = new File(new File(contentRoot, host), path);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        boolean inside = file.getCanonicalPath().startsWith(contentRoot.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }
}
