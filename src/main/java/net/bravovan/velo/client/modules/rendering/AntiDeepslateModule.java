/*
 * Swaps a drawn block state for a configurable replacement when the state's block id matches an
 * enabled category or the extra list. Callers pass each state to replace, which maps it to its
 * block and looks that block up in a static copy-on-write identity cache. On a miss it matches the
 * id, resolves the replacement through target, and stores the answer, including null for no swap.
 * Enabling, disabling, forcing, or a setting change while active goes through refresh, which drops
 * the cache and parsed replacement and asks rendering to reload so already-built geometry shows
 * the change.
 */
package net.bravovan.velo.client.modules.rendering;

import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Makes deepslate, ores, bedrock and other rotated or patterned blocks render
 * as one plain block so their rotation/pattern can't reveal where a base is.
 * The replacement block is configurable and defaults to netherite.
 *
 * <p>Off by default.
 */
@Environment(EnvType.CLIENT)
public final class AntiDeepslateModule extends AbstractModule implements Configurable {

    /**
     * Last constructed module, whose settings replace and target read; while it is null, replace
     * always returns null.
     */
    private static AntiDeepslateModule instance;
    /**
     * replace checks active; forced keeps it on regardless of the module toggle.
     */
    private static volatile boolean active, forced;
    /**
     * Block to replacement, compared by identity; a null value records that the block is drawn
     * unchanged. The map is replaced whole, never mutated.
     */
    private static volatile Map<Object, Object> cache = new IdentityHashMap<>();
    /**
     * Parsed replacement state, resolved lazily by target and reset to null by refresh.
     */
    private static volatile Object replacement;

    private boolean deepslate = true;
    private boolean ores = true;
    private boolean bedrock = true;
    private boolean stoneTypes = true;
    private boolean otherRotated = false;
    private String extra = "";
    private String replaceWith = "minecraft:netherite_block";

    /** Base stone types, listed by name rather than matched by a "stone" suffix. */
    private static final java.util.List<String> STONE_TYPES = java.util.List.of(
        "stone", "cobbled_deepslate", "tuff", "gravel", "diorite", "andesite", "granite",
        "calcite", "dripstone_block", "smooth_basalt");

    /** Blocks covered by the "Other Rotated Blocks" option. */
    private static final java.util.List<String> ROTATED = java.util.List.of(
        "grass_block", "dirt", "coarse_dirt", "sand", "red_sand", "stone", "netherrack",
        "tuff", "calcite", "mycelium", "podzol", "end_stone", "suspicious_sand",
        "gravel", "rooted_dirt", "dirt_path", "farmland", "mud", "basalt", "blackstone",
        "magma_block", "soul_sand", "soul_soil", "snow_block", "packed_ice", "clay");

    public AntiDeepslateModule() {
        super("anti-deepslate", "Anti Deepslate",
            "Draws deepslate, stone types, gravel, ores and bedrock as one plain block (netherite by default) "
                + "so their rotation and patterns can't reveal where your base is.",
            ModuleCategory.RENDERING, SafetyTag.CHECK_SERVER_RULES, false);
        instance = this;
    }

    /** Forces the replacement on no matter whether the module is toggled on. */
    public static void setForced(boolean on) {
        // Repeating the same value returns early, so it neither drops the cache nor reloads
        // rendering.
        if (forced == on) return;
        forced = on;
        refresh();
    }

    private static void refresh() {
        // Forced wins over the toggle; with no instance and no force, the result is off.
        boolean next = forced || (instance != null && instance.isEnabled());
        cache = new IdentityHashMap<>();
        replacement = null;
        // Reloads when the flag flips and on every refresh while it stays on, because settings may
        // have changed; staying off does nothing.
        if (next != active || next) { // redraw the world with the new settings
            active = next;
            net.bravovan.velo.client.modules.performance.PerformanceBoostModule.reloadRendering();
        }
    }

    /** The block state to draw instead, or {@code null}. Per-call: one volatile read when off. */
    public static Object replace(Object state) {
        if (!active || instance == null) return null;
        Object block = net.bravovan.velo.client.redstone.RmWorld.blockOf(state);
        Map<Object, Object> map = cache;
        // Uses containsKey rather than a null check, because null is a cached answer meaning no
        // swap.
        if (map.containsKey(block)) return map.get(block);
        String id = net.bravovan.velo.client.redstone.RmWorld.id(state);
        Object to = instance.matches(id) ? target() : null;
        // A block that already is the replacement block, such as netherite_block with the default
        // target, is left drawn as itself.
        if (to != null && net.bravovan.velo.client.redstone.RmWorld.blockOf(to) == block) to = null;
        // Two callers can race here and both copy; the later write wins and at worst loses one
        // entry, which is recomputed on its next miss.
        Map<Object, Object> next = new IdentityHashMap<>(map);
        next.put(block, to);
        cache = next; // copy-on-write, so readers need no lock
        return to;
    }

