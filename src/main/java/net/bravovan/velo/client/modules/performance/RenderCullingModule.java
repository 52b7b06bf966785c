package net.bravovan.velo.client.modules.performance;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Stops drawing decorative things beyond a distance: armour stands, item frames and paintings,
 * dropped items, experience orbs, signs and other block entities. The mixins pass squared
 * distances, so the limits are compared squared.
 */
@Environment(EnvType.CLIENT)
public final class RenderCullingModule extends AbstractModule implements Configurable {

    /** The decorative entity kinds with a distance of their own. */
    @Environment(EnvType.CLIENT)
    public enum EntityKind { ARMOR_STAND, FRAME, ITEM, XP }

    private static volatile RenderCullingModule instance;

    private double armorStands = 48;
    private double frames = 48;
    private double items = 32;
    private double xp = 24;
    private double signs = 24;
    private double blockEntities = 64;

    public RenderCullingModule() {
        super("render-culling", "Render Culling",
                "Skips drawing far armour stands, item frames, dropped items, XP orbs, signs and other block entities. More FPS in busy bases and lobbies.",
                ModuleCategory.PERFORMANCE, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
    }

    /** The module while it is on; null means culling is off. */
    public static RenderCullingModule active() {
        RenderCullingModule m = instance;
        // Null while off, so callers need a single check.
        return m != null && m.isEnabled() ? m : null;
    }

    /** True when an entity of this kind at this squared distance should not be drawn. */
    public static boolean cullEntity(EntityKind kind, double distanceSq) {
        RenderCullingModule m = active();
        // While off, nothing is ever culled.
        if (m == null) return false;
        // No default branch: a new EntityKind will not compile until it is given a limit here.
        double limit = switch (kind) {
            case ARMOR_STAND -> m.armorStands;
            case FRAME -> m.frames;
            case ITEM -> m.items;
            case XP -> m.xp;
        };
        // The limit is squared instead of rooting the distance; at 32 blocks, distanceSq up to
        // 1024 is still drawn and 1025 is culled.
        return distanceSq > limit * limit;
    }

    /** True when a block entity (a sign when {@code sign}) at this squared distance should not be drawn. */
    public static boolean cullBlockEntity(boolean sign, double distanceSq) {
        RenderCullingModule m = active();
        if (m == null) return false;
        double limit = sign ? m.signs : m.blockEntities;
        // Same squared test; signs at 24 blocks are culled beyond a squared distance of 576.
        return distanceSq > limit * limit;
    }

    @Override
    public List<ConfigField> configFields() {
        java.util.function.DoubleFunction<String> blocks = v -> Math.round(v) + " blocks";
        // Sliders store whole blocks: 47.6 becomes 48.
        return List.of(
                new ConfigField.SliderField("Armor Stands", 8, 128, () -> armorStands, v -> armorStands = Math.round(v), blocks),
                new ConfigField.SliderField("Item Frames & Paintings", 8, 128, () -> frames, v -> frames = Math.round(v), blocks),
                new ConfigField.SliderField("Dropped Items", 8, 128, () -> items, v -> items = Math.round(v), blocks),
                new ConfigField.SliderField("XP Orbs", 8, 128, () -> xp, v -> xp = Math.round(v), blocks),
                new ConfigField.SliderField("Signs", 8, 128, () -> signs, v -> signs = Math.round(v), blocks),
                new ConfigField.SliderField("Other Block Entities", 16, 256, () -> blockEntities, v -> blockEntities = Math.round(v), blocks));
    }
}
