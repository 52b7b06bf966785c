// Stand-in for Fabric API's VanillaHudElements: the ids of the game's own HUD parts (anchors to attach to).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.class_2960;

public final class VanillaHudElements {
    public static final class_2960 CROSSHAIR = class_2960.method_60656("crosshair");
    public static final class_2960 HOTBAR = class_2960.method_60656("hotbar");

    private VanillaHudElements() {}
}
