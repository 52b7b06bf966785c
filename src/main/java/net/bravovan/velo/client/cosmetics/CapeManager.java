package net.bravovan.velo.client.cosmetics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.config.ConfigManager;
import net.bravovan.velo.config.VeloPaths;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleRegistry;

/**
 * Your cloak library: the {@code .velocape} bundles (a zip of meta.json with frames.gif or
 * texture.png) in {@link VeloPaths#capes()}, the cloak equipped per account, imports of pictures
 * and animated GIFs, and the cloak textures.
 *
 * <p>A deleted cloak moves to {@code capes/deleted/}, from where a store restore can adopt it back.
 */
@Environment(EnvType.CLIENT)
public final class CapeManager {
    private record EquipState(String equippedCapeId) {}

    private static Map<String, CapeDefinition> library = Map.of();
    private static Map<Path, CapeDefinition> bundles = Map.of();
    private static long libraryStamp = Long.MIN_VALUE;
    private static String equippedId;
    private static boolean equipLoaded;
    private static CapeDefinition previewOverride;
    /** Texture ids by bundle key (id @ file time), once registered. */
    private static final Map<String, class_2960> TEXTURES = new ConcurrentHashMap<>();
    private static final Map<String, Long> FAILED = new ConcurrentHashMap<>();

    private CapeManager() {}

    /** Rescans the capes folder when anything in it changed. */
    public static synchronized void loadLibrary() {
        Path dir = VeloPaths.capes();
        long stamp = stamp(dir);
        if (stamp == libraryStamp) return;
        Map<Path, CapeDefinition> all = new LinkedHashMap<>();
        Map<String, CapeDefinition> byId = new LinkedHashMap<>();
        for (Path file : list(dir)) {
            CapeDefinition definition = read(file);
            if (definition == null) continue;
            all.put(file, definition);
            byId.put(definition.id(), definition);
        }
        bundles = all;
        library = byId;
        libraryStamp = stamp;
    }

    public static synchronized Map<String, CapeDefinition> library() {
        loadLibrary();
        return library;
    }

    /** Every bundle file in the folder, keyed by file (two files may carry one id). */
    public static synchronized Map<Path, CapeDefinition> allBundles() {
        loadLibrary();
        return bundles;
    }

    public static synchronized Optional<CapeDefinition> equipped() {
        if (!equipLoaded) reloadEquipped();
        return equippedId == null ? Optional.empty() : Optional.ofNullable(library().get(equippedId));
    }

    /** What the local player wears right now: the preview, else the equipped cloak while the cloak module is on. */
    public static synchronized Optional<CapeDefinition> renderCape() {
        if (previewOverride != null) return Optional.of(previewOverride);
        return moduleOn("cape-cosmetics") ? equipped() : Optional.empty();
    }

    public static synchronized void equip(String id) {
        if (id == null || !library().containsKey(id)) return;
        equippedId = id;
        saveEquipped();
    }

    public static synchronized void unequip() {
        equippedId = null;
        saveEquipped();
    }

