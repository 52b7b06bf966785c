package net.bravovan.velo.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Registration of custom HUD elements through Fabric's HUD render callback.
 * Anchors and ids are accepted but ignored; every element is simply
 * registered on the callback in call order.
 */
@Environment(EnvType.CLIENT)
public final class HudElementRegistry {
    private HudElementRegistry() {}

    /** A renderer for one HUD element. */
    @Environment(EnvType.CLIENT)
    @FunctionalInterface
    public interface HudElement {
        void render(class_332 context, class_9779 tickCounter);
    }

    /**
     * The anchor and id are ignored; draw order is registration order, so "after" and "before"
     * behave the same.
     */
    public static void attachElementAfter(Object anchor, class_2960 id, HudElement element) {
        HudRenderCallback.EVENT.register(element::render);
    }

    public static void attachElementBefore(Object anchor, class_2960 id, HudElement element) {
        HudRenderCallback.EVENT.register(element::render);
    }

    public static void addLast(class_2960 id, HudElement element) {
        HudRenderCallback.EVENT.register(element::render);
    }

    /**
     * Not placed first: like addLast it is appended after earlier registrations.
     */
    public static void addFirst(class_2960 id, HudElement element) {
        HudRenderCallback.EVENT.register(element::render);
    }
}
