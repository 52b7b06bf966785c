/*
 * Keeps the kill-effect cosmetics: a fixed list of paid effect ids, a set of free ones, and the
 * player's equipped choice, per-effect colours, sound volume and free-effect colour, all persisted
 * under the "cosmetics-killfx" config key. State is read lazily by load() on first access, and
 * each setter loads first and then writes the whole state back through save(). catalog() merges
 * store items with built-in fallback text. active() and playEquipped() pass the equipped id
 * through ownership checks before play() spawns the renderer and an optional sound.
 */
package net.bravovan.velo.client.cosmetics.killfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;
import net.bravovan.velo.client.cosmetics.Loadouts;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.render.KillFxRenderer;
import net.bravovan.velo.client.emotes.EmoteSounds;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.config.ConfigManager;
import net.bravovan.velo.module.ModuleRegistry;

/** Kill-effect catalog + equip state. When on, the equipped effect plays where a player gets killed. */
public final class KillFxManager {

    /**
     * A paid effect's store item id is this prefix plus its id, e.g. "killfx_" + "meteor" gives
     * "killfx_meteor".
     */
    public static final String ITEM_PREFIX = "killfx_";

    /**
     * This order sets the order of catalog() and forSale(), and these are the only paid ids that
     * equip() and active() accept.
     */
    public static final List<String> IDS = List.of(
            "shatter", "orbital", "blackhole", "phoenix", "reaper", "glitch",
            "supernova", "frostbite", "meteor", "tornado", "grave", "thunder",
            "shadow", "katana", "jackpot");

    /** A resolved kill effect: store definition + accent colour. */
    public record KillFxType(String id, String name, String description, int price, boolean inStore, int accent) {
        public String itemId() { return ITEM_PREFIX + id; }
        public KillFxEffects.Kind kind() { return KillFxEffects.kind(id); }
    }

    /** Free effects (id -> display name), picked from the same list and never ownership-gated. */
    public static final Map<String, String> FREE = new LinkedHashMap<>();
    static {
        // The LinkedHashMap keeps this insertion order when iterated, and none of these keys
        // appear in IDS.
        FREE.put("free_lightning", "Lightning Strike");
        FREE.put("free_burst", "Color Burst");
        FREE.put("free_soul", "Soul Implosion");
        FREE.put("free_totem", "Totem Shatter");
        FREE.put("free_firework", "Firework Salute");
        FREE.put("free_void", "Void Pull");
        FREE.put("free_surge", "Electric Surge");
        FREE.put("free_confetti", "Confetti Rain");
    }

    /**
     * Name and description used by catalog() when the store has no item for an id; every IDS entry
     * has one here, since catalog() reads both slots directly.
     */
    private static final Map<String, String[]> FALLBACK = Map.ofEntries(
            Map.entry("shatter", new String[]{"Shatter", "Your victim bursts into glowing crystal shards that fly out, bounce and fade."}),
            Map.entry("orbital", new String[]{"Orbital Strike", "A target ring locks on, then a beam from the sky slams down and scorches the ground."}),
            Map.entry("blackhole", new String[]{"Black Hole", "A black hole opens where they fell, swallows everything around it and collapses with a bang."}),
            Map.entry("phoenix", new String[]{"Phoenix", "A column of fire roars up and a phoenix bursts out of it, wings beating, soaring away in sparks."}),
            Map.entry("reaper", new String[]{"Soul Reaper", "A scythe slashes twice and the soul is torn out of its chains, rising away."}),
            Map.entry("glitch", new String[]{"Glitch", "The body breaks up into pixels that glitch and float away, with binary rain and scan lines."}),
            Map.entry("supernova", new String[]{"Supernova", "A star collapses, then explodes - rays, shock shells and a glowing nebula."}),
            Map.entry("frostbite", new String[]{"Frostbite", "Ice spikes erupt around the body, freeze it in a crystal and shatter."}),
            Map.entry("meteor", new String[]{"Meteor", "A burning meteor streaks down and smashes a crater, throwing rocks and smoke."}),
            Map.entry("tornado", new String[]{"Tornado", "A whirlwind spins up out of the ground, lifting debris, and blows apart."}),
            Map.entry("grave", new String[]{"R.I.P.", "A gravestone rises out of the ground among candles and flowers, and a bell tolls."}),
            Map.entry("thunder", new String[]{"Thunder God", "Three forked lightning bolts strike and arcs crawl over the ground."}),
            Map.entry("shadow", new String[]{"Shadow", "Shadow tendrils burst out of the ground and drag them down into dark smoke, red eyes watching."}),
            Map.entry("katana", new String[]{"Katana", "Three katana slashes cross in a flash and the body bursts into cherry blossoms."}),
            Map.entry("jackpot", new String[]{"Jackpot", "7-7-7 pops up and a fountain of coins rains down."})
    );

