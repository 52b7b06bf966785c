/*
 * Keeps the local player's equipped aura and per-aura settings, loaded lazily from the
 * "cosmetics-aura" config and saved on every change. Saving also schedules a server sync and
 * notifies Loadouts. The aura catalog comes from the store catalog, with built-in names and
 * descriptions when the store has no entry for an id. A preview, when set, overrides the equipped
 * aura for the local player. networkValue and parseNetworkValue carry an "id;settings" string
 * between players. Particle emitters are cached per caller key, and stale ones are evicted.
 */
package net.bravovan.velo.client.cosmetics.aura;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;
import net.bravovan.velo.client.cosmetics.Loadouts;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.network.VeloServerClient;
import net.bravovan.velo.config.ConfigManager;

public final class AuraManager {
    public static final String ITEM_PREFIX = "aura_";

    /**
     * The order here sets catalog order. Membership in this list is the check applied to loaded
     * ids, equip calls and network values.
     */
    public static final List<String> IDS = List.of("orbit", "ember", "frost", "void", "storm", "matrix", "inferno", "bloom", "heartbeat", "aurora", "hologram", "festive", "seraph", "sakura", "galaxy", "crystal", "soul", "butterfly", "bass", "firework", "dragon", "ribbon", "raincloud", "koi", "blades", "lantern", "chrono", "pyjama", "lucky");

    /**
     * Each entry is {name, description}. Every id in IDS needs an entry, because catalog builds
     * the fallback AuraType even when the store item exists.
     */
    private static final Map<String, String[]> FALLBACK = Map.ofEntries(
            Map.entry("orbit", new String[]{"Celestial Orbit", "Three tilted rings of stars circle you, each trailing a comet tail."}),
            Map.entry("ember", new String[]{"Ember Spiral", "Embers spiral up from your feet in a double helix and drift away as you move."}),
            Map.entry("frost", new String[]{"Frost Halo", "A crown of glittering ice above your head and soft snow falling all around you."}),
            Map.entry("void", new String[]{"Void Rift", "A pulsing rune circle at your feet pulls dark wisps in from all around."}),
            Map.entry("storm", new String[]{"Storm Sparks", "Lightning arcs crackle around your body and throw off bright sparks."}),
            Map.entry("matrix", new String[]{"Code Rain", "Glowing green code rains down a cylinder of light around you - digits and glyphs flicker as they fall."}),
            Map.entry("inferno", new String[]{"Inferno", "A roaring column of fire licks up around you, white-hot at your feet, throwing sparks into the air."}),
            Map.entry("bloom", new String[]{"Bloom", "Vines spiral up around you, leaf out and burst into glowing flowers while fireflies blink and petals drift down."}),
            Map.entry("heartbeat", new String[]{"Heartbeat", "A ring of hearts pulses to a heartbeat around you as more hearts float up and fade."}),
            Map.entry("sakura", new String[]{"Sakura Storm", "Cherry-blossom petals whirl up around you in a spiral of wind while blossoms circle your feet."}),
            Map.entry("aurora", new String[]{"Aurora", "Northern-lights curtains wave around you in green, cyan and violet, with stars rising through them."}),
            Map.entry("hologram", new String[]{"Hologram", "A hexagon plate glows under you while scan rings sweep up your body, data glyphs orbit and bits of light rise."}),
            Map.entry("festive", new String[]{"Festive", "A garland of Christmas lights spirals up around you, baubles circle, a star shines above and snow drifts down."}),
            Map.entry("seraph", new String[]{"Seraph", "A golden halo floats above your head, soft light falls around you and glowing feathers drift down, rocking as they fall."}),
            Map.entry("galaxy", new String[]{"Galaxy", "A spiral galaxy turns at your feet - star arms, glowing nebula clouds, rising star dust and shooting stars overhead."}),
            Map.entry("crystal", new String[]{"Amethyst", "Crystals float around you, slowly turning and flashing in the light, shedding sparkles over a ring of small crystals."}),
            Map.entry("soul", new String[]{"Soulfire", "Soul flames circle you like will-o'-wisps, trailing ghostly smoke above a ring of flickering blue flames."}),
            Map.entry("butterfly", new String[]{"Butterflies", "Glowing butterflies flutter around you on looping paths, wings beating, dropping glitter as they fly."}),
            Map.entry("bass", new String[]{"Bass Drop", "An equalizer ring bounces around your feet to a beat - every kick sends a shockwave across the ground."}),
            Map.entry("firework", new String[]{"Fireworks", "Rockets launch around you and burst overhead into peonies, rings and golden willows that crackle as they fall."}),
            Map.entry("dragon", new String[]{"Yin & Yang", "Two spirit dragons, one of light and one of shadow, chase each other around you above a turning yin-yang, breathing sparks."}),
            Map.entry("ribbon", new String[]{"Silk Ribbons", "Ribbons of light twist and ripple around you like a dancer's silk, shedding shimmering dust."}),
            Map.entry("raincloud", new String[]{"Rain Cloud", "A little rain cloud follows you around - rain splashes at your feet and now and then a lightning bolt strikes beside you."}),
            Map.entry("koi", new String[]{"Koi Pond", "A glowing pond spreads at your feet - koi circle through it, lily pads drift and ripples spread across the water."}),
            Map.entry("blades", new String[]{"Spirit Blades", "Spectral swords hover tip-down in a ring around you, and one by one dive into the ground in a burst of sparks."}),
            Map.entry("lantern", new String[]{"Sky Lanterns", "Paper sky lanterns rise glowing around you from a ring of flickering tea lights."}),
            Map.entry("chrono", new String[]{"Timekeeper", "A clock dial turns at your feet with its hands sweeping round, gyroscope rings spin around you and gears turn above your shoulders."}),
            Map.entry("pyjama", new String[]{"Pyjama", "Bedtime: a crescent moon rocks over your head, a ring of stars twinkles round it, sleepy Zzz float up and little clouds drift at your feet - in any colour you like."}),
            Map.entry("lucky", new String[]{"Lucky", "LuckySMP's lucky blocks circle you and pop in showers of spinning gold coins, gold dust rising over a golden glow."}));

