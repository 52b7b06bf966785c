// Stand-in for the host game's net.minecraft.class_7157 (CommandRegistryAccess): handed to command registration.
package net.minecraft;

public class class_7157 {
}
