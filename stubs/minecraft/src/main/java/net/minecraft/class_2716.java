// Stand-in for the host game's net.minecraft.class_2716 (EntitiesDestroyS2CPacket): the stored ids.
package net.minecraft;

public record class_2716(it.unimi.dsi.fastutil.ints.IntList ids) implements class_2596<class_2602> {
    /** getEntityIds() */
    public it.unimi.dsi.fastutil.ints.IntList method_36548() { return ids; }
}
