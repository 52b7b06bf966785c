// Stand-in for the 1.8.9 game's framebuffer (a type the legacy code uses but never names).
package net.minecraft.client.unnamed;

public class Framebuffer {
}
