/*
 * Applies the UI messages the server sends. handle dispatches by type: it edits the shared HUD map
 * in place, posts menu and music work through method_1551().execute, and calls BridgeCutscene
 * directly. Renderers get a sorted copy from hudItems, and image turns an https URL into a texture
 * lazily. tick keeps the server music state current, and reset tears down every part together.
 */
package net.bravovan.velo.dev.bridge;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.bravovan.velo.client.emotes.EmoteSounds;
import net.bravovan.velo.client.gui.RemoteTextureLoader;

/** L'interface demandée par le serveur : les éléments `hud_*` (avec images distantes chargées en
 *  texture), les menus, les cinématiques et la musique serveur. */
@Environment(EnvType.CLIENT)
final class BridgeServerUi {

    /** Une étiquette HUD demandée par le serveur. */
    @Environment(EnvType.CLIENT)
    record HudItem(String id, String type, String title, String text, double value,
                   long endsAt, int color, String icon, String url, int w, int h, int order, long since) {}

    /**
     * A concurrent map, so hudItems can copy it while handle changes it.
     */
    static final Map<String, HudItem> HUD = new ConcurrentHashMap<>();
    private static final Map<String, class_2960> IMAGES = new ConcurrentHashMap<>();
    /**
     * Records every URL whose download has started and is never cleared, so each URL is fetched at
     * most once.
     */
    private static final Map<String, Boolean> IMAGE_PENDING = new ConcurrentHashMap<>();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private static EmoteSounds.Handle music;
    /**
     * The last requested sound|volume|loop key, kept even while music is disabled. Null means
     * nothing is requested.
     */
    private static String musicKey;

    private BridgeServerUi() {}

    static void handle(String type, JsonObject m) {
        switch (type) {
            case "hud_set" -> {
                String id = str(m, "id", "");
                // Empty ids are ignored. A new id is refused once the map holds more than 40
                // entries, so it tops out at 41. Re-setting an existing id is always allowed.
                if (id.isEmpty() || HUD.size() > 40 && !HUD.containsKey(id)) return;
                HudItem old = HUD.get(id);
                // since is carried over from the old item, so an update keeps its place among
                // equal orders. Missing numbers read as 0.
                HUD.put(id, new HudItem(id, str(m, "type", "text"), str(m, "title", ""), str(m, "text", ""),
                        num(m, "value"), (long) num(m, "endsAt"), VeloBridgeClient.color(str(m, "color", "#5aa9ff")),
                        str(m, "icon", null), str(m, "url", null), (int) num(m, "w"), (int) num(m, "h"),
                        (int) num(m, "order"), old == null ? System.currentTimeMillis() : old.since()));
            }
            case "hud_remove" -> HUD.remove(str(m, "id", ""));
            case "hud_clear" -> HUD.clear();
            case "menu" -> class_310.method_1551().execute(() -> BridgeMenuScreen.open(m));
            case "menu_close" -> class_310.method_1551().execute(() ->
                    BridgeMenuScreen.closeFromServer(str(m, "id", "")));
            case "cutscene" -> BridgeCutscene.start(m);
            case "cutscene_stop" -> BridgeCutscene.stop(false);
            // A missing loop flag means the music loops.
            case "music" -> class_310.method_1551().execute(() ->
                    music(str(m, "sound", ""), (float) num(m, "volume"),
                            !m.has("loop") || m.get("loop").getAsBoolean()));
            case "music_stop" -> class_310.method_1551().execute(() -> music(null, 0, false));
            default -> {}
        }
    }

    /** Les étiquettes triées par `order`, puis par ancienneté. */
    static List<HudItem> hudItems() {
        List<HudItem> list = new ArrayList<>(HUD.values());
        list.sort(Comparator.comparingInt(HudItem::order).thenComparingLong(HudItem::since));
        return list;
    }

    /** L'image d'une étiquette, null le temps du téléchargement (et pour toujours si ça rate). */
    static class_2960 image(String url) {
        if (url == null || !url.startsWith("https://")) return null;
        class_2960 id = IMAGES.get(url);
        // putIfAbsent lets only the first caller for a URL start the download. The texture reaches
        // IMAGES through the loader's callback, and later calls return it.
        if (id == null && IMAGE_PENDING.putIfAbsent(url, true) == null) {
            Thread.startVirtualThread(() -> {
                try {
                    HttpResponse<byte[]> r = HTTP.send(
                            HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(12))
                                    .header("User-Agent", "BravoVan-Bridge").build(),
                            HttpResponse.BodyHandlers.ofByteArray());
                    // Only a 200 reply shorter than 512 × 1024 = 524,288 bytes becomes a texture.
                    if (r.statusCode() == 200 && r.body().length < 512 * 1024)
                        RemoteTextureLoader.fromBytes("bridge-hud:" + url, r.body(), false,
                                tex -> IMAGES.put(url, tex));
                } catch (Exception ignored) {}
            });
        }
        return id;
    }

    /** La musique demandée par le serveur : en boucle via `menuMusic`, sinon jouée une fois.
     *  Un son vide ou null arrête la musique en cours. */
    private static void music(String sound, float volume, boolean loop) {
        String key = sound == null || sound.isBlank() ? null : sound + "|" + volume + "|" + loop;
        // A key such as "x|0.5|true" that matches a handle still playing is a no-op, so repeated
        // requests do not restart the track.
        if (Objects.equals(key, musicKey) && music != null && !music.done()) return;
        if (music != null) { music.fadeOut(); music = null; }
        musicKey = key;
        // With the setting off the key is still recorded, but nothing plays.
        if (key == null || !ServerHudModule.music()) return;
        // Zero or negative volume becomes 0.8, then the value is clamped to 0.05–1. For example, 2
        // gives 1 and 0.01 gives 0.05.
        float v = Math.max(0.05f, Math.min(1f, volume <= 0 ? 0.8f : volume));
        music = loop ? EmoteSounds.menuMusic(sound, v) : EmoteSounds.music(null, sound, v, false);
    }

    static void tick(class_310 client) {
        if (music != null) {
            // A finished one-shot, whose key ends in |false, is dropped, which stops the call
            // below. A finished looping key keeps that call running.
            if (music.done() && musicKey != null && musicKey.endsWith("|false")) { music = null; return; }
            // la musique vanilla reste coupée tant que celle du serveur joue
            client.method_1538().method_4859();
        }
    }

    static void musicSettingChanged() {
        // Only turning the setting off acts here. Turning it back on does not start the recorded
        // sound.
        if (!ServerHudModule.music() && music != null) { music.fadeOut(); music = null; }
    }

    /** Efface le HUD, la musique, la cinématique et le menu du serveur. */
    static void reset() {
        HUD.clear();
        if (music != null) { music.fadeOut(); music = null; }
        musicKey = null;
        BridgeCutscene.stop(false);
        class_310.method_1551().execute(() -> BridgeMenuScreen.closeFromServer(null));
    }

    /**
     * Objects, arrays and JSON null return the fallback, since isJsonPrimitive is false for them.
     */
    private static String str(JsonObject m, String k, String fallback) {
        return m.has(k) && m.get(k).isJsonPrimitive() ? m.get(k).getAsString() : fallback;
    }

    /**
     * Missing, non-primitive and non-numeric values all read as 0.
     */
    private static double num(JsonObject m, String k) {
        try { return m.has(k) && m.get(k).isJsonPrimitive() ? m.get(k).getAsDouble() : 0; }
        catch (NumberFormatException e) { return 0; }
    }
}
