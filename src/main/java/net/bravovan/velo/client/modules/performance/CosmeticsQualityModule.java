package net.bravovan.velo.client.modules.performance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.client.cosmetics.AnimatedCapeAsset;
import net.bravovan.velo.client.cosmetics.render.GpuCosmetics;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Cosmetics quality in one setting: High, Medium or Low detail for wings, cloaks, auras
 * and bodywear.
 *
 * <p>Behaviour lives in the mixins through the point queries below.
 */
@Environment(EnvType.CLIENT)
public final class CosmeticsQualityModule extends AbstractModule implements Configurable {
    public static final List<String> MODES = List.of("High", "Medium", "Low");

    private static volatile String mode = "Medium";
    private static volatile int budget = 8;
    private static volatile double fullDistance = 24, wearDistance = 32;
    private static volatile boolean enabled = true;

    public CosmeticsQualityModule() {
        super("cosmetics-quality", "Cosmetics Quality",
            "High, Medium or Low detail for wings, auras, bodywear and cloaks - "
                + "Medium keeps crowded lobbies smooth.",
            ModuleCategory.PERFORMANCE, SafetyTag.ALWAYS_SAFE, true);
    }

    @Override
    public void onEnable() { enabled = true; }

    @Override
    public void onDisable() { enabled = false; }

    /** 0 High, 1 Medium, 2 Low - for the modules outside this one that follow the dial. */
    public static int level() {
        String m = effectiveMode();
        // "Full" (the module switched off) maps to level 0 along with High, so dependent modules
        // run at full quality.
        return "Low".equals(m) ? 2 : ("High".equals(m) || "Full".equals(m)) ? 0 : 1;
    }

    /** The lowest tier. */
    public static boolean low() { return level() == 2; }

    private static void setMode(String value) {
        // Null or unknown values fall back to Medium, and "Full" is stored as High, so mode only
        // ever holds High, Medium or Low.
        mode = switch (value == null ? "" : value) {
            case "High", "Full" -> "High";
            case "Low" -> "Low";
            default -> "Medium";
        };
        // Cached cape assets depend on the tier, so they must be told after every change.
        AnimatedCapeAsset.qualityChanged();
    }

    /**
     * A mode forced through the velo.cosmeticsQuality system property - wins over every
     * other setting. Read once at class init.
     */
    private static final String FORCED = System.getProperty("velo.cosmeticsQuality");

    /**
     * The mode actually in force: the player's pick while this module is on, full detail
     * while it's off.
     */
    private static String effectiveMode() {
        // The property value is returned unnormalised; a value outside High, Medium, Low or Full
        // matches no case below and is treated as Medium by level().
        if (FORCED != null) return FORCED;
        // The performance boost forces Medium.
        if (PerformanceBoostModule.lightCosmetics) return "Medium";
        return enabled ? mode : "Full";
    }

    /**
     * Skip the expensive per-part rendering for this entity? The model still renders -
     * it's the player - only the cosmetics around it are spared.
     */
    public static boolean lite(int entityId, boolean self, double distSq) {
        String m = effectiveMode();
        if ("Full".equals(m)) return false;
        // Medium and Low always render everyone's cosmetics lite; only High ranks players.
        if (!"High".equals(m)) return true;
        if (self) return false;
        note(entityId, distSq);
        // At High, others get full detail only within fullDistance and while ranked among the
        // nearest budget players. An unranked id stays lite until the next ranking pass.
        return distSq > fullDistance * fullDistance || !fullDetail.contains(entityId);
    }

    /** Suppress others' bodywear shells (hat, jacket, sleeves, pants) by distance? */
    public static boolean hideWear(boolean self, double distSq) {
        if (self) return false;
        String m = effectiveMode();
        if ("Full".equals(m)) return false;
        // Medium caps the wear distance at 12 blocks and Low at 6, so the slider can only shorten
        // these. At Low with a slider of 32, the limit is 6, and anything past 36 squared-distance
        // is hidden.
        double limit = "Low".equals(m) ? Math.min(6, wearDistance) : ("Medium".equals(m) ? Math.min(12, wearDistance) : wearDistance);
        return distSq > limit * limit;
    }

    /** Cloth-sim steps per second; others' cloaks run at half your own rate. */
    public static float clothRate(boolean self) {
        int l = level();
        float own = l == 0 ? 240f : (l == 1 ? 144f : 60f);
        return self ? own : own / 2f;
    }

