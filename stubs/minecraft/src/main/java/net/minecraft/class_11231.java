// Stand-in for the host game's net.minecraft.class_11231 (TextureSetup): which textures an element samples.
package net.minecraft;

public class class_11231 {
    /** empty(): no texture. */
    public static class_11231 method_70899() { return new class_11231(); }
}
