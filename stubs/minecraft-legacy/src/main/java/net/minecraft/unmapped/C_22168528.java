// Stand-in for the 1.8.9 game's resource identifier (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public record C_22168528(String namespace, String path) {
    @Override public String toString() { return namespace + ":" + path; }
}
