package net.bravovan.velo.client.modules.performance;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * The turbo switch for the render and network hooks. The static flags are what those hooks read on
 * their hot paths: each is on only while the module is on and its own option is on.
 */
@Environment(EnvType.CLIENT)
public final class PerformanceBoostModule extends AbstractModule implements Configurable {
    /** Volatile so render-thread readers see a toggle without a lock. */
    public static volatile boolean turbo;
    public static volatile boolean packetPacing;
    public static volatile boolean turboParticleCull;
    public static volatile boolean lightCosmetics;
    public static volatile boolean hudFrameCache;
    public static volatile boolean hudCanvas;
    public static volatile boolean decoupledPresent;
    /** Leaf faces hidden behind this many leaf blocks; 0 turns leaf culling off. */
    public static volatile int leafCullDepth;

    private boolean pacing = true;
    private boolean particleCull = true;
    private boolean cosmetics = false;
    private boolean frameCache = true;
    private boolean canvas = true;
    private boolean present = false;
    private int leafDepth = 2;

    public PerformanceBoostModule() {
        super("performance-boost", "Performance Boost",
                "Turbo mode for rendering: skips hidden particles and leaves, caches the HUD and spreads network work over frames. Looks the same, more FPS.",
                ModuleCategory.PERFORMANCE, SafetyTag.ALWAYS_SAFE, false);
    }

    @Override
    public void onEnable() {
        apply();
        // Rebuilt after the flags change, so the chunks pick up the new culling and leaf depth.
        reloadRendering();
    }

    @Override
    public void onDisable() {
        apply();
        // Rebuilt after the flags fall, so culled leaves and other block changes come back.
        reloadRendering();
    }

    /** Pushes the options into the static flags; all of them fall with the module. */
    private void apply() {
        boolean on = isEnabled();
        packetPacing = on && pacing;
        turboParticleCull = on && particleCull;
        lightCosmetics = on && cosmetics;
        hudFrameCache = on && frameCache;
        hudCanvas = on && canvas;
        decoupledPresent = on && present;
        // Off forces depth 0, so leaf culling stops with the module.
        leafCullDepth = on ? leafDepth : 0;
        // Written last; a reader that sees turbo set also sees the option flags written before it.
        turbo = on;
    }

    /** Rebuilds the loaded chunks so block-level changes (culling, hidden blocks, tints) show. */
    public static void reloadRendering() {
        class_310 client = class_310.method_1551();
        // Needs both the renderer and a world; outside a world there are no chunks to rebuild.
        if (client == null || client.field_1769 == null || client.field_1687 == null) return;
        client.field_1769.method_3279();
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ToggleField("Pace Packet Handling", () -> pacing, v -> { pacing = v; apply(); }),
                new ConfigField.ToggleField("Skip Hidden Particles", () -> particleCull, v -> { particleCull = v; apply(); }),
                new ConfigField.ToggleField("Lighter Cosmetics", () -> cosmetics, v -> { cosmetics = v; apply(); }),
                new ConfigField.ToggleField("Cache HUD Frames", () -> frameCache, v -> { frameCache = v; apply(); }),
                new ConfigField.ToggleField("HUD Canvas", () -> canvas, v -> { canvas = v; apply(); }),
                new ConfigField.ToggleField("Decoupled Present", () -> present, v -> { present = v; apply(); }),
                new ConfigField.SliderField("Leaf Culling Depth", 0, 4, () -> leafDepth, v -> {
                    int depth = (int) Math.round(v);
                    // An unchanged rounded depth skips a full chunk rebuild; 1.8 and 2.2 both
                    // round to 2.
                    if (depth == leafDepth) return;
                    leafDepth = depth;
                    apply();
                    // Only depth changes rebuild chunks, and only while on, because off already
                    // forces depth 0.
                    if (isEnabled()) reloadRendering();
                }, v -> (int) Math.round(v) == 0 ? "Off" : String.valueOf((int) Math.round(v))));
    }
}
