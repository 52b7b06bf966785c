/*
 * Resolves the short tag text shown on each module card. A built-in module first looks up its id
 * in the fixed TAGS table and otherwise gets a tag from its category. A module in the ADDONS
 * category skips both and resolves through the addon group list and the id-to-group map, which
 * registerAddonGroups replaces with unmodifiable copies. Until then the list holds only OTHER, so
 * every addon resolves to "Other". Lookups use whatever the two volatile fields hold at the moment
 * they are read.
 */
package net.bravovan.velo.client.gui.widget;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleCategory;

/**
 * The category tags shown on module cards. Built-in modules carry a hand-assigned tag, falling
 * back to one per module category; addon modules carry the group registered via
 * {@link #registerAddonGroups}.
 */
@Environment(EnvType.CLIENT)
public final class ModuleTags {
    /**
     * One addon module group. A group's name doubles as the module-card tag.
     */
    @Environment(EnvType.CLIENT)
    public record AddonGroup(String name, String blurb, int color) {
    }

    /** The group for an addon module no registered entry claims. */
    private static final AddonGroup OTHER = new AddonGroup("Other", "", 0xFFA9A9B3);

    /** Addon groups in order; the last one is the fallback. Swapped atomically by {@link #registerAddonGroups}. */
    private static volatile List<AddonGroup> addonGroups = List.of(OTHER);
    /** Module id -> its addon group name. Swapped atomically by {@link #registerAddonGroups}. */
    private static volatile Map<String, String> addonGroupOf = Map.of();

    /**
     * All state and lookups are static, so the class is never instantiated.
     */
    private ModuleTags() {
    }

    /**
     * Publishes the addon module groups plus an explicit module-to-group map. Both are copied,
     * so later changes to the arguments have no effect.
     */
    public static void registerAddonGroups(List<AddonGroup> groups, Map<String, String> groupOfModule) {
        // List.copyOf throws NullPointerException on a null element before either field changes.
        // The list needs at least one group: addonGroup falls back to its last element, and
        // getLast on an empty list throws NoSuchElementException.
        addonGroups = List.copyOf(groups);
        // Map.copyOf likewise rejects null keys or values. This write comes after the list write,
        // and addonGroup reads each field once, so a lookup sees each collection whole.
        addonGroupOf = Map.copyOf(groupOfModule);
    }

    /** The registered addon groups, in order. */
    public static List<AddonGroup> addonGroups() {
        // Returns the stored unmodifiable list itself, so callers cannot change it. Before any
        // registration it is the one-element list holding OTHER.
        return addonGroups;
    }

