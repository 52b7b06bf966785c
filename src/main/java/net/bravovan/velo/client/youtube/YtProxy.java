/*
 * Hands a media player a loopback URL in place of a googlevideo playback URL and serves that URL
 * by fetching the upstream file in pieces. local() files the upstream URL under a random key in
 * TARGETS and starts the loopback server and its accept thread on first use. Each accepted
 * connection gets its own daemon thread, where serve() reads the Range header, resolves the key
 * and works out the total length through length(). It then streams the requested span by calling
 * fetch() once per piece, one after another. local() must have issued a key before any request for
 * it can succeed.
 */
package net.bravovan.velo.client.youtube;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Localhost relay for googlevideo playback URLs. The player fetches plain http://127.0.0.1:<port>/<id>
 * ranged GETs; each one is fulfilled by downloading the upstream googlevideo URL in {@link #PIECE}-byte
 * ranges, one after another, and streaming them back.
 */
@Environment(EnvType.CLIENT)
final class YtProxy {

    /**
     * Example: a request for bytes 0-9999999 becomes upstream ranges 0-4194303, 4194304-8388607
     * and 8388608-9999999.
     */
    private static final long PIECE = 4 * 1024 * 1024; // one upstream request per 4 MiB
    /**
     * Captures the clen query value, which local() stores as the known total length so no probe is
     * needed.
     */
    private static final Pattern CLEN = Pattern.compile("[?&]clen=(\\d+)");
    /**
     * Matches only the first "a-b" or open-ended "a-" span; a suffix form such as "bytes=-500"
     * does not match, and the whole file is served with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    @Environment(EnvType.CLIENT)
    private record Target(String url, String userAgent, long[] length) {}

    /**
     * The third constructor argument makes the map access-ordered, so each get() counts as use,
     * and past 48 keys the least recently used one is dropped. Later requests for a dropped key
     * get a 404.
     */
    private static final Map<String, Target> TARGETS = Collections.synchronizedMap(new LinkedHashMap<String, Target>(64, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Target> eldest) { return size() > 48; }
    });
    private static final java.net.http.HttpClient HTTP = java.net.http.HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15)).followRedirects(java.net.http.HttpClient.Redirect.NORMAL).build();
    /**
     * Written only inside local(), which holds the class lock.
     */
    private static ServerSocket server;

    private YtProxy() {}

    /** Returns http://127.0.0.1:<port>/<id> for a googlevideo URL, or the original URL if it isn't one. */
    static synchronized String local(String url, String userAgent) throws IOException {
        if (url == null || !url.contains("googlevideo.com/videoplayback")) return url;
        if (server == null || server.isClosed()) {
            // Port 0 lets the system pick a free port, and binding to loopback keeps the socket
            // off other interfaces; 16 is the accept backlog.
            server = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(YtProxy::acceptLoop, "Velo YouTube relay");
            accept.setDaemon(true);
            accept.start();
        }
        // Random bits plus the URL hash, both in hex, so each call yields a fresh key even for the
        // same URL.
        String key = Long.toHexString(Double.doubleToLongBits(Math.random())) + Integer.toHexString(url.hashCode());
        Matcher m = CLEN.matcher(url);
        TARGETS.put(key, new Target(url, userAgent, new long[] { m.find() ? Long.parseLong(m.group(1)) : -1 }));
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + key;
    }

    private static void acceptLoop() {
        // Reads the field once, so this loop keeps serving the socket it was started for and exits
        // when that socket closes.
        ServerSocket s = server;
        while (s != null && !s.isClosed()) {
            try {
                Socket client = s.accept();
                Thread t = new Thread(() -> serve(client), "Velo YouTube relay request");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // An accept failure ends the thread; local() starts a new server and thread once
                // it sees the socket closed.
                return;
            }
        }
    }

    private static void serve(Socket client) {
        try (client) {
            // A 30-second read timeout keeps a silent client from holding its thread forever.
            client.setSoTimeout(30_000);
            // ISO-8859-1 maps each byte to one char, so header bytes come through unchanged.
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) return;
            String range = null;
            String line;
            // Headers are read up to the blank line; only Range is kept, and any request body is
            // ignored.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("range")) range = line.substring(colon + 1).trim();
            }
            String[] parts = requestLine.split(" ");
            boolean head = parts[0].equalsIgnoreCase("HEAD");
            // The key is the path without its leading slash; a request line with no path gives "",
            // which never matches a key.
            String key = parts.length > 1 ? parts[1].replaceFirst("^/", "") : "";
            Target target = TARGETS.get(key);
            OutputStream out = client.getOutputStream();
            if (target == null) { out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)); return; }
            long total = length(target);
            // Example with total 1000: "bytes=200-" gives 200..999, "bytes=900-5000" is clamped to
            // 900..999, and "bytes=1200-" gives from > to, which leads to a 416.
            long from = 0, to = total - 1;
            boolean partial = false;
            if (range != null) {
                Matcher m = RANGE.matcher(range);
                if (m.find()) {
                    from = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
                    partial = true;
                }
            }
            // total <= 0 also covers a failed length probe, which leaves -1.
            if (total <= 0 || from > to) { out.write("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)); return; }
            if (head) {
                // HEAD reports the full length and ignores any Range.
                String h = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nAccept-Ranges: bytes\r\nContent-Length: " + total + "\r\nConnection: close\r\n\r\n";
                out.write(h.getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            // The first piece is fetched before the headers are sent, so an upstream error can still become a 502.
            long firstEnd = Math.min(to, from + PIECE - 1);
            HttpResponse<InputStream> first = fetch(target, from, firstEnd);
            // Any status from 400 up counts as failure; redirects have already been followed by
            // HTTP.
            if (first.statusCode() >= 400) {
                first.body().close();
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            String headers = (partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n")
                    + "Content-Type: application/octet-stream\r\nAccept-Ranges: bytes\r\n"
                    + (partial ? "Content-Range: bytes " + from + "-" + to + "/" + total + "\r\n" : "")
                    + "Content-Length: " + (to - from + 1) + "\r\nConnection: close\r\n\r\n";
            out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
            byte[] buffer = new byte[64 * 1024];
            // Steps piece by piece over the inclusive span; the first piece reuses the response
            // fetched before the headers were sent.
            for (long at = from; at <= to; at += PIECE) {
                long end = Math.min(to, at + PIECE - 1);
                HttpResponse<InputStream> piece = at == from ? first : fetch(target, at, end);
                // The headers have already gone out, so closing is the only signal left; the
                // client gets fewer bytes than Content-Length promised.
                if (piece.statusCode() >= 400) { piece.body().close(); return; } // response is cut short
                try (InputStream body = piece.body()) {
                    int n;
                    while ((n = body.read(buffer)) > 0) out.write(buffer, 0, n);
                }
            }
            // Flushes before the try-with-resources closes the socket.
            out.flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * Bounds are inclusive; each piece has its own 30-second timeout, and the body comes back
     * unread, so the caller must close it.
     */
    private static HttpResponse<InputStream> fetch(Target target, long from, long to) throws IOException, InterruptedException {
        // The range goes in the &range= query parameter, not a Range header.
        HttpRequest.Builder request = HttpRequest.newBuilder(java.net.URI.create(target.url() + "&range=" + from + "-" + to))
                .timeout(Duration.ofSeconds(30)).GET();
        if (target.userAgent() != null) request.header("User-Agent", target.userAgent());
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
    }

    /** Upstream length from the clen param, otherwise via a one-byte probe (then cached). */
    private static long length(Target target) {
        // A positive cached value, from clen or an earlier probe, skips the network.
        if (target.length()[0] > 0) return target.length()[0];
        try {
            // Unlike fetch(), the probe uses a Range header; a reply such as "bytes 0-0/123456"
            // yields the text after the last slash.
            HttpRequest.Builder request = HttpRequest.newBuilder(java.net.URI.create(target.url()))
                    .timeout(Duration.ofSeconds(20)).header("Range", "bytes=0-0").GET();
            if (target.userAgent() != null) request.header("User-Agent", target.userAgent());
            HttpResponse<Void> r = HTTP.send(request.build(), HttpResponse.BodyHandlers.discarding());
            String cr = r.headers().firstValue("Content-Range").orElse("");
            int slash = cr.lastIndexOf('/');
            if (slash > 0) target.length()[0] = Long.parseLong(cr.substring(slash + 1).trim());
        } catch (Exception ignored) {
        }
        // On failure the value stays -1 and nothing is cached, so the next request probes again.
        return target.length()[0];
    }
}
