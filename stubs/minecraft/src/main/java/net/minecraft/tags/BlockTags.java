// Stand-in for the host game's net.minecraft.tags.BlockTags: only what the client code names; no game logic.
package net.minecraft.tags;

public class BlockTags {
    public static final TagKey<Object> LEAVES = new TagKey<>("minecraft:leaves");
}
