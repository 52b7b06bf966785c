// Stand-in for the host game's net.minecraft.tags.FluidTags: only what the client code names; no game logic.
package net.minecraft.tags;

public class FluidTags {
    public static final TagKey<Object> WATER = new TagKey<>("minecraft:water");
    public static final TagKey<Object> LAVA = new TagKey<>("minecraft:lava");
}
