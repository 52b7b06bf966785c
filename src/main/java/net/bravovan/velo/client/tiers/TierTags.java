package net.bravovan.velo.client.tiers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11719;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_5250;
import net.bravovan.velo.client.modules.pvp.TierTaggerModule;
import net.bravovan.velo.client.pvp.PvpCompat;

/** Builds the Velo pill shown in the nametag and/or tab list. */
@Environment(EnvType.CLIENT)
public final class TierTags {
    /** Codepoints in the tiers font, one per gamemode. */
    private static final Map<String, String> ICONS = Map.ofEntries(
            Map.entry("sword", "\ue300"),     Map.entry("axe", "\ue301"),            Map.entry("mace", "\ue302"),
            Map.entry("crystal", "\ue303"),   Map.entry("pot", "\ue304"),            Map.entry("neth_pot", "\ue305"),
            Map.entry("smp", "\ue306"),       Map.entry("uhc", "\ue307"),            Map.entry("minecart", "\ue310"),
            Map.entry("dia_smp", "\ue311"),   Map.entry("og_vanilla", "\ue312"),     Map.entry("bed", "\ue313"),
            Map.entry("bow", "\ue314"),       Map.entry("speed", "\ue315"),          Map.entry("debuff", "\ue316"),
            Map.entry("creeper", "\ue317"),   Map.entry("trident", "\ue318"),        Map.entry("manhunt", "\ue319"),
            Map.entry("elytra", "\ue31a"),    Map.entry("dia_crystal", "\ue31b")
    );
    /**
     * Used for any mode that has no entry in ICONS.
     */
    private static final String FALLBACK_ICON = "\ue31f";

    /** Tier colors, tier 1 first: the high variant, then the low one. */
    private static final int[][] COLORS = {
            {0xF2C14E, 0xD9AE4C}, // 1
            {0xD5DBE3, 0xAEB6C1}, // 2
            {0xEA9B5F, 0xC9845A}, // 3
            {0x86D49A, 0x6DB383}, // 4
            {0x8FB1E3, 0x7893BF}  // 5
    };
    private static final int RETIRED = 0x9A9A9A;
    private static final int SEPARATOR = 0x6E6E6E;

    /** Name text seen last time, plus the tier-data generation and the settings it was
     *  rendered with: while all three still match, the same component is returned
     *  instead of being rebuilt. */
    private @Environment(EnvType.CLIENT) record Cached(class_2561 base, int generation, int settings, class_2561 result) {}

    /**
     * Kept separate from TAB because the same player can be decorated both ways, and each cache
     * holds its own base.
     */
    private static final Map<UUID, Cached> NAME_TAGS = new ConcurrentHashMap<>();
    private static final Map<UUID, Cached> TAB = new ConcurrentHashMap<>();

    private TierTags() {}

    /** The name as it should render now - {@code base} itself when tagging is off. */
    public static class_2561 decorate(class_2561 base, UUID uuid, boolean tab) {
        TierTaggerModule m = TierTaggerModule.active();
        if (m == null || base == null || uuid == null || !(tab ? m.tabList() : m.nameTags())) return base;
        // When ownUuid() is null, for example with no local player, equals() is false and the
        // player's own name still gets tagged.
        if (!m.showOwn() && uuid.equals(ownUuid())) return base;

        // Names are redrawn often; identity-match the input name before rebuilding the tag.
        Map<UUID, Cached> cache = tab ? TAB : NAME_TAGS;
        int gen = TierData.generation();
        int settings = TierTaggerModule.settingsVersion;
        Cached c = cache.get(uuid);
        // The match on base is by reference, so a name that is rebuilt each frame, even with equal
        // text, always misses and gets tagged again.
        if (c != null && c.base() == base && c.generation() == gen && c.settings() == settings) {
            TierData.get(uuid); // still looks the player up, as an uncached call would
            return c.result();
        }

        class_2561 result = build(base, uuid, m);
        // Clearing the whole map is cheaper than evicting one entry; every player simply rebuilds
        // on the next call, so the size stays near 2000 without any per-entry bookkeeping.
        if (cache.size() > 2000) cache.clear(); // bounds growth
        cache.put(uuid, new Cached(base, gen, settings, result));
        return result;
    }

