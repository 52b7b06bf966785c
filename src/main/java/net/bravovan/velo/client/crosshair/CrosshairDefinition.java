package net.bravovan.velo.client.crosshair;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One crosshair: its id/name, the size of the square canvas, and how it
 * shows a hit (a separate hit image, a color swap, or nothing).
 */
@Environment(EnvType.CLIENT)
public record CrosshairDefinition(
        String id,
        String name,
        /** canvas width AND height in game pixels. */
        int canvasSize,
        HitMode hitMode,
        /** used when {@link #hitMode} is COLOR_SWAP: which opaque source
         *  colors to recolor on a hit, and what to recolor them to. */
        Map<Integer, Integer> colorSwap
) {
    /**
     * Only COLOR_SWAP makes use of the colorSwap map; under the other two modes the map is
     * ignored.
     */
    @Environment(EnvType.CLIENT)
    public enum HitMode {
        /** No distinct hit frame of its own. */
        NONE,
        /** A separate {@code _hit} image is shown for the hit. */
        SEPARATE_IMAGE,
        /** No hit image; the listed pixels are recolored using the
         *  {@code colorSwap} map. */
        COLOR_SWAP
    }
}