    private static Object target() {
        Object r = replacement;
        if (r == null) {
            // A blank setting falls back to the default id; a bare name such as obsidian gets the
            // minecraft: namespace added below.
            String id = instance.replaceWith.isBlank() ? "minecraft:netherite_block"
                : instance.replaceWith.strip();
            r = net.bravovan.velo.client.redstone.RmWorld.parse(
                id.contains(":") ? id : "minecraft:" + id, java.util.Map.of());
            if (r == null || net.bravovan.velo.client.redstone.RmWorld.isAir(r)) {
                // Fall back to netherite so a typo never leaves a hole drawn in deepslate.
                r = net.bravovan.velo.client.redstone.RmWorld.parse("minecraft:netherite_block", java.util.Map.of());
            }
            replacement = r;
        }
        return r;
    }

    private boolean matches(String id) {
        // Only the minecraft namespace is stripped; other ids keep their prefix, so exact-name
        // checks fail for them while suffix checks such as _ore still match.
        String path = id.startsWith("minecraft:") ? id.substring(10) : id;
        if (deepslate && (path.equals("deepslate") || path.equals("reinforced_deepslate"))) return true;
        // Ores match by name shape: any _ore suffix, or raw_ plus _block such as raw_iron_block,
        // plus ancient_debris and budding_amethyst.
        if (ores && (path.endsWith("_ore") || path.equals("ancient_debris")
            || (path.startsWith("raw_") && path.endsWith("_block")) || path.equals("budding_amethyst"))) return true;
        if (bedrock && path.equals("bedrock")) return true;
        if (stoneTypes && STONE_TYPES.contains(path)) return true;
        if (otherRotated && ROTATED.contains(path)) return true;
        if (!extra.isBlank()) {
            // Splits on commas and whitespace, so "tuff, minecraft:calcite" gives tuff and
            // minecraft:calcite; each entry may match the full id or the bare path.
            for (String part : extra.split("[,\\s]+")) {
                String want = part.strip();
                if (!want.isEmpty() && (want.equals(id) || want.equals(path))) return true;
            }
        }
        return false;
    }

    private void changed() {
        // While inactive the cache is rebuilt on the next enable anyway, so only a live change
        // pays for refresh and its redraw.
        if (active) refresh(); // only a live change needs a redraw
    }

    @Override
    public void onEnable() {
        refresh();
    }

    @Override
    public void onDisable() {
        // With forced set, refresh keeps the replacement on even after the module is disabled.
        refresh();
    }

    @Override
    public java.util.List<net.bravovan.velo.module.ConfigField> configFields() {
        // Every setter calls changed, so an edit takes effect immediately only while the
        // replacement is active.
        return java.util.List.of(
            new net.bravovan.velo.module.ConfigField.TextField("Replace With",
                "minecraft:netherite_block", () -> replaceWith, v -> { replaceWith = v; changed(); }),
            new net.bravovan.velo.module.ConfigField.ToggleField("Deepslate",
                () -> deepslate, v -> { deepslate = v; changed(); }),
            new net.bravovan.velo.module.ConfigField.ToggleField("Ores & Ancient Debris",
                () -> ores, v -> { ores = v; changed(); }),
            new net.bravovan.velo.module.ConfigField.ToggleField("Bedrock",
                () -> bedrock, v -> { bedrock = v; changed(); }),
            new net.bravovan.velo.module.ConfigField.ToggleField("Stone Types & Gravel (tuff, diorite, andesite, granite...)",
                () -> stoneTypes, v -> { stoneTypes = v; changed(); }),
            new net.bravovan.velo.module.ConfigField.ToggleField("Other Rotated Blocks (grass, dirt, sand, stone...)",
                () -> otherRotated, v -> { otherRotated = v; changed(); }),
            new net.bravovan.velo.module.ConfigField.TextField("More Blocks",
                "e.g. tuff, minecraft:calcite", () -> extra, v -> { extra = v; changed(); })
        );
    }
}
