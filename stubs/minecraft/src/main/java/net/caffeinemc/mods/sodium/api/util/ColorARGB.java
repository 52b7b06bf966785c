// Stand-in for the host game's net.caffeinemc.mods.sodium.api.util.ColorARGB: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.api.util;

public class ColorARGB {
}
