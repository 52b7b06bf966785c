/*
 * Declares an empty client-only class with no members besides its private constructor.
 */
package net.bravovan.velo.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class HudCanvasCompat {
    /**
     * Private, so no instance of this class can be created.
     */
    private HudCanvasCompat() {}
}
