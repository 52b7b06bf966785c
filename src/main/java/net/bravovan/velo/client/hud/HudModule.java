package net.bravovan.velo.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.bravovan.velo.module.Module;

/**
 * A renderable HUD element with a position and a size.
 */
@Environment(EnvType.CLIENT)
public interface HudModule extends Module {

    /**
     * Where the element sits on screen; render receives the resolved x and y.
     */
    HudPosition position();

    /** Renders the element at (x, y). */
    void render(class_332 context, int x, int y, float tickDelta);

    /**
     * Size, read together with position() when laying out the element.
     */
    int width();

    int height();
}
