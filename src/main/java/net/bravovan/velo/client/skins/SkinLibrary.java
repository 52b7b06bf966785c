package net.bravovan.velo.client.skins;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.bravovan.velo.config.ConfigManager;
import net.bravovan.velo.config.VeloPaths;

/**
 * Your saved skins: PNG files in {@code <root>/skins/} listed in {@code skins.json} (name and arm
 * model), and the one you wear, per account.
 */
@Environment(EnvType.CLIENT)
public final class SkinLibrary {
    /** One saved skin. */
    @Environment(EnvType.CLIENT)
    public record Skin(String id, String name, String file, boolean slim) {
        /**
         * Resolved against dir() on every call rather than stored with the skin.
         */
        public Path path() {
            return dir().resolve(file);
        }
    }

    /**
     * The JSON shape of skins.json.
     */
    private record Index(List<Skin> skins) {}

    /**
     * The stored "cosmetics-skin" config. A null skinId means no library skin is worn.
     */
    private record Equipped(String skinId) {}

    /**
     * Texture ids keyed by skin id, so each skin's image is loaded and registered only once. The
     * map is concurrent because texture() is not synchronized.
     */
    private static final Map<String, class_2960> TEXTURES = new ConcurrentHashMap<>();

    private SkinLibrary() {}

    /**
     * Reads skins.json on every call. A missing or unreadable index gives an empty list, and the
     * copy keeps callers from changing the index's list.
     */
    public static synchronized List<Skin> all() {
        Index index = IndexFile.read();
        return index.skins() == null ? List.of() : List.copyOf(index.skins());
    }

    /** Saves a PNG skin file into the library. */
    public static synchronized Skin add(String name, Path png, boolean slim) throws IOException {
        // The bytes only feed the id's hash. The file is opened again below to check its size.
        byte[] bytes = Files.readAllBytes(png);
        try (InputStream in = Files.newInputStream(png)) {
            // The size is checked before anything is copied, so a rejected file leaves the library
            // untouched.
            class_1011 image = class_1011.method_4309(in);
            // A skin is 64 wide and 64 (or legacy 32) tall.
            if (image.method_4307() != 64 || (image.method_4323() != 64 && image.method_4323() != 32)) {
                throw new IOException("A skin must be 64x64 or 64x32 pixels");
            }
        }
        // The id is the content hash and the current time in hex. For example, hash 0x1f at time
        // 255 gives skin_1f_ff.
        String id = "skin_" + Integer.toHexString(java.util.Arrays.hashCode(bytes)) + "_" + Long.toHexString(System.currentTimeMillis());
        Files.createDirectories(dir());
        Files.copy(png, dir().resolve(id + ".png"), StandardCopyOption.REPLACE_EXISTING);
        // The PNG is copied before the index lists it. If the index write fails, the file stays on
        // disk but is not listed.
        List<Skin> skins = new ArrayList<>(all());
        Skin skin = new Skin(id, name, id + ".png", slim);
        skins.add(skin);
        IndexFile.write(new Index(skins));
        return skin;
    }

    /**
     * An unknown id does nothing.
     */
    public static synchronized void delete(String id) throws IOException {
        List<Skin> skins = new ArrayList<>(all());
        Skin skin = skins.stream().filter(s -> s.id().equals(id)).findFirst().orElse(null);
        if (skin == null) return;
        skins.remove(skin);
        // The index is written first, then the file is deleted. A failed delete therefore leaves
        // an unlisted file, not a listed skin with no file.
        IndexFile.write(new Index(skins));
        Files.deleteIfExists(skin.path());
        // The worn skin is cleared only when it was this one.
        if (id.equals(equippedId())) ConfigManager.save("cosmetics-skin", new Equipped(null));
    }

    /** The id of the skin you wear, or null when it isn't one of the library's. */
    public static String equippedId() {
        // With no config saved, no skin is worn.
        Equipped e = ConfigManager.load("cosmetics-skin", Equipped.class, new Equipped(null));
        return e == null ? null : e.skinId();
    }

    /** The name of the skin you wear, or null. */
    public static String equippedName() {
        String id = equippedId();
        return id == null ? null : all().stream().filter(s -> s.id().equals(id)).map(Skin::name).findFirst().orElse(null);
    }

    /** Records the skin you now wear (after it was uploaded). */
    public static void setEquipped(String id) {
        ConfigManager.save("cosmetics-skin", new Equipped(id));
    }

    /** The skin's texture, registered on first use as {@code velo-client:skins/<id>}. */
    public static class_2960 texture(Skin skin) throws IOException {
        class_2960 known = TEXTURES.get(skin.id());
        if (known != null) return known;
        class_1011 image;
        try (InputStream in = Files.newInputStream(skin.path())) {
            image = class_1011.method_4309(in);
        }
        // The id is fixed per skin, for example velo-client:skins/skin_1f_ff.
        class_2960 id = class_2960.method_60655("velo-client", "skins/" + skin.id());
        class_310.method_1551().method_1531().method_4616(id, new class_1043(() -> "skin " + skin.name(), image));
        TEXTURES.put(skin.id(), id);
        return id;
    }

    static Path dir() {
        return VeloPaths.root().resolve("skins");
    }

    /** The index lives beside the skin files (not per account), so it is read and written here. */
    private static final class IndexFile {
        private static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder().setPrettyPrinting().create();

        static Index read() {
            Path file = dir().resolve("skins.json");
            try {
                // A missing file, bad JSON or a null parse all read as an empty library.
                if (!Files.isRegularFile(file)) return new Index(List.of());
                Index index = GSON.fromJson(Files.readString(file), Index.class);
                return index == null ? new Index(List.of()) : index;
            } catch (IOException | RuntimeException e) {
                return new Index(List.of());
            }
        }

        static void write(Index index) throws IOException {
            Files.createDirectories(dir());
            // The JSON goes to a temp file in the same folder and is then moved over skins.json.
            // The old index is replaced only once the new text is fully written.
            Path tmp = Files.createTempFile(dir(), "skins", ".tmp");
            Files.writeString(tmp, GSON.toJson(index));
            Files.move(tmp, dir().resolve("skins.json"), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
