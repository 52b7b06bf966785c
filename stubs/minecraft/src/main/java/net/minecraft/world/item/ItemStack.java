// Stand-in for the host game's net.minecraft.world.item.ItemStack: only what the client code names; no game logic.
package net.minecraft.world.item;

public class ItemStack {
}
