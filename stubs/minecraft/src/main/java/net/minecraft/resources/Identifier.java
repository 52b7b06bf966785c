// Stand-in for the host game's net.minecraft.resources.Identifier: only what the client code names; no game logic.
package net.minecraft.resources;

public class Identifier {
}