    /**
     * Set once state has been read; reloadFromDisk() clears it to force a fresh read.
     */
    private static boolean loaded;
    private static String equippedId;
    /**
     * Custom colours per paid id; an absent entry reads as 0 through color().
     */
    private static final Map<String, Integer> COLORS = new HashMap<>();
    /**
     * Kept within 0 to 1.5 by both load() and setVolume().
     */
    private static float volume = 1f;
    private static int freeColor = 0xFFFF3030;

    private KillFxManager() {
    }

    /**
     * Clearing COLORS first keeps colours that were removed from the file from surviving the
     * reload.
     */
    public static synchronized void reloadFromDisk() {
        loaded = false;
        COLORS.clear();
        load();
    }

    private static synchronized void load() {
        if (loaded) return;
        loaded = true;
        // All-null defaults when nothing is stored; each field is checked on its own, so a missing
        // field leaves the current value in place.
        EquipState s = ConfigManager.load("cosmetics-killfx", EquipState.class, new EquipState(null, null, null, null));
        // An id that is neither a paid nor a free effect is dropped and nothing is equipped.
        equippedId = (s != null && s.effectId() != null && (IDS.contains(s.effectId()) || FREE.containsKey(s.effectId())))
                ? s.effectId() : null;
        if (s != null && s.volume() != null && Float.isFinite(s.volume())) {
            // Clamped like setVolume(): a stored 2.0 becomes 1.5 and -0.3 becomes 0, while NaN or
            // infinity is ignored.
            volume = Math.max(0f, Math.min(1.5f, s.volume()));
        }
        if (s != null && s.freeColor() != null) freeColor = s.freeColor();
        if (s != null && s.colors() != null) {
            s.colors().forEach((id, c) -> {
                if (c != null && IDS.contains(id)) COLORS.put(id, c);
            });
        }
    }

    /**
     * Called only from synchronized methods; COLORS is copied so the saved record does not hold
     * the live map, and Loadouts is told of the change first.
     */
    private static void save() {
        Loadouts.changed();
        ConfigManager.save("cosmetics-killfx",
                new EquipState(equippedId, new HashMap<>(COLORS), volume, freeColor));
    }

    public static List<KillFxType> catalog() {
        List<KillFxType> out = new ArrayList<>();
        for (String id : IDS) {
            var item = CosmeticsCatalog.item(ITEM_PREFIX + id);
            String[] fb = FALLBACK.get(id);
            // OR-ing with 0xFF000000 forces full alpha on the computed accent, which is used when
            // the store item gives none.
            int accent = 0xFF000000 | KillFxEffects.accent(KillFxEffects.kind(id), AuraEffects.Settings.DEFAULT);
            // A store item wins; otherwise the fallback text is used with price 1800 and inStore
            // false, so such effects never show in forSale().
            out.add(item.<KillFxType>map(i -> new KillFxType(id, i.name(), i.description(), i.price(), i.inStore(),
                            i.accent() != null ? i.accent() : accent))
                    .orElse(new KillFxType(id, fb[0], fb[1], 1800, false, accent)));
        }
        return out;
    }

    public static List<KillFxType> forSale() {
        return catalog().stream().filter(KillFxType::inStore).toList();
    }

