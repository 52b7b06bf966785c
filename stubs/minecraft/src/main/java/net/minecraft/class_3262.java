// Stand-in for the host game's net.minecraft.class_3262 (ResourcePack): a pack and where it came from.
package net.minecraft;

public class class_3262 implements AutoCloseable {
    private final class_9224 info;
    /** The files at the pack's root (pack.png, pack.mcmeta): stored, set by whoever makes the pack. */
    public final java.util.Map<String, byte[]> rootFiles = new java.util.HashMap<>();

    public class_3262(class_9224 info) { this.info = info; }

    /** openRoot(path...): the root file, or null when the pack has none. */
    public class_7367<java.io.InputStream> method_14410(String... path) {
        byte[] bytes = rootFiles.get(String.join("/", path));
        return bytes == null ? null : () -> new java.io.ByteArrayInputStream(bytes);
    }

    @Override
    public void close() {}

    /** getInfo() */
    public class_9224 method_56926() { return info; }
}
