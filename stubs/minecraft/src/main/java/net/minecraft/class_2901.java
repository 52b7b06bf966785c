// Stand-in for the host game's net.minecraft.class_2901 (LoginSuccessS2CPacket): the stored profile.
package net.minecraft;

public record class_2901(com.mojang.authlib.GameProfile profile) implements class_2596<class_2602> {
}
