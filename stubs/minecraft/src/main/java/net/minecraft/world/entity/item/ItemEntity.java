// Stand-in for the host game's net.minecraft.world.entity.item.ItemEntity: only what the client code names; no game logic.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