    /** Cloth solver iterations per step. */
    public static int clothIterations() {
        int l = level();
        return l == 0 ? 4 : (l == 1 ? 3 : 2);
    }

    /** Minimum interval between cape pose rebuilds. */
    public static long poseNanos(boolean self) {
        int l = level();
        // Intervals: 75 updates per second gives about 13.3 ms, 40 gives 25 ms and 25 gives 40 ms.
        if (l == 0 || (l == 1 && self)) return 1_000_000_000L / 75;
        return l == 2 && !self ? 1_000_000_000L / 25 : 1_000_000_000L / 40;
    }

    // Cape texture grids per tier.
    private static final int[] GRID_FULL = {1, 1};
    private static final int[] GRID_HALF = {2, 2};
    private static final int[] GRID_QUARTER = {4, 2};

    /** The cape grid for this tier: full at High or for your own at Medium, quarter for others at Low, half otherwise. */
    public static int[] capeGrid(boolean self) {
        int l = level();
        // Callers receive the shared arrays and must not modify them.
        if (l == 0 || (l == 1 && self)) return GRID_FULL;   // High, or own at Medium
        return l == 2 && !self ? GRID_QUARTER : GRID_HALF;  // Low others, else half
    }

    /** Hide a distant other's cape entirely at Low. */
    public static boolean hideFar(boolean self, double distSq) {
        return !self && low() && distSq > 24 * 24;
    }

    /**
     * The cape texel size for this tier, from the RAM-based default: halved (at least 4)
     * at Low, capped at 8 at Medium, unchanged at High.
     */
    public static int capeTexels(int ramDefault) {
        int l = level();
        // For example, a RAM default of 16 gives 8 at Low and 8 at Medium; a default of 6 gives 4
        // at Low.
        return l == 2 ? Math.max(4, ramDefault / 2) : (l == 1 ? Math.min(ramDefault, 8) : ramDefault);
    }

    /** Minimum time between frames of others' animated capes (0 = no limit). */
    public static long otherCapeFrameNanos() {
        int l = level();
        return l == 2 ? 100_000_000L : (l == 1 ? 50_000_000L : 0L);
    }

    // The full-detail set is ranked at most twenty times a second, not per player per frame.
    private static long rankedAt;

    @Environment(EnvType.CLIENT)
    private record Seen(int id, double distSq) {}

    private static final List<Seen> SEEN = new ArrayList<>();
    private static Set<Integer> fullDetail = Set.of();

    /**
     * Synchronized because SEEN and rankedAt are shared by every caller. Each call's sample waits
     * for the next ranking pass, at most 50 ms away.
     */
    private static synchronized void note(int id, double distSq) {
        SEEN.add(new Seen(id, distSq));
        long now = System.nanoTime();
        if (now - rankedAt < 50_000_000L) return;
        rankedAt = now;
        int allowed = budget;
        int fps = currentFps();
        // Below 60 fps the budget halves but never drops under 2. An fps of 0, meaning unknown,
        // leaves it unchanged.
        if (fps > 0 && fps < 60) allowed = Math.max(2, allowed / 2); // struggling: fewer, and the rest go lite
        SEEN.sort((a, b) -> Double.compare(a.distSq(), b.distSq()));
        Set<Integer> next = new HashSet<>();
        for (Seen s : SEEN) {
            // An id seen several times in one window fills only one slot, because the set ignores
            // duplicates.
            if (next.size() >= allowed) break;
            next.add(s.id());
        }
        fullDetail = next;
        SEEN.clear();
    }

    private static int currentFps() {
        return class_310.method_1551().method_47599();
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
            new ConfigField.ChoiceField("Quality", MODES, () -> mode, CosmeticsQualityModule::setMode),
            new ConfigField.ToggleField("GPU Cosmetics (much faster in F5, 26.2+)", () -> GpuCosmetics.enabled, v -> GpuCosmetics.enabled = v),
            new ConfigField.HeaderField("High"),
            new ConfigField.SliderField("Full Detail Players", 1, 32, () -> budget,
                v -> budget = (int) Math.round(v), v -> String.valueOf((int) Math.round(v))),
            new ConfigField.SliderField("Full Detail Distance", 8, 64, () -> fullDistance,
                v -> fullDistance = Math.round(v), v -> Math.round(v) + " blocks"),
            new ConfigField.SliderField("Others' Bodywear Distance", 8, 64, () -> wearDistance,
                v -> wearDistance = Math.round(v), v -> Math.round(v) + " blocks"));
    }
}
