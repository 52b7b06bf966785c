// Stand-in for the host game's net.minecraft.class_2960 (Identifier): a namespace and a path.
package net.minecraft;

public final class class_2960 implements Comparable<class_2960> {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]*")) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** of(namespace, path) */
    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }

    /** ofVanilla(path) */
    public static class_2960 method_60656(String path) { return new class_2960("minecraft", path); }

    /** of("namespace:path"); the namespace defaults to minecraft */
    public static class_2960 method_60654(String id) {
        int i = id.indexOf(':');
        return i < 0 ? method_60656(id) : new class_2960(i == 0 ? "minecraft" : id.substring(0, i), id.substring(i + 1));
    }

    /** tryParse(String): null when the text is no identifier */
    public static class_2960 method_12829(String id) {
        try { return method_60654(id); } catch (IllegalArgumentException e) { return null; }
    }

    /** getNamespace() */
    public String method_12836() { return namespace; }

    /** getPath() */
    public String method_12832() { return path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 i && i.namespace.equals(namespace) && i.path.equals(path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + path; }

    /**
     * Orders by the full "namespace:path" text, so the namespace counts first; the game's
     * Identifier compares paths first and uses namespaces only to break ties, so sorted orders can
     * differ.
     */
    @Override
    public int compareTo(class_2960 o) { return toString().compareTo(o.toString()); }
}
