// Stand-in for the host game's net.minecraft.world.entity.ExperienceOrb: only what the client code names; no game logic.
package net.minecraft.world.entity;

public class ExperienceOrb {
}
