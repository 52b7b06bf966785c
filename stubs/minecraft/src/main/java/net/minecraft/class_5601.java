// Stand-in for the host game's net.minecraft.class_5601: only what the client code names; no game logic.
package net.minecraft;

/** EntityModelLayer: which model a renderer asks for. */
public record class_5601(String name) {
}
