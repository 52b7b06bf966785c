package net.bravovan.velo.client.modules.performance;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Replaces the resource reload screen with a progress bar drawn over the game, so play continues while resources
 * reload.
 */
@Environment(EnvType.CLIENT)
public final class SeamlessReloadModule extends AbstractModule implements Configurable {
    /**
     * Order matters only for display: "Hidden" is the one value that suppresses drawing, and any
     * value other than "Top" draws at the bottom.
     */
    private static final List<String> POSITIONS = List.of("Top", "Bottom", "Hidden");
    private static SeamlessReloadModule instance;
    private String position = "Top";

    public SeamlessReloadModule() {
        super("seamless-reload", "Seamless Resource Reload",
            "Reloading resource packs no longer shows the red Mojang screen - you keep playing while it loads.",
            ModuleCategory.PERFORMANCE, SafetyTag.ALWAYS_SAFE, true);
        // The last constructed instance wins; the static checks read this field, so before
        // construction active() is false and drawProgress draws nothing.
        instance = this;
    }

    /**
     * True when the module is enabled, has not failed, and RRLS is not loaded.
     */
    public static boolean active() {
        SeamlessReloadModule m = instance;
        return m != null && m.isEnabled() && !failed && !RRLS;
    }

    /**
     * RRLS handles the same reload screen, so this module steps aside when it is loaded.
     */
    private static final boolean RRLS = FabricLoader.getInstance().isModLoaded("rrls");

    /**
     * Set on the first failure; from then on Minecraft's own reload screen is used.
     */
    private static boolean failed;

    /**
     * Only the first failure is logged; later calls are ignored, and nothing ever clears the flag,
     * so the fallback lasts for the rest of the session.
     */
    public static void fail(Throwable t) {
        if (!failed) {
            failed = true;
            BravoVan.LOGGER.error("Seamless Reload failed - using Minecraft's reload screen from here", t);
        }
    }

    /**
     * Draws the translucent progress bar over the game, at the top or bottom, or not at all when hidden.
     */
    public static void drawProgress(class_332 context, float progress) {
        SeamlessReloadModule m = instance;
        // A null instance or a "Hidden" position skips drawing entirely, while still letting the
        // reload proceed without the vanilla screen.
        if (m == null || m.position.equals("Hidden")) return;
        class_327 renderer = class_310.method_1551().field_1772;
        String label = "Reloading resources " + Math.round(progress * 100f) + "%";
        // The box is at least 120 wide, and otherwise the label width plus 8 of padding on each
        // side.
        int w = Math.max(120, renderer.method_1727(label) + 16);
        int x = (context.method_51421() - w) / 2;
        // The bottom position sits 30 above the bottom edge, leaving 8 below the 22-high box.
        int y = m.position.equals("Top") ? 6 : context.method_51443() - 30;
        VeloDraw.fillRounded(context, x, y, w, 22, 6, 0xC0101016);
        context.method_25303(renderer, label, x + (w - renderer.method_1727(label)) / 2, y + 4, 0xFFE8E8F0);
        VeloDraw.fillRounded(context, x + 8, y + 15, w - 16, 2, 1, 0x40FFFFFF);
        // Progress is clamped to 0..1 before scaling; for example a track 104 wide at 0.5 gives
        // 52, and at 1.3 gives the full 104.
        int filled = Math.round((w - 16) * Math.max(0f, Math.min(1f, progress)));
        if (filled > 0) VeloDraw.fillRounded(context, x + 8, y + 15, filled, 2, 1, 0xFFFFFFFF);
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(new ConfigField.ChoiceField("Progress Bar", POSITIONS, () -> position, v -> position = v));
    }
}
