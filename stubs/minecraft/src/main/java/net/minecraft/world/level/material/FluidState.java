// Stand-in for the host game's net.minecraft.world.level.material.FluidState: only what the client code names; no game logic.
package net.minecraft.world.level.material;

public class FluidState {
    /** The tags this state is in: stored, set by the launcher or a test. */
    public final java.util.Set<net.minecraft.tags.TagKey<?>> tags = new java.util.HashSet<>();

    /** is(tag) */
    public boolean is(net.minecraft.tags.TagKey<?> tag) { return tags.contains(tag); }
}