    private static class_2561 build(class_2561 base, UUID uuid, TierTaggerModule m) {
        TierData.Player p = TierData.get(uuid);
        // Players without tier data, or with no tier that can be shown, keep their plain name.
        if (p == null) return base;

        Map<String, TierData.Tier> list = m.subTiers() ? p.subtiers() : p.pvptiers();
        TierData.Tier tier = pick(list, m.modeKey(), m.retired());
        if (tier == null) return base;

        class_5250 tag = class_2561.method_43473();
        if (m.icon()) {
            tag.method_10852(icon(tier.mode()));
            tag.method_10852(class_2561.method_43470(" "));
        }
        tag.method_10852(label(tier));
        // Show the peak only when it is actually better than the current rank - strictly
        // higher, or the same tier but high against a low.
        if (m.peak() && (tier.peak() < tier.tier()
                || (tier.peak() == tier.tier() && tier.peakHigh() && !tier.high()))) {
            // The peak is clamped into 1..5 so it can index COLORS; a peak of 0 reads as 1 and a
            // peak of 7 reads as 5.
            int pt = Math.max(1, Math.min(5, tier.peak()));
            tag.method_10852(class_2561.method_43470(" (" + (tier.peakHigh() ? "HT" : "LT") + pt + ")")
                    .method_10862(class_2583.field_24360.method_36139(COLORS[pt - 1][tier.peakHigh() ? 0 : 1])));
        }

        class_5250 out = class_2561.method_43473();
        class_2561 separator = class_2561.method_43470(" | ").method_10862(class_2583.field_24360.method_36139(SEPARATOR));
        if (m.before()) out.method_10852(tag).method_10852(separator).method_10852(base);
        else out.method_10852(base).method_10852(separator).method_10852(tag);
        return out;
    }

    /** The gamemode icon alone, in the tiers font. */
    public static class_2561 icon(String mode) {
        return class_2561.method_43470(ICONS.getOrDefault(mode, FALLBACK_ICON)).method_10862(iconStyle());
    }

    /** The tier label alone, bold and colored ("LT2", "RHT1"). */
    public static class_2561 label(TierData.Tier tier) {
        // Out-of-range tiers are clamped the same way, so a tier of 9 shows as "LT5" or "HT5"
        // rather than failing.
        int t = Math.max(1, Math.min(5, tier.tier()));
        int color = color(tier);
        String label = (tier.retired() ? "R" : "") + (tier.high() ? "HT" : "LT") + t;
        return class_2561.method_43470(label).method_10862(class_2583.field_24360.method_36139(color).method_10982(true));
    }

    /** The pill's color: every tier has its own, the retired ones are gray. */
    public static int color(TierData.Tier tier) {
        int t = Math.max(1, Math.min(5, tier.tier()));
        // COLORS is indexed by tier minus one, with column 0 for high and column 1 for low; tier 2
        // low gives 0xAEB6C1.
        return tier.retired() ? RETIRED : COLORS[t - 1][tier.high() ? 0 : 1];
    }

    private static UUID ownUuid() {
        class_1309 self = PvpCompat.localPlayer();
        return self == null ? null : PvpCompat.uuid(self);
    }

    /** The mode's tier, or - without a preference - the player's best one. */
    private static TierData.Tier pick(Map<String, TierData.Tier> list, String mode, boolean retired) {
        if (list == null || list.isEmpty()) return null;
        if (mode != null) {
            TierData.Tier t = list.get(mode);
            // An explicit mode never falls back to another mode: a missing entry, or a retired one
            // while retired tiers are hidden, shows no tag.
            return t == null || t.retired() && !retired ? null : t;
        }
        // The loop keeps a non-retired tier over any retired one, and among tiers of equal retired
        // state keeps the lowest score; on a tie the first one seen stays.
        TierData.Tier best = null; // current ranks beat retired; a lower score beats a higher one
        for (TierData.Tier t : list.values()) {
            if (t.retired() && !retired) continue;
            if (best == null || best.retired() && !t.retired()
                    || best.retired() == t.retired() && t.score() < best.score()) best = t;
        }
        return best;
    }

    private static class_2583 iconStyle() {
        class_2960 fontId = class_2960.method_60655("velo-client", "tiers");
        return class_2583.field_24360.method_27704(new class_11719.class_11721(fontId));
    }
}
