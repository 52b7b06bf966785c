/*
 * Decides for each block whether rendering should skip it, by checking the block's registry path
 * against the category sets whose toggles are on. hidden is the entry point. It returns false
 * while the static active flag is off. Otherwise it looks the block up in an identity-keyed
 * verdict cache. On a miss it works out the verdict through blockId and matches, then publishes a
 * copy of the map with the new entry. Enabling, disabling and every toggle change reset the cache
 * or flip the flag and ask PerformanceBoostModule to reload rendering, so geometry that is already
 * built picks up the new verdicts.
 */
package net.bravovan.velo.client.modules.rendering;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2248;
import net.minecraft.class_7923;
import net.bravovan.velo.client.modules.performance.PerformanceBoostModule;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Hides foliage - grass, ferns, dry grass and bushes, seagrass, nether
 * roots/sprouts, leaf litter and petals, and optionally kelp and flowers -
 * pure visual decluttering.
 */
@Environment(EnvType.CLIENT)
public final class HideFoliageModule extends AbstractModule implements Configurable {
    // Vanilla registry paths, per category so each can be toggled on its own.
    private static final Set<String> GRASS = Set.of("short_grass", "grass", "tall_grass", "fern", "large_fern", "bush", "firefly_bush");
    private static final Set<String> DRY = Set.of("short_dry_grass", "tall_dry_grass", "dead_bush");
    private static final Set<String> WATER = Set.of("seagrass", "tall_seagrass");
    private static final Set<String> KELP = Set.of("kelp", "kelp_plant");
    private static final Set<String> NETHER = Set.of("nether_sprouts", "warped_roots", "crimson_roots", "hanging_roots");
    private static final Set<String> GROUND = Set.of("leaf_litter", "pink_petals", "wildflowers");
    private static final Set<String> FLOWERS = Set.of(
            "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip",
            "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley",
            "torchflower", "closed_eyeblossom", "open_eyeblossom", "sunflower", "lilac", "rose_bush", "peony", "pitcher_plant");

    /**
     * The constructor sets this so the static hidden can read the toggles. While it is null, every
     * block is cached as not hidden.
     */
    private static HideFoliageModule instance;
    /** Whether the module is enabled, read on the hot path. */
    private static volatile boolean active;
    /**
     * Per-block verdict cache, replaced copy-on-write on every miss and read
     * snapshot-style from the hot path. Cleared whenever a setting changes or
     * the module is enabled.
     */
    private static volatile Map<Object, Boolean> cache = new IdentityHashMap<>();

    /**
     * Category toggles read by matches. Each setter in configFields calls changed, so verdicts
     * cached under the old setting are dropped. kelp and flowers start off.
     */
    private boolean grass = true;
    private boolean dry = true;

    private boolean water = true;

    private boolean kelp = false;

    private boolean nether = true;

    private boolean ground = true;

    private boolean flowers = false;

    public HideFoliageModule() {
        super("hide-foliage",
                "Hide Foliage",
                "Hides grass, ferns, dry grass, bushes, seagrass, nether sprouts and roots,"
                        + " leaf litter and more - clearer views and fewer polygons.",
                ModuleCategory.RENDERING,
                SafetyTag.CHECK_SERVER_RULES,
                false);
        instance = this;
    }

    /** Hot path: true when this block should be skipped. Snapshot-map hit in steady state. */
    public static boolean hidden(Object block) {
        // Checked before the cache, so a disabled module costs one volatile read and adds nothing
        // to the cache.
        if (!active) return false;
        // The volatile field is read once, so the lookup and the copy below use the same snapshot.
        // If two misses race, one entry can be lost, and that block is simply worked out again
        // later.
        Map<Object, Boolean> map = cache;
        Boolean known = map.get(block);
        if (known != null) return known;
        String id = blockId(block);
        boolean hide = instance != null && id != null && instance.matches(id);
        // Copying instead of writing in place means readers never see a map halfway through an
        // update. Each distinct block costs one copy the first time it is seen.
        Map<Object, Boolean> next = new IdentityHashMap<>(map);
        next.put(block, hide);
        cache = next;
        return hide;
    }

    private boolean matches(String id) {
        // Any enabled category that contains the id hides the block. For example, tall_grass is
        // hidden while grass is on, even with every other toggle off.
        return (grass && GRASS.contains(id))
                || (dry && DRY.contains(id))
                || (water && WATER.contains(id))
                || (kelp && KELP.contains(id))
                || (nether && NETHER.contains(id))
                || (ground && GROUND.contains(id))
                || (flowers && FLOWERS.contains(id));
    }

    /**
     * Returns null when the lookup throws a RuntimeException, such as a failed cast of a
     * non-class_2248 object. hidden then caches false for it.
     */
    private static String blockId(Object block) {
        try {
            return class_7923.field_41175.method_10221((class_2248) block).method_12832();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** After a setting change: drop stale verdicts and reload rendering. */
    private void changed() {
        cache = new IdentityHashMap<>();
        // Rendering is reloaded only while enabled, because a disabled module's hidden never reads
        // the toggles.
        if (isEnabled()) PerformanceBoostModule.reloadRendering();
    }

    @Override
    public void onEnable() {
        // Drops verdicts left over from an earlier enabled period before hidden starts reading the
        // cache again.
        cache = new IdentityHashMap<>();
        active = true;
        PerformanceBoostModule.reloadRendering();
    }

    @Override
    public void onDisable() {
        active = false;
        PerformanceBoostModule.reloadRendering();
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ToggleField("Grass & ferns", () -> grass,
                        v -> { this.grass = v; changed(); }),
                new ConfigField.ToggleField("Dry grass & dead bushes", () -> dry,
                        v -> { this.dry = v; changed(); }),
                new ConfigField.ToggleField("Seagrass", () -> water,
                        v -> { this.water = v; changed(); }),
                new ConfigField.ToggleField("Kelp", () -> kelp,
                        v -> { this.kelp = v; changed(); }),
                new ConfigField.ToggleField("Nether sprouts & roots", () -> nether,
                        v -> { this.nether = v; changed(); }),
                new ConfigField.ToggleField("Leaf litter & petals", () -> ground,
                        v -> { this.ground = v; changed(); }),
                new ConfigField.ToggleField("Flowers", () -> flowers,
                        v -> { this.flowers = v; changed(); })
        );
    }
}
