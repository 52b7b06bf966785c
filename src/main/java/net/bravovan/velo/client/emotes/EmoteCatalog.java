package net.bravovan.velo.client.emotes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;
import net.bravovan.velo.config.VeloPaths;

/**
 * Emote state: what exists, what's owned, and which emote is bound to which
 * wheel slot.
 */
@Environment(EnvType.CLIENT)
public final class EmoteCatalog {
    /** Item-id prefix marking an emote. */
    public static final String ITEM_PREFIX = "emote_";
    /** Number of emote wheel slots. */
    public static final int SLOTS = 8;

    private static final int DEFAULT_ACCENT = 0xFF8B7CF6;

    /**
     * An emote as listed by the backend or the bundled library.
     * {@code inStore} is whether it's on sale right now; an owned one that
     * isn't still plays.
     */
    @Environment(EnvType.CLIENT)
    public record EmoteType(String id, String name, String description, int price, boolean inStore,
                            int accent) {
        public String itemId() { return ITEM_PREFIX + id; }
    }

    private EmoteCatalog() {}

    /**
     * Emotes from the backend catalog and looked-up items, then any bundled
     * emote not already listed.
     */
    public static List<EmoteType> catalog() {
        // The insertion order follows the backend catalog first, then looked-up items, then
        // bundled emotes. Where ids clash, the first entry wins.
        Map<String, EmoteType> out = new LinkedHashMap<>();
        for (CosmeticsCatalog.Item item : CosmeticsCatalog.items()) add(out, item);
        for (CosmeticsCatalog.Item item : CosmeticsCatalog.lookedUp()) add(out, item);
        EmoteLibrary.bundledNames().forEach((id, name) ->
                out.putIfAbsent(id, new EmoteType(id, name, "", 0, false, DEFAULT_ACCENT)));
        return new ArrayList<>(out.values());
    }

    private static void add(Map<String, EmoteType> out, CosmeticsCatalog.Item item) {
        // An item is only taken as an emote when both its type and its id prefix agree.
        if (!"emote".equals(item.type()) || !item.id().startsWith(ITEM_PREFIX)) return;
        String id = item.id().substring(ITEM_PREFIX.length());
        out.putIfAbsent(id, new EmoteType(id, item.name(), item.description(), item.price(),
                item.inStore(), item.accent() != null ? item.accent() : DEFAULT_ACCENT));
    }

    /** Emotes currently in the store. */
    public static List<EmoteType> forSale() {
        return catalog().stream().filter(EmoteType::inStore).toList();
    }

    /** The catalog entry for an emote id, if any. */
    public static Optional<EmoteType> type(String id) {
        return catalog().stream().filter(t -> t.id().equals(id)).findFirst();
    }

    public static String name(String id) {
        // A null id gives an empty name. An id that isn't in the catalog shows up as the raw id.
        return id == null ? "" : type(id).map(EmoteType::name).orElse(id);
    }

    public static int accent(String id) {
        return type(id).map(EmoteType::accent).orElse(DEFAULT_ACCENT);
    }

    /** Whether this emote is playable: the store wallet, or (dev only) the unlock file. */
    public static boolean owns(String emoteId) {
        return emoteId != null
                && (net.bravovan.velo.client.network.StoreClient.owns(ITEM_PREFIX + emoteId)
                    || testUnlocked(emoteId));
    }

    private static long unlockStamp = Long.MIN_VALUE;
    private static Set<String> unlocked = Set.of();

    /**
     * Dev-build only: emote ids listed one per line in {@code emotes-unlocked.txt}
     * in the config folder; blank lines and {@code #} lines are skipped. The file
     * is re-read when its modification time changes.
     */
    private static boolean testUnlocked(String emoteId) {
        try {
            // Unlocking through the file only works when the mod's version string contains "-dev".
            boolean dev = FabricLoader.getInstance().getModContainer("velo-client")
                    .map(c -> c.getMetadata().getVersion().getFriendlyString().contains("-dev"))
                    .orElse(false);
            if (!dev) return false;
            java.nio.file.Path file = VeloPaths.config().resolve("emotes-unlocked.txt");
            // A missing file uses the stamp -1, so deleting the file clears the cache once.
            long stamp = java.nio.file.Files.exists(file)
                    ? java.nio.file.Files.getLastModifiedTime(file).toMillis() : -1L;
            if (stamp != unlockStamp) {
                unlockStamp = stamp;
                unlocked = stamp < 0 ? Set.of() :
                        Set.copyOf(java.nio.file.Files.readAllLines(file).stream()
                                .map(String::trim)
                                .filter(l -> !l.isEmpty() && !l.startsWith("#"))
                                .toList());
            }
            return unlocked.contains(emoteId);
        } catch (Exception | LinkageError ignored) { return false; }
    }

