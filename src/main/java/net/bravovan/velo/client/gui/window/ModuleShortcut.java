package net.bravovan.velo.client.gui.window;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_437;

/**
 * Modules with a shortcut button; openShortcut gets the current screen so the opened one can
 * return to it.
 */
@Environment(EnvType.CLIENT)
public interface ModuleShortcut {

    // Label for the shortcut button
    String shortcutLabel();

    // Opens the shortcut; receives the screen it was opened from
    void openShortcut(class_437 parent);
}
