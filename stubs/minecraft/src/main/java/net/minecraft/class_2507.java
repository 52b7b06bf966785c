// Stand-in for the host game's net.minecraft.class_2507: only what the client code names; no game logic.
package net.minecraft;

public class class_2507 {
    /**
     * readCompressed(in, tracker): reads what writeCompressed wrote. The stand-in's own store is a gzip'd Java
     * serialisation of the tag tree, not the game's binary NBT, so only files the stand-in wrote read back.
     */
    public static class_2487 method_10629(java.io.InputStream in, class_2505 tracker) throws java.io.IOException {
        try (java.io.ObjectInputStream objects = new java.io.ObjectInputStream(new java.util.zip.GZIPInputStream(in))) {
            return (class_2487) objects.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new java.io.IOException("Not a stand-in NBT file", e);
        }
    }

    /** writeCompressed(tag, path) */
    public static void method_30614(class_2487 tag, java.nio.file.Path file) throws java.io.IOException {
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.util.zip.GZIPOutputStream(java.nio.file.Files.newOutputStream(file)))) {
            out.writeObject(tag);
        }
    }

    /** readCompressed(path, tracker) */
    public static class_2487 method_30613(java.nio.file.Path file, class_2505 tracker) throws java.io.IOException {
        try (java.io.InputStream in = java.nio.file.Files.newInputStream(file)) {
            return method_10629(in, tracker);
        }
    }
}