    /**
     * Rebuilds the whole catalog on each call, then searches it in order.
     */
    public static Optional<KillFxType> type(String id) {
        return catalog().stream().filter(t -> t.id().equals(id)).findFirst();
    }

    /**
     * Free ids count as owned without loading state. A paid id is owned through the store, for the
     * owner account, or, while the wallet is not yet loaded, when it is the equipped id, so the
     * saved choice keeps working during startup.
     */
    public static boolean owns(String id) {
        if (id == null) return false;
        if (FREE.containsKey(id)) return true;
        load();
        return StoreClient.owns(ITEM_PREFIX + id)
                || StoreClient.isOwner()
                || (!StoreClient.walletLoaded() && id.equals(equippedId));
    }

    public static synchronized String equippedId() {
        load();
        return equippedId;
    }

    public static synchronized boolean equip(String id) {
        load();
        // null unequips and is always allowed, as are free ids; a paid id must be in IDS and
        // owned.
        if (id != null && !FREE.containsKey(id) && (!IDS.contains(id) || !owns(id))) return false;
        equippedId = id;
        save();
        // Equipping a kill effect turns the kill-effects module on.
        if (id != null) {
            // Only equipping turns the module on; unequipping leaves it as it is.
            ModuleRegistry.get("kill-effects").ifPresent(m -> m.setEnabled(true));
        }
        return true;
    }

    public static synchronized float volume() {
        load();
        return volume;
    }

    public static synchronized void setVolume(float v) {
        load();
        volume = Math.max(0f, Math.min(1.5f, v));
        save();
    }

    public static synchronized int freeColor() {
        load();
        return freeColor;
    }

    public static synchronized void setFreeColor(int argb) {
        load();
        freeColor = argb;
        save();
    }

    /** Display name of the equipped free effect, or null. */
    public static String freeEffect() {
        String id = equippedId();
        // Paid ids are not in FREE, so this returns null for them.
        return id == null ? null : FREE.get(id);
    }

    public static String name(String id) {
        if (id == null) return "None";
        if (FREE.containsKey(id)) return FREE.get(id);
        // Ids missing from the catalog show as their raw id.
        return type(id).map(KillFxType::name).orElse(id);
    }

    public static synchronized int color(String id) {
        load();
        return COLORS.getOrDefault(id, 0);
    }

    public static synchronized void setColor(String id, int color) {
        load();
        // A colour of 0 drops the entry, so color() falls back to 0 again.
        if (color == 0) COLORS.remove(id);
        else COLORS.put(id, color);
        save();
    }

    public static AuraEffects.Settings settings(String id) {
        // Fixed 1f for the first three settings, with only the colour varying per effect.
        return new AuraEffects.Settings(1f, 1f, 1f, color(id));
    }

    /** The paid effect to play on a kill, or null if none is equipped/owned. */
    public static String active() {
        String id = equippedId();
        // Free effects yield null here because they are not in IDS; they are read through
        // freeEffect().
        return (id == null || !IDS.contains(id) || !owns(id)) ? null : id;
    }

    /** Spawns the equipped effect at the given spot (if any is owned/known) - true when it played. */
    public static boolean playEquipped(double x, double y, double z, boolean sound) {
        String id = active();
        if (id == null) return false;
        play(id, x, y, z, sound);
        return true;
    }

    public static void play(String id, double x, double y, double z, boolean sound) {
        KillFxEffects.Kind kind = KillFxEffects.kind(id);
        // When the kind resolves to null, nothing spawns and no sound plays.
        if (kind == null) return;
        KillFxRenderer.spawn(kind, settings(id), x, y, z);
        if (sound) {
            // The sound plays one block above the spot at 1.6 times the volume, so the 1.5 maximum
            // gives 2.4.
            EmoteSounds.playAt(x, y + 1.0, z,
                    KillFxEffects.sound(kind), 1.6f * volume(), 1.0f);
        }
    }

    /**
     * Boxed fields let values missing from the stored file come back as null, which load() skips.
     */
    private record EquipState(String effectId, Map<String, Integer> colors, Float volume, Integer freeColor) {
    }
}
