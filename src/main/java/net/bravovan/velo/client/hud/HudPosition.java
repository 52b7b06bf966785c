package net.bravovan.velo.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Where a HUD element sits: x and y as fractions of the room the screen leaves around it (0 = left
 * or top edge, 0.5 = centred, 1 = right or bottom edge), its scale, and whether the player has
 * placed it in the HUD editor.
 */
@Environment(EnvType.CLIENT)
public final class HudPosition {

    /** The corner the element is anchored by. */
    @Environment(EnvType.CLIENT)
    public enum Corner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    private float xFraction;
    private float yFraction;
    /**
     * Scale starts at 1 and is never clamped. The fractions are clamped only by set, not by the
     * constructors.
     */
    private float scale = 1.0F;
    private boolean placed;
    private final Corner corner;

    public HudPosition(float xFraction, float yFraction) {
        this(xFraction, yFraction, Corner.TOP_LEFT);
    }

    /**
     * The corner is fixed for the life of the position.
     */
    public HudPosition(float xFraction, float yFraction, Corner corner) {
        this.xFraction = xFraction;
        this.yFraction = yFraction;
        this.corner = corner;
    }

    public float xFraction() { return xFraction; }

    public float yFraction() { return yFraction; }

    public float scale() { return scale; }

    public boolean placed() { return placed; }

    public Corner corner() { return corner; }

    /** Moves the element; fractions are kept inside 0..1. */
    public void set(float xFraction, float yFraction) {
        // Out-of-range input is pinned to the edge: 1.3 becomes 1 and -0.2 becomes 0.
        this.xFraction = Math.max(0.0F, Math.min(1.0F, xFraction));
        this.yFraction = Math.max(0.0F, Math.min(1.0F, yFraction));
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setPlaced(boolean placed) {
        this.placed = placed;
    }
}
