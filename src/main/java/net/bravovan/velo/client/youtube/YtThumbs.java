/*
 * Turns video thumbnail URLs into cached texture ids without blocking the caller. get() is polled:
 * it returns a cached id, or it queues one job per video id on a four-thread daemon pool and
 * returns null. The job downloads and decodes the image, scales it to cover 320x180 and
 * centre-crops it, and re-encodes it as PNG for class_1011.method_4309. It then posts a task
 * through class_310.method_1551().execute() that registers the result, records the id in TEXTURES
 * and evicts the oldest entries past 160. LOADING keeps a second job from starting for a video id,
 * and FAILED stops all retries for that video id.
 */
package net.bravovan.velo.client.youtube;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Downloads video thumbnails on demand, center-crops them to 320x180, uploads them as textures
 *  and hands back their identifiers. */
@Environment(EnvType.CLIENT)
final class YtThumbs {

    private static final int W = 320, H = 180, MAX = 160;
    /**
     * Access-ordered, so lookups in get() refresh an entry and eviction removes the least recently
     * looked-up thumbnail.
     */
    private static final Map<String, net.minecraft.class_2960> TEXTURES = new LinkedHashMap<>(64, 0.75F, true);
    /**
     * Concurrent sets, because both pool threads and callers of get() touch them.
     */
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet(), FAILED = ConcurrentHashMap.newKeySet();
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "velo-yt-thumbs"); t.setDaemon(true); return t; });

    private YtThumbs() {}

    /** Returns the texture id for a thumbnail, or null while it isn't loaded (starting the download if needed). */
    static net.minecraft.class_2960 get(String videoId, String url) {
        net.minecraft.class_2960 id = TEXTURES.get(videoId);
        // LOADING.add returns false when a job is already queued, so repeated polls start no
        // duplicate; a null url or an earlier failure never starts one.
        if (id == null && url != null && !FAILED.contains(videoId) && LOADING.add(videoId)) {
            POOL.submit(() -> {
                try {
                    byte[] bytes = HTTP.send(HttpRequest.newBuilder(java.net.URI.create(url)).timeout(Duration.ofSeconds(15)).GET().build(),
                            HttpResponse.BodyHandlers.ofByteArray()).body();
                    BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
                    // ImageIO.read returns null for a format it cannot decode, which counts as a
                    // permanent failure.
                    if (src == null) { FAILED.add(videoId); return; }
                    BufferedImage out = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = out.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    // Taking the larger ratio covers both dimensions. Example: 480x360 gives
                    // max(0.667, 0.5) = 0.667, so it is drawn at 320x240 with y = -30, cropping 30
                    // pixels off the top and bottom.
                    double scale = Math.max(W / (double) src.getWidth(), H / (double) src.getHeight());
                    // Rounding up avoids a one-pixel gap at an edge.
                    int dw = (int) Math.ceil(src.getWidth() * scale), dh = (int) Math.ceil(src.getHeight() * scale);
                    g.drawImage(src, (W - dw) / 2, (H - dh) / 2, dw, dh, null);
                    g.dispose();

                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(out, "png", png);
                    net.minecraft.class_1011 img = net.minecraft.class_1011.method_4309(new ByteArrayInputStream(png.toByteArray()));
                    // Example: "AbC-1" becomes "yt/abc-1"; names longer than 80 characters are
                    // replaced by the hex hash and length of the id.
                    String name = "yt/" + videoId.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
                    if (name.length() > 80) name = "yt/" + Integer.toHexString(videoId.hashCode()) + "_" + Integer.toHexString(videoId.length());
                    net.minecraft.class_2960 texId = net.minecraft.class_2960.method_60655("velo-client", name);
                    net.minecraft.class_310.method_1551().execute(() -> { // registered on the client thread
                        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
                        client.method_1531().method_4616(texId, new net.minecraft.class_1043(() -> videoId, img));
                        TEXTURES.put(videoId, texId);
                        // The iterator's first entry is the least recently used; it is never the
                        // entry just put, which is the most recent.
                        while (TEXTURES.size() > MAX) {
                            var it = TEXTURES.entrySet().iterator();
                            net.minecraft.class_2960 old = it.next().getValue();
                            it.remove();
                            client.method_1531().method_4615(old);
                        }
                    });
                } catch (Exception e) {
                    // Any exception, from the network or from decoding, marks the video as failed
                    // for the rest of the run.
                    FAILED.add(videoId);
                } finally {
                    // Cleared on every path, so a failed or finished job no longer counts as
                    // loading.
                    LOADING.remove(videoId);
                }
            });
            return null;
        }
        return id;
    }
}