    /** Emote ids currently owned. */
    public static List<String> owned() {
        return catalog().stream().map(EmoteType::id).filter(EmoteCatalog::owns).toList();
    }

    /** Saved wheel state: which emote lives in which slot, and every emote seen owned. */
    @Environment(EnvType.CLIENT)
    private record WheelState(String[] slots, String[] known) {}

    private static String[] slots;
    /** Every emote we have ever seen owned. Auto-fill only places the ones
     * that are new since this snapshot, so a cleared slot stays cleared. */
    private static final java.util.Set<String> KNOWN = new java.util.LinkedHashSet<>();

    /** Forget the cached slots so they are read again from config. */
    public static synchronized void reloadFromDisk() {
        slots = null;
    }

    private static synchronized String[] slots() {
        if (slots == null) {
            WheelState s = net.bravovan.velo.config.ConfigManager.load(
                    "cosmetics-emotes", WheelState.class, new WheelState(null, null));
            // A saved array of any length is padded or trimmed to SLOTS. A missing state gives
            // all-empty slots.
            slots = s == null || s.slots() == null ? new String[SLOTS]
                    : java.util.Arrays.copyOf(s.slots(), SLOTS);
            // KNOWN is added to and never cleared, so calling reloadFromDisk keeps the emotes
            // already known.
            if (s != null && s.known() != null) KNOWN.addAll(java.util.Arrays.asList(s.known()));
        }
        return slots;
    }

    private static synchronized void save() {
        net.bravovan.velo.config.ConfigManager.save("cosmetics-emotes",
                new WheelState(slots().clone(), KNOWN.toArray(new String[0])));
    }

    /** Emote id bound to a slot, unowned treated as empty. */
    public static synchronized String slot(int index) {
        autoFill();
        String id = slots()[index];
        // A slot whose emote is no longer owned reads as empty, but the binding is kept.
        return owns(id) ? id : null;
    }

    /** Put {@code emoteId} in a slot. A slot that already held it takes this
     * slot's old emote, so each emote sits in one slot. */
    public static synchronized void setSlot(int index, String emoteId) {
        String[] s = slots();
        if (emoteId != null) {
            for (int i = 0; i < s.length; i++) {
                // This swap keeps each emote in only one slot. When a null is set, the slot is
                // simply cleared.
                if (emoteId.equals(s[i])) s[i] = s[index];
            }
        }
        s[index] = emoteId;
        save();
    }

    /** Which slot holds this emote, or -1. */
    public static synchronized int slotOf(String emoteId) {
        String[] s = slots();
        for (int i = 0; i < s.length; i++) if (emoteId != null && emoteId.equals(s[i])) return i;
        return -1;
    }

    /**
     * Once the wallet has loaded, places each newly owned emote that isn't
     * bound yet into the first empty or unowned slot.
     */
    private static void autoFill() {
        // Before the wallet loads, everything looks unowned, and recording that would mark nothing
        // as known.
        if (!net.bravovan.velo.client.network.StoreClient.walletLoaded()) return;
        String[] s = slots();
        boolean changed = false;
        // Only emotes not seen before are placed, so autoFill never refills
        // a slot the user has emptied.
        for (String emote : owned()) {
            // An emote goes into KNOWN even when no slot is free, so it won't be placed later
            // either.
            if (!KNOWN.add(emote)) continue;
            changed = true;
            // An emote that is already bound is only recorded, not moved.
            if (slotOf(emote) >= 0) continue;
            for (int i = 0; i < s.length; i++) {
                if (s[i] == null || !owns(s[i])) {
                    s[i] = emote;
                    break;
                }
            }
        }
        if (changed) save();
    }

}
