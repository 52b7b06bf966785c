// Stand-in for the host game's net.minecraft.class_2902 (Heightmap): only what the client code names.
package net.minecraft;

public class class_2902 {
    public enum class_2903 {
        /** WORLD_SURFACE */
        field_13197
    }
}
