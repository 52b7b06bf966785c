// Stand-in for the host game's net.minecraft.class_5481: only what the client code names; no game logic.
package net.minecraft;

public interface class_5481 {
}
