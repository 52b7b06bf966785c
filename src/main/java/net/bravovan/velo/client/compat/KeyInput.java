package net.bravovan.velo.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A keyboard key press: the key, scancode and modifier mask.
 */
@Environment(EnvType.CLIENT)
public record KeyInput(int key, int scancode, int modifiers) {}