    /**
     * accent is an ARGB colour.
     */
    public record AuraType(String id, String name, String description, int price, boolean inStore, int accent) {
        public String itemId() {
            return ITEM_PREFIX + id;
        }

        public AuraEffects.Kind kind() {
            return AuraEffects.kind(id);
        }
    }

    public record Worn(String id, AuraEffects.Settings settings) {
    }

    /**
     * The persisted shape; perAura holds only auras whose settings differ from the default.
     */
    private record EquipState(String auraId, Map<String, AuraEffects.Settings> perAura) {
    }

    /**
     * loaded makes load run once; only reloadFromDisk resets it.
     */
    private static boolean loaded;
    private static String equippedId;
    private static final Map<String, AuraEffects.Settings> SETTINGS = new HashMap<>();

    private static String previewId;
    private static boolean previewActive;

    /**
     * Keyed by whatever object the caller passes to emitter.
     */
    private static final Map<Object, AuraEffects.Emitter> EMITTERS = new HashMap<>();

    private AuraManager() {
    }

    public static synchronized void reloadFromDisk() {
        loaded = false;
        SETTINGS.clear();
        load();
        VeloServerClient.syncSoon();
    }

    private static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        EquipState state = ConfigManager.load("cosmetics-aura", EquipState.class, new EquipState(null, null));
        // A missing or unknown saved id leaves nothing equipped.
        equippedId = state != null && state.auraId() != null && IDS.contains(state.auraId()) ? state.auraId() : null;
        if (state != null && state.perAura() != null) {
            state.perAura().forEach((id, s) -> {
                if (s != null && IDS.contains(id)) {
                    // Entries with an unknown id or null settings are dropped; the rest are
                    // rebuilt field by field into new Settings values.
                    SETTINGS.put(id, new AuraEffects.Settings(s.size(), s.speed(), s.density(), s.color()));
                }
            });
        }
    }

    /**
     * Runs under the lock of its synchronized callers, equip and setSettings. It writes a copy of
     * the map.
     */
    private static void save() {
        VeloServerClient.syncSoon();
        ConfigManager.save("cosmetics-aura", new EquipState(equippedId, new HashMap<>(SETTINGS)));
        Loadouts.changed();
    }

    public static List<AuraType> catalog() {
        List<AuraType> out = new ArrayList<>();
        for (String id : IDS) {
            Optional<CosmeticsCatalog.Item> item = CosmeticsCatalog.item(ITEM_PREFIX + id);
            String[] fallback = FALLBACK.get(id);
            // The default accent comes from the kind's colour at default settings, forced opaque
            // by OR-ing in 0xFF000000. It is used for fallback entries and for store items without
            // an accent.
            int accent = 0xFF000000 | AuraEffects.accent(AuraEffects.kind(id), AuraEffects.Settings.DEFAULT);
            out.add(item.map(i -> new AuraType(id, i.name(), i.description(), i.price(), i.inStore(), i.accent() != null ? i.accent() : accent))
                    .orElse(new AuraType(id, fallback[0], fallback[1], 2000, false, accent)));
        }
        return out;
    }

    public static List<AuraType> forSale() {
        return catalog().stream().filter(AuraType::inStore).toList();
    }

    /**
     * Rebuilds the full catalog on each call; a null or unknown id yields an empty Optional.
     */
    public static Optional<AuraType> type(String id) {
        return catalog().stream().filter(t -> t.id().equals(id)).findFirst();
    }

    public static boolean owns(String id) {
        if (id == null) {
            return false;
        }
        load();
        // Until the store wallet has loaded, the equipped aura counts as owned, so it still shows
        // before ownership data arrives.
        return StoreClient.owns(ITEM_PREFIX + id) || (!StoreClient.walletLoaded() && id.equals(equippedId));
    }

    public static synchronized String equippedId() {
        load();
        return equippedId;
    }

    public static synchronized boolean equip(String id) {
        load();
        // A null id unequips and needs no ownership check; a non-null id must be known and owned.
        if (id != null && (!IDS.contains(id) || !owns(id))) {
            return false;
        }
        equippedId = id;
        save();
        return true;
    }

    public static synchronized AuraEffects.Settings settings(String id) {
        load();
        AuraEffects.Settings s = id == null ? null : SETTINGS.get(id);
        // Auras with no stored settings report the defaults.
        return s != null ? s : AuraEffects.Settings.DEFAULT;
    }

    public static synchronized void setSettings(String id, AuraEffects.Settings value) {
        load();
        if (id == null) {
            return;
        }
        // Setting null or the defaults removes the entry, which keeps only non-default settings on
        // disk.
        if (value == null || value.equals(AuraEffects.Settings.DEFAULT)) {
            SETTINGS.remove(id);
        } else {
            SETTINGS.put(id, value);
        }
        save();
    }

    /**
     * Previews are not persisted and do not trigger a save or sync.
     */
    public static void setPreview(String id) {
        previewId = id;
        previewActive = true;
    }

    public static void clearPreview() {
        previewActive = false;
        previewId = null;
    }

    public static Worn wornByLocalPlayer() {
        // An active preview wins even when the "aura-cosmetics" module is off. Otherwise the
        // equipped aura shows only while that module is on.
        String id = previewActive ? previewId : (CapeManager.moduleOn("aura-cosmetics") ? equippedId() : null);
        // A previewed aura skips the ownership check; an active preview with a null id shows
        // nothing.
        if (id == null || !(previewActive || owns(id))) {
            return null;
        }
        return new Worn(id, settings(id));
    }

    public static String networkValue() {
        String id = equippedId();
        // Sends nothing when no aura is equipped or it is not owned. Otherwise it sends, for
        // example, "ember;" followed by the encoded settings.
        return id == null || !owns(id) ? null : id + ";" + settings(id).encode();
    }

    public static Worn parseNetworkValue(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String[] parts = value.split(";");
        // An unknown id gives null. With fewer than four fields after the id, the aura is still
        // worn, but with default settings decoded from nothing.
        if (!IDS.contains(parts[0])) {
            return null;
        }
        return new Worn(parts[0], parts.length >= 5 ? AuraEffects.Settings.decode(parts, 1) : AuraEffects.Settings.DEFAULT);
    }

    public static synchronized AuraEffects.Emitter emitter(Object key, AuraEffects.Kind kind) {
        AuraEffects.Emitter emitter = EMITTERS.get(key);
        // A key whose aura kind changed gets a fresh emitter in place of the old one.
        if (emitter == null || emitter.kind() != kind) {
            emitter = new AuraEffects.Emitter(kind);
            EMITTERS.put(key, emitter);
        }
        // Once more than 8 emitters exist, every one other than the one being returned is evicted
        // if unused for over 5 seconds. If all of them are recent, the map can stay above 8.
        if (EMITTERS.size() > 8) {
            long now = System.nanoTime();
            Iterator<AuraEffects.Emitter> it = EMITTERS.values().iterator();
            while (it.hasNext()) {
                AuraEffects.Emitter e = it.next();
                if (e != emitter && now - e.lastNanos() > 5_000_000_000L) {
                    it.remove();
                }
            }
        }
        return emitter;
    }

}
