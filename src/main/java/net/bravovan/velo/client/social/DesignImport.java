package net.bravovan.velo.client.social;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_310;
import net.bravovan.velo.client.crosshair.CrosshairDefinition;
import net.bravovan.velo.client.crosshair.CrosshairManager;
import net.bravovan.velo.client.hud.StatusBarIcons;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.client.redstone.SchematicIO;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleRegistry;

/**
 * Fetches a shared design by its code and applies it - a CROSSHAIR installs and equips instantly, while a
 * HEART/FOOD/ARMOR design comes down as its stored PNG frames and becomes the live drawing. Failures are
 * chatted, never thrown.
 */
@Environment(EnvType.CLIENT)
public final class DesignImport {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6)).build();

    private DesignImport() {}

    /** Fetch the design behind a code and apply it to this client. */
    public static void run(String code) {
        String c = code.trim();
        // A 12-char hex code is a preset; short slugs are named designs.
        String path;
        // The hex test comes first, so a 12-character code made only of hex digits is always
        // treated as a preset, never as a slug; the input is not lowercased, so uppercase hex
        // fails both patterns.
        if (c.matches("[0-9a-f]{12}")) path = "presets/" + c;
        else if (c.matches("[0-9a-z]{6,10}")) path = "designs/" + c;
        else {
            VeloChat.error("That isn't an import code - copy it from velo.example/library/hud");
            return;
        }
        VeloChat.info("Getting design " + c + "...");
        // The request blocks, so it runs on a virtual thread; every chat message and the apply
        // step are handed back to the client thread through execute.
        Thread.ofVirtual().name("velo-design-import").start(() -> {
            try {
                HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(
                        URI.create("https://velo.example/v2/" + path))
                        .header("User-Agent", "BravoVan")
                        .timeout(Duration.ofSeconds(10)).GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                // Any status but 200 stops here; only 404 gets its own message.
                if (r.statusCode() != 200) {
                    class_310.method_1551().execute(() ->
                            VeloChat.error(r.statusCode() == 404 ? "No design with that code."
                                    : "The Library didn't answer - try again soon."));
                    return;
                }
                JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
                // The design may be wrapped in a "data" object; otherwise the response is the design itself.
                JsonObject design = o.has("data") && o.get("data").isJsonObject()
                        ? o.getAsJsonObject("data") : o;
                // The name is read from the outer object, not from the unwrapped design, so a
                // wrapped design takes its name from the wrapper.
                String name = o.has("name") ? o.get("name").getAsString() : "Imported";
                class_310.method_1551().execute(() -> apply(design, name));
            } catch (Exception e) {
                class_310.method_1551().execute(() ->
                        VeloChat.error("Couldn't import: " + e.getMessage()));
            }
        });
    }

    /** Fetch a shared SCHEMATIC by its code, save it and load it into the clipboard. */
    public static void runSchematic(String id) {
        // Lowercased here, unlike designs, so uppercase hex and slugs are accepted.
        String c = id.trim().toLowerCase(Locale.ROOT);
        // Accept a 16-hex id or a 6-10 char slug.
        String url;
        if (c.matches("[0-9a-f]{16}")) url = "https://velo.example/v1/schematics/" + c + "/file";
        else if (c.matches("[a-z0-9]{6,10}")) url = "https://velo.example/v2/schem/" + c;
        else {
            VeloChat.error("That isn't a schematic code - use the button on velo.example/library/schematics");
            return;
        }
        VeloChat.info("Downloading schematic...");
        Thread.ofVirtual().name("velo-schem-import").start(() -> {
            try {
                HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                        .header("User-Agent", "BravoVan")
                        .timeout(Duration.ofSeconds(60)).GET().build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                if (r.statusCode() != 200) {
                    class_310.method_1551().execute(() ->
                            VeloChat.error(r.statusCode() == 404 ? "No schematic with that code."
                                    : "Download failed (HTTP " + r.statusCode() + ")."));
                    return;
                }
                // The served file name decides the format and folder; it is sanitized before use.
                String served = r.headers().firstValue("X-Velo-File-Name").orElse("schematic.veloschem");
                boolean litematic = served.toLowerCase(Locale.ROOT).endsWith(".litematic");
                // The extension is stripped before sanitizing, then re-added from the format flag.
                // For example, "My/Farm..v2.litematic" becomes "My_Farm_v2" and is saved as
                // "My_Farm_v2.litematic".
                String base = served.replaceAll("\\.(litematic|veloschem)$", "")
                        .replaceAll("[^A-Za-z0-9 _.-]", "_").replace("..", "_").strip();
                var folder = litematic ? SchematicIO.litematicFolder() : SchematicIO.veloFolder();
                Files.createDirectories(folder);
                String ext = litematic ? ".litematic" : ".veloschem";
                // A name that sanitizes to nothing falls back to "schematic".
                var target = folder.resolve((base.isEmpty() ? "schematic" : base) + ext);
                int n = 2;
                // Existing files are never overwritten: the name gets " (2)", " (3)" and so on
                // until it is free. The check and the write are separate steps.
                while (Files.exists(target))
                    target = folder.resolve((base.isEmpty() ? "schematic" : base) + " (" + n++ + ")" + ext);
                Files.write(target, r.body());
                Path saved = target;
                class_310.method_1551().execute(() -> {
                    VeloChat.info("Saved " + saved.getFileName() + " - loading it in Redstone Mode.");
                    SchematicIO.loadToClipboard(saved);
                });
            } catch (Exception e) {
                class_310.method_1551().execute(() ->
                        VeloChat.error("Couldn't download: " + e.getMessage()));
            }
        });
    }

    /** One state's PNG frame out of the shared images dict, or {@code null} if absent/invalid. */
    private static byte[] png(JsonObject images, String key) {
        if (images == null || !images.has(key) || !images.get(key).isJsonPrimitive()) return null;
        // Both a bare base64 string and a data URL prefix are accepted. Bad base64 makes decode
        // throw, which apply reports as an import failure.
        String v = images.get(key).getAsString().replaceFirst("^data:image/png;base64,", "");
        byte[] b = Base64.getDecoder().decode(v);
        // The limit is 256 KiB of decoded bytes; a larger frame counts as absent.
        return b.length > 256 * 1024 ? null : b; // refuse oversized frames outright
    }

    /** Install a fetched design. Called on the client thread. */
    private static void apply(JsonObject d, String name) {
        try {
            // A missing type becomes the empty string, which falls to the default branch.
            String type = d.has("type") ? d.get("type").getAsString() : "";
            JsonObject images = d.has("images") && d.get("images").isJsonObject()
                    ? d.getAsJsonObject("images") : null;
            switch (type) {
                case "crosshair" -> {
                    // A crosshair IS its frames - read them back into a fresh library entry via the
                    // same path a saved PNG uses, then equip it.
                    byte[] idle = png(images, "idle");
                    if (idle == null) throw new IllegalArgumentException("no picture in it");
                    // importFromPng reads from a path, so the frame goes through a temporary file.
                    // If the import throws, the delete below is skipped.
                    Path tmp = Files.createTempFile("velo-crosshair", ".png");
                    Files.write(tmp, idle);
                    CrosshairDefinition def = CrosshairManager.importFromPng(name, tmp);
                    Files.deleteIfExists(tmp);
                    CrosshairManager.equip(def.id());
                    enable("custom-crosshair", null);
                    VeloChat.info("Crosshair \"" + name + "\" imported and equipped.");
                }
                case "heart", "food", "armor" -> {
                    Map<StatusBarIcons.State, class_1011> map = new EnumMap<>(StatusBarIcons.State.class);
                    for (var s : StatusBarIcons.State.values()) {
                        // Missing states are simply left out; one decoded frame is enough to save.
                        byte[] b = png(images, s.file);
                        if (b != null) map.put(s, class_1011.method_4309(new ByteArrayInputStream(b)));
                    }
                    if (map.isEmpty()) throw new IllegalArgumentException("no picture in it");
                    StatusBarIcons.save(type, map);
                    // Each design type maps to its module id, and the module is switched to the
                    // "Custom Drawing" choice.
                    enable(type.equals("heart") ? "hearts"
                            : type.equals("food") ? "hunger" : "armor-bar", "Custom Drawing");
                    VeloChat.info((type.equals("heart") ? "Hearts" : type.equals("food") ? "Food icons"
                            : "Armor icons") + " \"" + name + "\" imported and switched on.");
                }
                default -> throw new IllegalArgumentException("unknown kind of design");
            }
            // The profile is saved only after a successful install, because any exception jumps
            // past this line.
            VeloProfileStore.saveActive();
        } catch (Exception e) {
            VeloChat.error("Couldn't import: " + e.getMessage());
        }
    }

    /** Turn a module on and, when given, select the named style in its choice fields. */
    private static void enable(String moduleId, String style) {
        var m = ModuleRegistry.get(moduleId).orElse(null);
        if (m == null) return;
        // The style is set on every choice field that offers it, not just the first one.
        if (style != null && m instanceof Configurable c) {
            for (var f : c.configFields()) {
                if (f instanceof ConfigField.ChoiceField choice
                        && choice.options().contains(style)) choice.set().accept(style);
            }
        }
        // A missing module is skipped quietly, so the import still reports success.
        if (!m.isEnabled()) m.setEnabled(true);
    }
}
