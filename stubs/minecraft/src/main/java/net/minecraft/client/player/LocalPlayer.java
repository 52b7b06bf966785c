// Stand-in for the host game's net.minecraft.client.player.LocalPlayer (Mojang names): the local player.
package net.minecraft.client.player;

/**
 * Extends LivingEntity directly, skipping the game's player classes in between.
 */
public class LocalPlayer extends net.minecraft.world.entity.LivingEntity {
}
