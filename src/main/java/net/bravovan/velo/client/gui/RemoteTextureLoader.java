package net.bravovan.velo.client.gui;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.cosmetics.AnimatedCapeAsset;
import net.bravovan.velo.client.network.VeloServerClient;

/**
 * Pictures from the web or from bytes made into textures. Each key (or URL) is loaded once and
 * its texture id handed to the callback on the client thread; a failed load hands nothing.
 */
@Environment(EnvType.CLIENT)
public final class RemoteTextureLoader {

    /** Key to texture id, for what finished loading. */
    private static final Map<String, class_2960> LOADED = new ConcurrentHashMap<>();
    /** URLs being fetched. */
    private static final Map<String, Boolean> FETCHING = new ConcurrentHashMap<>();
    /** Callbacks waiting on each URL being fetched; guarded by itself. */
    private static final Map<String, List<Consumer<class_2960>>> WAITING = new HashMap<>();

    private RemoteTextureLoader() {
    }

    /** Downloads a picture (once per URL) and hands its texture id over. */
    public static void load(String url, Consumer<class_2960> done) {
        class_2960 ready = LOADED.get(url);
        if (ready != null) {
            done.accept(ready);
            return;
        }
        if (url == null) return;
        synchronized (WAITING) {
            // Claiming the URL and adding the callback happen under one lock with takeWaiting, so
            // whenever a URL is in FETCHING its waiting list exists. The first caller starts the
            // fetch and later callers only join the list.
            if (FETCHING.putIfAbsent(url, Boolean.TRUE) != null) {
                WAITING.get(url).add(done);
                return;
            }
            // A mutable list is needed because later callers add to it.
            WAITING.put(url, new ArrayList<>(List.of(done)));
        }
        // The blocking HTTP send runs on a virtual thread, off the caller's thread.
        Thread.ofVirtual().name("velo-remote-texture").start(() -> {
            byte[] body = null;
            try {
                HttpResponse<byte[]> res = VeloServerClient.HTTP.send(HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(20)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
                // Only status 200 counts. Any other status is logged at debug level, and the
                // waiting callbacks are never called.
                if (res.statusCode() != 200) throw new java.io.IOException("HTTP " + res.statusCode());
                body = res.body();
            } catch (Exception e) {
                BravoVan.LOGGER.debug("Couldn't load picture {}: {}", url, e.toString());
            } finally {
                // This is in finally so the URL is always released, and a later load after a
                // failure tries again. A load arriving between here and the texture's registration
                // starts its own fetch.
                List<Consumer<class_2960>> all = takeWaiting(url);
                if (body != null) fromBytes(url, body, id -> all.forEach(c -> c.accept(id)));
            }
        });
    }

    /**
     * Both maps are cleared under the same lock that load uses.
     */
    private static List<Consumer<class_2960>> takeWaiting(String url) {
        synchronized (WAITING) {
            FETCHING.remove(url);
            List<Consumer<class_2960>> all = WAITING.remove(url);
            return all != null ? all : List.of();
        }
    }

    /** A smooth-filtered texture from PNG (or other picture) bytes. */
    public static void fromBytes(String key, byte[] png, Consumer<class_2960> done) {
        fromBytes(key, png, true, done);
    }

    /** A texture from picture bytes; {@code smooth} filters it linearly (else crisp pixels). */
    public static void fromBytes(String key, byte[] png, boolean smooth, Consumer<class_2960> done) {
        class_1011 image;
        try {
            // An undecodable body is logged, and done is not called.
            image = class_1011.method_4309(new ByteArrayInputStream(png));
        } catch (Exception e) {
            BravoVan.LOGGER.debug("Not a picture: {}", key);
            return;
        }
        // The id comes from the key's hash and length, and "_s" keeps the smooth and crisp
        // textures of one key apart. For example, "abc" (hash 96354) smooth gives
        // "remote/17862_3_s".
        class_2960 id = class_2960.method_60655("velo-client",
                "remote/" + Integer.toHexString(key.hashCode()) + "_" + key.length() + (smooth ? "_s" : ""));
        class_310 client = class_310.method_1551();
        // Texture creation, registration and the callback all run on the client thread.
        client.execute(() -> {
            class_1043 texture = smooth ? new AnimatedCapeAsset.SmoothTexture(() -> "velo remote " + key, image)
                    : new class_1043(() -> "velo remote " + key, image);
            client.method_1531().method_4616(id, texture);
            // The key is recorded only once the id is registered, so load's fast path never hands
            // out an unregistered id.
            LOADED.put(key, id);
            done.accept(id);
        });
    }

    /** Frees every texture made here (on memory pressure); later loads make them again. */
    public static void releaseAll(class_310 client) {
        for (class_2960 id : LOADED.values()) client.method_1531().method_4615(id);
        LOADED.clear();
    }

}
