// Stand-in for the host game's net.minecraft.resources.Identifier: only what the client code names; no game logic.
package net.minecraft.resources;

public class Identifier {
    private final String namespace, path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * Takes any strings, unlike the game, which rejects invalid namespace or path characters.
     */
    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