    /** Moves the bundle out of the library into {@code capes/deleted/}. */
    public static synchronized void delete(String id) {
        CapeDefinition definition = library().get(id);
        if (definition == null) return;
        try {
            Path deleted = VeloPaths.capes().resolve("deleted");
            Files.createDirectories(deleted);
            Files.move(definition.bundleFile(), deleted.resolve(definition.bundleFile().getFileName()),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            BravoVan.LOGGER.warn("Couldn't delete cloak {}", id, e);
            return;
        }
        if (id.equals(equippedId)) unequip();
        libraryStamp = Long.MIN_VALUE;
    }

    public static synchronized void setPreviewOverride(CapeDefinition definition) {
        previewOverride = definition;
    }

    public static synchronized void clearPreviewOverride() {
        previewOverride = null;
    }

    /** Imports a still cloak texture (PNG) as a new bundle. */
    public static synchronized CapeDefinition importCape(String name, Path png, CapePhysicsPreset preset) throws IOException {
        return write(name, "texture.png", Files.readAllBytes(png), preset, null);
    }

    public static synchronized CapeDefinition importAnimatedGif(String name, InputStream gif, CapePhysicsPreset preset) throws IOException {
        return importAnimatedGif(name, gif, preset, null);
    }

    /** Imports an animated cloak; {@code sourceItemId} names the store item it came from, if any. */
    public static synchronized CapeDefinition importAnimatedGif(String name, InputStream gif, CapePhysicsPreset preset,
            String sourceItemId) throws IOException {
        return write(name, "frames.gif", gif.readAllBytes(), preset, sourceItemId);
    }

    /** Moves a deleted bundle made from this store item back into the library. */
    public static synchronized boolean adoptFromDisk(String itemId) {
        Path deleted = VeloPaths.capes().resolve("deleted");
        for (Path file : list(deleted)) {
            CapeDefinition definition = read(file);
            if (definition == null || !itemId.equals(definition.sourceItemId())) continue;
            try {
                Files.move(file, VeloPaths.capes().resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                libraryStamp = Long.MIN_VALUE;
                return true;
            } catch (IOException e) {
                BravoVan.LOGGER.warn("Couldn't restore cloak {}", itemId, e);
            }
        }
        return false;
    }

    /** One entry of the bundle; throws when it is missing. */
    public static byte[] readBundleEntryBytes(CapeDefinition definition, String entry) throws IOException {
        byte[] bytes = entry(definition.bundleFile(), entry);
        if (bytes == null) throw new IOException("No " + entry + " in " + definition.bundleFile().getFileName());
        return bytes;
    }

    /** Rewrites the bundle with new GIF art, keeping its id, name and physics. */
    public static synchronized void replaceAnimatedArt(CapeDefinition definition, byte[] gif) throws IOException {
        writeBundle(definition.bundleFile(), meta(definition.id(), definition.name(), true,
                definition.physicsPreset(), definition.sourceItemId()), "frames.gif", gif);
        forget(definition);
        libraryStamp = Long.MIN_VALUE;
    }

    /** Saves new cloth tuning into the bundle, keeping its art. */
    public static synchronized void setPhysics(CapeDefinition definition, CapePhysicsPreset preset) throws IOException {
        String entry = definition.animated() ? "frames.gif" : "texture.png";
        writeBundle(definition.bundleFile(), meta(definition.id(), definition.name(), definition.animated(), preset,
                definition.sourceItemId()), entry, readBundleEntryBytes(definition, entry));
        if (previewOverride != null && previewOverride.id().equals(definition.id())) {
            previewOverride = new CapeDefinition(definition.id(), definition.name(), definition.bundleFile(), preset,
                    definition.hasElytraTexture(), definition.animated(), definition.sourceItemId());
        }
        forget(definition);
        libraryStamp = Long.MIN_VALUE;
    }

    /** The cloak's texture once loaded; starts loading it and returns null until then. */
    public static class_2960 textureIfReady(CapeDefinition definition) {
        if (definition == null || definition.bundleFile() == null) return null;
        String key = key(definition);
        class_2960 known = TEXTURES.get(key);
        if (known != null) {
            if (!definition.animated()) return known;
            // Asking the animation for its id advances it; art released under memory pressure (or
            // replaced by newer art) loads again.
            AnimatedCapeAsset asset = AnimatedCapeAsset.existing(definition.id());
            if (asset != null && asset.identifier().equals(known)) return known;
            TEXTURES.remove(key);
        }
        Long failed = FAILED.get(key);
        if (failed != null && System.currentTimeMillis() - failed < 15_000) return null;
        class_2960 id = textureIdentifierFor(definition);
        try {
            if (definition.animated()) {
                AnimatedCapeAsset asset = AsyncLoad.poll("cape:" + key,
                        () -> AnimatedCapeAsset.decode(definition.id(), id, art(definition)));
                if (asset == null) return null;
                TEXTURES.put(key, asset.register().identifier());
            } else {
                class_1011 image = AsyncLoad.poll("cape:" + key,
                        () -> class_1011.method_4309(new ByteArrayInputStream(art(definition))));
                if (image == null) return null;
                TEXTURES.put(key, register(id, new class_1043(() -> "cloak " + definition.name(), image)));
            }
            return TEXTURES.get(key);
        } catch (RuntimeException e) {
            FAILED.put(key, System.currentTimeMillis());
            BravoVan.LOGGER.warn("Couldn't load cloak {}", definition.name(), e);
            return null;
        }
    }

    /** The id the cloak's texture is (or will be) registered under; starts loading it. */
    public static class_2960 textureIdentifier(CapeDefinition definition) {
        textureIfReady(definition);
        return textureIdentifierFor(definition);
    }

    /** The elytra art: the cloak sheet itself carries the elytra layout. */
    public static Optional<class_2960> elytraTextureIdentifier(CapeDefinition definition) {
        if (definition == null || !definition.hasElytraTexture()) return Optional.empty();
        return Optional.ofNullable(textureIfReady(definition));
    }

    public static class_2960 registerPreloadedTexture(String name, class_1011 image, String label) {
        return registerPreloadedTexture(name, image, label, false);
    }

    /** Registers a loaded image as {@code velo-client:<name>}; smooth ones are filtered linearly. */
    public static class_2960 registerPreloadedTexture(String name, class_1011 image, String label, boolean smooth) {
        class_2960 id = class_2960.method_60655("velo-client", name);
        return register(id, smooth ? new AnimatedCapeAsset.SmoothTexture(() -> label, image)
                : new class_1043(() -> label, image));
    }

    /** Is the module with this id switched on? Unknown ids count as on. */
    public static boolean moduleOn(String id) {
        return ModuleRegistry.get(id).map(Module::isEnabled).orElse(true);
    }

    /** Rereads the equipped cloak from the account's file. */
    public static synchronized void reloadEquipped() {
        equipLoaded = true;
        EquipState state = ConfigManager.load("cosmetics-cape", EquipState.class, new EquipState(null));
        equippedId = state == null ? null : state.equippedCapeId();
    }

    /** Rescans the folder and the equipped choice, then tells the server. */
    public static synchronized void reloadFromDisk() {
        libraryStamp = Long.MIN_VALUE;
        loadLibrary();
        reloadEquipped();
        VeloServerClient.syncSoon();
    }

    /** Drops the remembered texture ids so every cloak loads again (after a quality change). */
    static void forgetTextures() {
        TEXTURES.clear();
    }

    private static void saveEquipped() {
        equipLoaded = true;
        ConfigManager.save("cosmetics-cape", new EquipState(equippedId));
        VeloServerClient.syncSoon();
        Loadouts.changed();
    }

    private static void forget(CapeDefinition definition) {
        TEXTURES.remove(key(definition));
    }

    private static class_2960 register(class_2960 id, class_1043 texture) {
        class_310.method_1551().method_1531().method_4616(id, texture);
        return id;
    }

    /** The bundle's art: frames.gif when animated, else texture.png; a plain picture file is read as is. */
    static byte[] art(CapeDefinition definition) throws IOException {
        Path file = definition.bundleFile();
        if (!file.getFileName().toString().endsWith(".velocape")) return Files.readAllBytes(file);
        byte[] bytes = entry(file, definition.animated() ? "frames.gif" : "texture.png");
        if (bytes == null) throw new IOException("Cloak " + definition.id() + " has no art");
        return bytes;
    }

    private static String key(CapeDefinition definition) {
        long time = definition.bundleFile().toFile().lastModified();
        return definition.id() + "@" + time;
    }

    private static class_2960 textureIdentifierFor(CapeDefinition definition) {
        String path = definition.id().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        return class_2960.method_60655("velo-client", "cape/" + path + "_" + Long.toHexString(
                definition.bundleFile().toFile().lastModified()));
    }

    private static CapeDefinition write(String name, String entry, byte[] art, CapePhysicsPreset preset,
            String sourceItemId) throws IOException {
        String id = "cape_" + sha256(art).substring(0, 16);
        Path dir = VeloPaths.capes();
        Files.createDirectories(dir);
        Path file = dir.resolve(id + ".velocape");
        writeBundle(file, meta(id, name, entry.equals("frames.gif"), preset, sourceItemId), entry, art);
        libraryStamp = Long.MIN_VALUE;
        return library().get(id);
    }

    private static JsonObject meta(String id, String name, boolean animated, CapePhysicsPreset preset, String sourceItemId) {
        JsonObject meta = new JsonObject();
        meta.addProperty("id", id);
        meta.addProperty("name", name);
        meta.addProperty("animated", animated);
        meta.addProperty("elytra", true);
        if (sourceItemId != null) meta.addProperty("sourceItemId", sourceItemId);
        JsonObject physics = new JsonObject();
        physics.addProperty("stiffness", preset.stiffness());
        physics.addProperty("gravityMultiplier", preset.gravityMultiplier());
        physics.addProperty("damping", preset.damping());
        physics.addProperty("windResponsiveness", preset.windResponsiveness());
        physics.addProperty("segments", preset.segments());
        meta.add("physics", physics);
        return meta;
    }

    /** Writes the zip beside the target and moves it in place, so readers never see half a bundle. */
    private static void writeBundle(Path file, JsonObject meta, String entry, byte[] art) throws IOException {
        Path tmp = Files.createTempFile(file.getParent(), "cape", ".tmp");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(tmp))) {
            zip.putNextEntry(new ZipEntry("meta.json"));
            zip.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(art);
            zip.closeEntry();
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    private static CapeDefinition read(Path file) {
        try {
            byte[] bytes = entry(file, "meta.json");
            if (bytes == null) return null;
            JsonObject o = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!o.has("id")) return null;
            String id = o.get("id").getAsString();
            String name = o.has("name") ? o.get("name").getAsString() : id;
            CapePhysicsPreset preset = CapePhysicsPreset.defaults();
            if (o.has("physics") && o.get("physics").isJsonObject()) {
                JsonObject p = o.getAsJsonObject("physics");
                preset = new CapePhysicsPreset(num(p, "stiffness", preset.stiffness()),
                        num(p, "gravityMultiplier", preset.gravityMultiplier()), num(p, "damping", preset.damping()),
                        num(p, "windResponsiveness", preset.windResponsiveness()), (int) num(p, "segments", preset.segments()));
            }
            boolean animated = o.has("animated") ? o.get("animated").getAsBoolean() : entry(file, "frames.gif") != null;
            return new CapeDefinition(id, name, file, preset, o.has("elytra") && o.get("elytra").getAsBoolean(),
                    animated, o.has("sourceItemId") ? o.get("sourceItemId").getAsString() : null);
        } catch (Exception e) {
            // A broken or foreign file in the folder is not a cloak.
            return null;
        }
    }

    private static float num(JsonObject o, String key, float fallback) {
        return o.has(key) ? o.get(key).getAsFloat() : fallback;
    }

    static byte[] entry(Path zip, String name) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toByteArray();
                }
            }
            return null;
        }
    }

    private static java.util.List<Path> list(Path dir) {
        if (!Files.isDirectory(dir)) return java.util.List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(".velocape")).sorted().toList();
        } catch (IOException e) {
            return java.util.List.of();
        }
    }

    /** Folds the folder's file names, sizes and times, so any change rescans. */
    private static long stamp(Path dir) {
        long stamp = 17;
        for (Path p : list(dir)) {
            java.io.File f = p.toFile();
            stamp = stamp * 31 + p.getFileName().hashCode();
            stamp = stamp * 31 + f.lastModified();
            stamp = stamp * 31 + f.length();
        }
        return stamp;
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
