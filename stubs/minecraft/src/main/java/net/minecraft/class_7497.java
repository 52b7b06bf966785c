// Stand-in for the host game's net.minecraft.class_7497 (ApiServices): the stored services.
package net.minecraft;

public record class_7497(com.mojang.authlib.minecraft.MinecraftSessionService comp_837) {
}