    /** Built-in module id -> tag. */
    private static final Map<String, String> TAGS = Map.ofEntries(
            Map.entry("keystrokes", "PvP"), Map.entry("mouse-buttons", "PvP"),
            Map.entry("armor-durability", "PvP"), Map.entry("potion-timers", "PvP"),
            Map.entry("target-hud", "PvP"), Map.entry("cooldowns", "PvP"),
            Map.entry("combo-counter", "PvP"), Map.entry("totem-counter", "Crystal PvP"),
            Map.entry("input-sampler", "Crystal PvP"),
            Map.entry("inventory-hud", "PvP"),
            Map.entry("mini-player", "Look"),
            Map.entry("module-list", "Everyday"), Map.entry("server-display", "Recording"),
            Map.entry("custom-text", "Everyday"), Map.entry("custom-image", "Look"),
            Map.entry("youtube", "Everyday"), Map.entry("lyrics", "Look"),
            Map.entry("totem-pops", "Crystal PvP"),
            Map.entry("emotes", "Style"),
            Map.entry("pot-counter", "Pot PvP"),
            Map.entry("arrow-counter", "Bow PvP"),
            Map.entry("coordinates", "Survival"), Map.entry("minimap", "Survival"),
            Map.entry("waypoints", "Survival"), Map.entry("world-map", "Survival"),
            Map.entry("shulker-preview", "Survival"),
            Map.entry("session-stats", "Everyday"), Map.entry("fps-counter", "Everyday"),
            Map.entry("ping-display", "Servers"),
            Map.entry("clock", "Everyday"),
            Map.entry("media-player", "Music"), Map.entry("direction-hud", "Everyday"),
            Map.entry("speed-hud", "Parkour"),
            Map.entry("scoreboard-hud", "Servers"), Map.entry("boss-bar", "Servers"),
            Map.entry("server-overlays", "Bed Wars"), Map.entry("height-limit", "Bed Wars"),
            Map.entry("player-levels", "Minigames"),
            Map.entry("auto-gg", "Minigames"), Map.entry("mode-presets", "Minigames"),
            Map.entry("background-queue", "Queues"),
            Map.entry("clips", "Recording"), Map.entry("free-look", "Recording"),
            Map.entry("motion-blur", "Recording"), Map.entry("time-weather-fog", "Recording"),
            Map.entry("nick-hider", "Streaming"),
            Map.entry("anti-coords-leak", "Streaming"),
            Map.entry("anti-deepslate", "Streaming"),
            Map.entry("zoom", "Everyday"),
            Map.entry("toggle-sprint", "Everyday"), Map.entry("toggle-sneak", "Everyday"),
            Map.entry("chat-tweaks", "Servers"),
            Map.entry("friends", "Social"),
            Map.entry("party-ping", "Social"),
            Map.entry("hopper-speed", "Building"),
            Map.entry("fast-grow", "Building"),
            Map.entry("fly-speed", "Building"),
            Map.entry("phantom", "Building"),
            Map.entry("chunk-border-overlay", "Building"),
            Map.entry("spawn-radius", "Farms"),
            Map.entry("simulation-distance", "Farms"),
            Map.entry("light-level-overlay", "Farms"),
            Map.entry("anti-farm-lag", "Farms"),
            Map.entry("tnt-optimizer", "Farms"),
            Map.entry("old-animations", "1.8 feel"),
            Map.entry("reach-display", "PvP"), Map.entry("fight-recap", "PvP"),
            Map.entry("fov", "PvP"), Map.entry("screen-stretch", "PvP"),
            Map.entry("hit-sounds", "PvP"), Map.entry("hit-color", "PvP"),
            Map.entry("hit-particles", "PvP"), Map.entry("custom-crosshair", "PvP"),
            Map.entry("attack-indicator", "PvP"), Map.entry("low-fire", "PvP"),
            Map.entry("low-health-warning", "PvP"),
            Map.entry("item-position", "PvP"),
            Map.entry("damage-numbers", "PvP"), Map.entry("enemy-effects", "PvP"),
            Map.entry("enemy-hunger", "PvP"),
            Map.entry("health-indicator", "PvP"),
            Map.entry("hearts", "Look"), Map.entry("hunger", "Look"),
            Map.entry("armor-bar", "Look"), Map.entry("xp-bar", "Look"),
            Map.entry("hotbar", "Look"), Map.entry("small-caps", "Look"),
            Map.entry("block-outline", "Look"),
            Map.entry("performance-boost", "More FPS"), Map.entry("render-culling", "More FPS"),
            Map.entry("entity-detail", "More FPS"), Map.entry("particle-limiter", "More FPS"),
            Map.entry("hide-foliage", "Clear view"), Map.entry("no-break-particles", "Clear view"),
            Map.entry("container-animations", "Style"),
            Map.entry("emoji-chat", "Chat"),
            Map.entry("shader-cache", "Faster start"),
            Map.entry("full-bright", "Caves"),
            Map.entry("tnt-timer", "TNT"),
            Map.entry("velo-network", "Social"),
            Map.entry("cape-cosmetics", "Look"), Map.entry("kill-effects", "Look"),
            Map.entry("hud-style", "Look"),
            Map.entry("wings-cosmetics", "Look"), Map.entry("aura-cosmetics", "Look"));

    /** The display tag for this module. */
    public static String tag(Module module) {
        // Addons resolve through their registered group.
        if (module.category() == ModuleCategory.ADDONS) {
            // Addon ids never reach TAGS or the category switch. With nothing registered, every
            // addon id yields "Other", because OTHER is both the only group and the last one.
            return addonGroup(module.id()).name();
        }

        // An explicit entry wins over the category: "server-display" shows "Recording" whatever
        // category its module reports.
        String assigned = TAGS.get(module.id());
        if (assigned != null) {
            return assigned;
        }

        // Fallback for built-in ids missing from TAGS; for example, an unlisted PERFORMANCE module
        // shows "More FPS". A switch expression over the enum must cover every constant, which is
        // why ADDONS has an arm even though the branch above returns first.
        return switch (module.category()) {
            case HUD, QOL -> "Everyday";
            case PVP -> "PvP";
            case PERFORMANCE -> "More FPS";
            case RENDERING -> "Look";
            case SERVER_TOOLS -> "Servers";
            case DEBUG -> "Dev tools";
            case COSMETICS -> "Look";
            case ADDONS -> "Addon";
        };
    }

    /** The group for an addon module, falling back to the last registered group for an unassigned id. */
    public static AddonGroup addonGroup(String moduleId) {
        // Reads the volatile list once, so the loop and the getLast fallback work on the same
        // snapshot even if registerAddonGroups runs in the meantime.
        List<AddonGroup> groups = addonGroups;
        // Null for an unmapped id. equals(null) is then false for every group, so the loop finds
        // nothing.
        String name = addonGroupOf.get(moduleId);
        // Scans groups in registration order; if two groups share a name, the first one wins.
        for (AddonGroup group : groups) {
            if (group.name().equals(name)) {
                return group;
            }
        }
        // Reached for an unmapped id, or for a mapped name that no group carries, such as "Tools"
        // with no group of that name.
        return groups.getLast();
    }
}
