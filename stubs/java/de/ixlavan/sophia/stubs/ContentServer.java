package de.ixlavan.sophia.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;

/**
 * Stand-in for the content server, which can't be had: serves the files of a directory (the
 * content packages) over HTTP on loopback. GET answers 200 with Content-Length and an ETag, or 206
 * with the rest of the file for "Range: bytes=N-" when If-Range is absent or names the ETag; HEAD
 * answers the same headers without a body; a missing file is 404.
 */
public class ContentServer implements Closeable {

    private final HttpServer server;

    public ContentServer(File directory) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                serve(directory, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** The base URL the app's content server setting takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void serve(File directory, HttpExchange exchange) throws IOException {
        File file = new File(directory, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String etag = "\"" + file.length() + "-" + file.lastModified() + "\"";
        Headers request = exchange.getRequestHeaders();
        String range = request.getFirst("Range");
        String ifRange = request.getFirst("If-Range");
        long start = 0;
        if (range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(etag))) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
        }
        long length = file.length() - start;

        Headers response = exchange.getResponseHeaders();
        response.set("ETag", etag);
        response.set("Content-Length", String.valueOf(length));
        if (start > 0) {
            response.set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        }
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            InputStream body = Channels.newInputStream(in.getChannel());
            byte[] buffer = new byte[8192];
            int read;
            while ((read = body.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
