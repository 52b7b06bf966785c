package net.bravovan.legacy.feature;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * One toggleable module for the 1.8.9 client. A module owns its on/off
 * flag and its settings, so everything that reads or changes them goes
 * through the same fields.
 *
 * <p>HUD modules draw themselves at ({@link #hx},{@link #hy}), a point
 * stored as a 0..1 fraction of the screen.</p>
 */
public abstract class LegacyModule {
    /**
     * Used as the key of this module's object in the saved file, so changing it orphans existing
     * saved state.
     */
    public final String id;
    public final String name;
    public final String category;
    public final String description;
    public final boolean hud;
    public final List<Setting> settings = new ArrayList<>();
    /**
     * Package-private so Modules.load can restore it without calling onToggle(false) or scheduling
     * a save.
     */
    boolean enabled;
    /** HUD position as a fraction of the screen. Ignored for non-HUD mods. */
    public float hx, hy;

    protected LegacyModule(String id, String name, String category,
                           String description, boolean hud, boolean defaultEnabled,
                           float hx, float hy) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.description = description;
        this.hud = hud;
        this.enabled = defaultEnabled;
        this.hx = hx;
        this.hy = hy;
    }

    public boolean enabled() { return enabled; }

    /** Flip on/off and persist. Runs the on-toggle hook. */
    public void setEnabled(boolean on) {
        // Setting the current state again does nothing: no hook runs and no save is scheduled.
        if (on == this.enabled) return;
        this.enabled = on;
        onToggle(on);
        // Each real flip pushes the debounced save one second into the future.
        Modules.saveSoon();
    }

    /** Register a setting (returned for fluent field assignment at construction). */
    protected <T extends Setting> T add(T setting) { settings.add(setting); return setting; }

    /** Hook for a module that must run code the instant it is switched on or off. */
    protected void onToggle(boolean on) {}

    /** Once per game tick, while enabled — for logic (held keys, state). */
    public void tick(Minecraft mc) {}

    /** Once per rendered frame, while enabled — for mods whose feature is a
     *  live effect. Default no-op. */
    public void frame(Minecraft mc) {}

    /**
     * Draw this module's on-screen element. Called after the GL colour has been
     * reset. The top-left corner is at ({@code x},{@code y}); draw downward/rightward
     * from there so the editor's hit box (measured from that same corner) matches
     * what is seen.
     *
     * @param preview true when being drawn in the editor rather than during play
     *                (may show a static sample instead of live data).
     * @return the element's {@code {width, height}} in pixels, for hit-testing —
     *         not necessarily pixel-exact, just enough to grab it.
     */
    public int[] render(Minecraft mc, int x, int y, boolean preview) { return new int[] {0, 0}; }
}
