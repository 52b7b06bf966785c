package net.bravovan.velo.client.cosmetics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.client.cosmetics.wear.WearManager;
import net.bravovan.velo.client.namestyle.NameStyles;
import net.bravovan.velo.client.skins.SkinLibrary;
import net.bravovan.velo.config.VeloPaths;

/**
 * Saved outfits: one click wears a whole combination of cosmetics at once.
 *
 * Features with equipped state of their own can ride along by registering an
 * {@link #registerExtra extra}.
 */
@Environment(EnvType.CLIENT)
public final class Loadouts {

    /**
     * One saved look.
     *
     * @param name          the loadout's name
     * @param cape          id of the worn cape, or {@code null} for none
     * @param wings         id of the worn wings, or {@code null} for none
     * @param aura          id of the worn aura, or {@code null} for none
     * @param wingsSettings the wings' settings as worn
     * @param auraSettings  the aura's settings as worn
     * @param nameStyle an encoded {@link net.bravovan.velo.client.namestyle.NameStyle}
     * @param nameStyleOn whether the name style was on
     * @param wear  bodywear slot name to id (only what's worn)
     * @param wearColors   id to tint as worn (non-zero values only)
     * @param wearOffsets  id to offset as worn (non-zero values only)
     * @param wearDepths   id to depth as worn (non-zero values only)
     * @param killFx kill effect id, or empty for none worn
     * @param skin   id of the worn skin
     * @param extras registered extras ({@link #registerExtra}): key to value
     */
    @Environment(EnvType.CLIENT)
    public record Loadout(String name, String cape, String wings, String aura,
                          net.bravovan.velo.client.cosmetics.wings.WingsManager.Settings wingsSettings,
                          net.bravovan.velo.client.cosmetics.aura.AuraEffects.Settings auraSettings,
                          String nameStyle, Boolean nameStyleOn,
                          Map<String, String> wear, Map<String, Integer> wearColors,
                          Map<String, Integer> wearOffsets, Map<String, Integer> wearDepths,
                          String killFx, String skin,
                          Map<String, String> extras) {

        /**
         * Builds the record from live manager state; the wear maps are copied into sorted maps so
         * equal looks compare equal and serialize in a stable order.
         */
        static Loadout current(String name) {
            String wings = net.bravovan.velo.client.cosmetics.wings.WingsManager.equippedId();
            String aura = net.bravovan.velo.client.cosmetics.aura.AuraManager.equippedId();
            Map<String, String> wear = WearManager.equippedAll();
            Map<String, Integer> colors = new java.util.TreeMap<>();
            Map<String, Integer> offsets = new java.util.TreeMap<>();
            Map<String, Integer> depths = new java.util.TreeMap<>();
            // Only worn ids get tunings saved, so a tuning on an item no longer worn is dropped
            // from the loadout.
            for (String id : wear.values()) {
                putNonZero(colors, id, WearManager.color(id));
                putNonZero(offsets, id, WearManager.offset(id));
                putNonZero(depths, id, WearManager.depth(id));
            }
            String killFx = net.bravovan.velo.client.cosmetics.killfx.KillFxManager.equippedId();
            // a skin still uploading counts as the one being worn
            String skin = Loadouts.wantedSkin != null
                    ? Loadouts.wantedSkin : SkinLibrary.equippedId();
            // The cape is the only part read through an Optional; an empty one is saved as null,
            // meaning no cape.
            return new Loadout(name,
                    net.bravovan.velo.client.cosmetics.CapeManager.equipped().map(net.bravovan.velo.client.cosmetics.CapeDefinition::id).orElse(null),
                    wings,
                    aura,
                    // no wings or aura worn saves no settings
                    wings == null ? null : net.bravovan.velo.client.cosmetics.wings.WingsManager.settings(wings),
                    aura == null ? null : net.bravovan.velo.client.cosmetics.aura.AuraManager.settings(aura),
                    NameStyles.own().encode(),
                    NameStyles.ownEnabled(),
                    new java.util.TreeMap<>(wear),
                    colors, offsets, depths,
                    killFx == null ? "" : killFx,
                    skin,
                    Loadouts.currentExtras());
        }

        // only tunings that moved off zero are saved
        private static void putNonZero(Map<String, Integer> map, String id, int value) {
            if (value != 0) map.put(id, value);
        }

        /** True when the saved cosmetics are all currently on. */
        public boolean isWorn() {
            // Each null field here stands for "not saved" and is skipped, so a loadout from an
            // older file still counts as worn when the fields it has match.
            String wornWings = net.bravovan.velo.client.cosmetics.wings.WingsManager.equippedId();
            String wornAura = net.bravovan.velo.client.cosmetics.aura.AuraManager.equippedId();
            return Objects.equals(cape, net.bravovan.velo.client.cosmetics.CapeManager.equipped().map(net.bravovan.velo.client.cosmetics.CapeDefinition::id).orElse(null))
                    && Objects.equals(wings, wornWings)
                    && Objects.equals(aura, wornAura)
                    && (wingsSettings == null || wings == null
                            || wingsSettings.equals(net.bravovan.velo.client.cosmetics.wings.WingsManager.settings(wings)))
                    && (auraSettings == null || aura == null
                            || auraSettings.equals(net.bravovan.velo.client.cosmetics.aura.AuraManager.settings(aura)))
                    && (nameStyleOn == null
                    || nameStyleOn == NameStyles.ownEnabled()
                    && (!nameStyleOn || Objects.equals(nameStyle, NameStyles.own().encode())))
                    && (wear == null || wear.equals(WearManager.equippedAll()))
                    && (killFx == null || killFx.equals(Objects.requireNonNullElse(
                            net.bravovan.velo.client.cosmetics.killfx.KillFxManager.equippedId(), "")))
                    && (skin == null || skin.equals(Loadouts.wantedSkin != null
                            ? Loadouts.wantedSkin : SkinLibrary.equippedId()))
                    && Loadouts.extrasWorn(extras);
        }
    }

    /** A module-owned loadout value: how to read it and how to wear it. */
    @Environment(EnvType.CLIENT)
    private record Extra(java.util.function.Supplier<String> current,
                         java.util.function.Consumer<String> wear) {}

    /**
     * Insertion order decides the order extras are worn in; registration is not synchronized, so
     * it belongs to startup.
     */
    private static final Map<String, Extra> EXTRAS = new java.util.LinkedHashMap<>();

    /**
     * Holds the skin id an upload is still putting on; written from the wearing thread and cleared
     * by a skin change, hence volatile.
     */
    private static volatile String wantedSkin;

    /**
     * Lets a module save and wear one value of its own in every loadout.
     */
    public static void registerExtra(String key,
                                     java.util.function.Supplier<String> current,
                                     java.util.function.Consumer<String> wear) {
        // Registering the same key again replaces the earlier extra.
        EXTRAS.put(key, new Extra(current, wear));
    }

    private static Map<String, String> currentExtras() {
        // With no extras registered the record stores null rather than an empty map, which
        // extrasWorn treats as nothing to check.
        if (EXTRAS.isEmpty()) return null;
        Map<String, String> out = new TreeMap<>();
        EXTRAS.forEach((key, extra) -> out.put(key,
                Objects.requireNonNullElse(extra.current().get(), "")));
        return out;
    }

    /** An extra the loadout didn't save counts as worn. */
    private static boolean extrasWorn(Map<String, String> extras) {
        // Extras registered after a loadout was saved have no entry in it and are skipped below.
        if (extras == null) return true;
        for (Map.Entry<String, Extra> e : EXTRAS.entrySet()) {
            String saved = extras.get(e.getKey());
            if (saved != null && !saved.equals(
                    Objects.requireNonNullElse(e.getValue().current().get(), "")))
                return false;
        }
        return true;
    }

    /** A skin change clears any skin a loadout is still putting on. */
    public static void skinChanged(String id) {
        // The upload finished or the player picked another skin by hand, so from now on the
        // library's equipped skin is the worn one.
        Loadouts.wantedSkin = null;
        Loadouts.changed();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final AtomicBoolean SYNC_PENDING = new AtomicBoolean();

    private Loadouts() {}

    private static Path file() {
        return VeloPaths.config().resolve("loadouts.json");
    }

    private static Path activeFile() {
        return VeloPaths.accountConfig("loadout-active.txt");
    }

    // set while a loadout is being put on
    private static volatile boolean wearing;
    // loadouts.json is re-read only when its modification time changes
    private static java.util.List<Loadout> cached;
    private static long cachedStamp = -1;
    // set when loadouts.json exists but could not be read, so it is not written over
    private static boolean unreadable;

    public static synchronized java.util.List<Loadout> all() {
        long stamp;
        try {
            // A missing file gives stamp 0, which also means an empty list; a failed stat gives 0
            // too, so a read error reads as no loadouts.
            stamp = Files.exists(file()) ? Files.getLastModifiedTime(file()).toMillis() : 0L;
        } catch (Exception e) {
            stamp = 0L;
        }
        // A changed modification time, including an edit made outside the client, forces a
        // re-read.
        if (cached == null || stamp != cachedStamp) {
            cachedStamp = stamp;
            cached = new ArrayList<>();
            unreadable = false;

            try {
                // Parse errors are swallowed below, which leaves an empty cache until the file's
                // stamp changes again.
                if (stamp != 0)
                {
                    java.util.List<Loadout> read = GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8),
                            new com.google.gson.reflect.TypeToken<List<Loadout>>() {
                            }.getType());
                    if (read != null)
                        read.stream().filter(l -> l != null && l.name() != null).forEach(cached::add);
                }
            } catch (Exception ignored) {
                unreadable = true;
            }
        }
        // Callers get an immutable snapshot and cannot alter the cache.
        return java.util.List.copyOf(cached);
    }

    private static synchronized void write(java.util.List<Loadout> list) {
        // The cache is updated even when the write fails, so this session keeps seeing the list
        // until the file's stamp moves.
        cached = new ArrayList<>(list);
        // A file that could not be read is left on disk rather than replaced.
        if (unreadable) return;

        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(list), StandardCharsets.UTF_8);
            // Recording the stamp of our own write stops the next all() from re-reading the file
            // it just wrote.
            cachedStamp = Files.getLastModifiedTime(file()).toMillis();

        } catch (Exception ignored) {
        }
    }

    /** Saves the exact combination currently worn. */
    public static String saveCurrent() {
        List<Loadout> list = new ArrayList<>(Loadouts.all());

        // Starts at size+1 and counts up past taken names, ignoring case: with "Look 1" and "Look
        // 3" saved, the first try is "Look 3", so the result is "Look 4".
        int n = list.size() + 1;
        while (true) {
            String candidate = "Look " + n;
            if (list.stream().noneMatch(l -> l.name().equalsIgnoreCase(candidate)))
                break;
            n++;
        }
        String name = "Look " + n;

        list.add(Loadout.current(name));
        write(list);
        setActive(name);
        return name;
    }

    /**
     * A worn option changed: after a short delay, the current look is written
     * into the active loadout.
     */
    public static void changed() {
        // nothing to do while a loadout is being put on or a sync is already queued
        if (wearing || !SYNC_PENDING.compareAndSet(false, true)) return;
        // Changes within 150 ms collapse into one sync; the body runs on the client thread, where
        // the managers are read.
        java.util.concurrent.CompletableFuture.delayedExecutor(
                        150, java.util.concurrent.TimeUnit.MILLISECONDS)
                .execute(() -> class_310.method_1551().execute(() -> {
                    // The flag is cleared before syncing so a change made during the sync queues
                    // another one.
                    SYNC_PENDING.set(false);
                    // a loadout may have started being put on in the meantime
                    if (!wearing) syncActive();
                }));
    }

    private static void syncActive() {
        String name = Loadouts.active();
        // An empty name means no loadout is active, so there is nothing to keep in step.
        if (name.isEmpty()) return;

        List<Loadout> list = new ArrayList<>(Loadouts.all());

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).name().equals(name)) {
                Loadout now = Loadout.current(name);
                // Writing only on a real difference avoids touching the file, and its stamp, for
                // no-op changes.
                if (!now.equals(list.get(i))) {
                    list.set(i, now);
                    write(list);
                }
                return;
            }
        }
    }

    public static String active() {
        try {
            // Stripped so trailing whitespace from a hand edit still matches a loadout name.
            return Files.exists(activeFile()) ? Files.readString(activeFile(), StandardCharsets.UTF_8).strip() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Wears a saved loadout. Cosmetics that can't be put on are reported
     * rather than aborting the rest.
     *
     * @return the cosmetics it could not put on
     */
    public static java.util.List<String> wear(Loadout loadout) {
        // Blocks changed() from syncing the half-worn state back into the active loadout while the
        // managers fire change events.
        wearing = true;
        try {
            return wearNow(loadout);
        } finally {
            wearing = false;
        }
    }

    private static java.util.List<String> wearNow(Loadout loadout) {
        List<String> missing = new ArrayList<>();

        // no loadout counts as active while this one is being put on
        setActive("");

        // drop any previews first
        net.bravovan.velo.client.cosmetics.CapeManager.clearPreviewOverride();
        // Previews are cleared so the equips below are not hidden behind a preview.
        net.bravovan.velo.client.cosmetics.wings.WingsManager.clearPreview();
        net.bravovan.velo.client.cosmetics.aura.AuraManager.clearPreview();

        if (loadout.cape() == null) net.bravovan.velo.client.cosmetics.CapeManager.unequip();
        else {
            // The library is loaded before the lookup so a cape saved on disk is not reported
            // missing just because it was not loaded yet.
            net.bravovan.velo.client.cosmetics.CapeManager.loadLibrary();

            if (net.bravovan.velo.client.cosmetics.CapeManager.library().containsKey(loadout.cape()))
                net.bravovan.velo.client.cosmetics.CapeManager.equip(loadout.cape());

            else missing.add("cape");
        }

        // Settings go in before the equip so the wings appear with the saved settings; equip(null)
        // takes them off.
        if (loadout.wings() != null && loadout.wingsSettings() != null)
            net.bravovan.velo.client.cosmetics.wings.WingsManager.setSettings(loadout.wings(), loadout.wingsSettings());

        if (!net.bravovan.velo.client.cosmetics.wings.WingsManager.equip(loadout.wings()))
            missing.add("wings \"" + loadout.wings() + "\"");

        if (loadout.aura() != null && loadout.auraSettings() != null)
            net.bravovan.velo.client.cosmetics.aura.AuraManager.setSettings(loadout.aura(), loadout.auraSettings());

        if (!net.bravovan.velo.client.cosmetics.aura.AuraManager.equip(loadout.aura()))
            missing.add("aura \"" + loadout.aura() + "\"");

        // the style is only switched on for plus accounts
        if (loadout.nameStyleOn() != null) {
            // A style that fails to decode keeps the current style, but the on/off flag is still
            // applied.
            net.bravovan.velo.client.namestyle.NameStyle style =
                    net.bravovan.velo.client.namestyle.NameStyle.decode(loadout.nameStyle());
            NameStyles.save(style == null ? NameStyles.own() : style,
                    loadout.nameStyleOn() && NameStyles.plus());
        }

        // every slot is set from the loadout, empty ones included
        if (loadout.wear() != null) {
            // Slots missing from the map get equip(slot, null), clearing them.
            WearManager.clearPreview();
            for (String slot : WearManager.SLOTS) {
                String id = loadout.wear().get(slot);
                // tunings are applied before the equip
                if (id != null) {
                    var colors = loadout.wearColors();
                    var offsets = loadout.wearOffsets();
                    var depths = loadout.wearDepths();
                    // Tunings not in the maps reset to 0, matching how only non-zero values are
                    // saved.
                    WearManager.setColor(id, colors == null ? 0
                            : colors.getOrDefault(id, 0));
                    WearManager.setOffset(id, offsets == null ? 0
                            : offsets.getOrDefault(id, 0));
                    WearManager.setDepth(id, depths == null ? 0
                            : depths.getOrDefault(id, 0));
                }
                if (!WearManager.equip(slot, id)) missing.add("bodywear \"" + id + "\"");
            }
        }

        // null: no kill effect saved, leave it alone; empty: none worn
        if (loadout.killFx() != null) {
            // An empty string becomes equip(null), which takes the kill effect off.
            String fx = loadout.killFx().isEmpty() ? null : loadout.killFx();
            if (!net.bravovan.velo.client.cosmetics.killfx.KillFxManager.equip(fx)) missing.add("kill effect \"" + fx + "\"");
        }

        // a loadout without a skin leaves the current one; the upload runs off
        // the calling thread
        if (loadout.skin() != null && !loadout.skin().equals(SkinLibrary.equippedId())) {
            SkinLibrary.Skin skin = SkinLibrary.all().stream()
                    .filter(s -> s.id().equals(loadout.skin())).findFirst().orElse(null);
            if (skin == null) missing.add("skin");
            else {
                // Set before the upload starts so a save or sync during the upload records this
                // skin.
                Loadouts.wantedSkin = skin.id();
                // The upload runs on a virtual thread; a failure is only logged and is not part of
                // the returned list.
                Thread.ofVirtual().start(() -> {
                    try {
                        net.bravovan.velo.client.gui.VeloSkinsScreen.upload(skin);
                    } catch (Exception e) {
                        net.bravovan.velo.BravoVan.LOGGER.info(
                                "Loadout \"{}\": couldn't change the skin: {}", loadout.name(), e.getMessage());
                    }
                });
            }
        }

        if (loadout.extras() != null) {
            EXTRAS.forEach((key, extra) -> {
                String value = loadout.extras().get(key);
                // Extras with no saved value are left as they are.
                if (value != null) extra.wear().accept(value);
            });
        }

        net.bravovan.velo.client.network.VeloServerClient.syncSoon();
        // Set last so nothing counts as active while the loadout is partly worn, even if some
        // parts were missing.
        setActive(loadout.name());
        if (!missing.isEmpty())
            net.bravovan.velo.BravoVan.LOGGER.info("Loadout \"{}\": couldn't put on {}", loadout.name(), missing);

        return missing;
    }

    /** Rewrites one loadout with the current look. */
    public static void update(String name) {
        List<Loadout> list = new ArrayList<>(Loadouts.all());
        // Entries with a different name pass through unchanged; if none matches, the file is
        // rewritten as is.
        list.replaceAll(l -> l.name().equals(name) ? Loadout.current(name) : l);
        write(list);
    }

    public static void delete(String name) {
        List<Loadout> list = new ArrayList<>(Loadouts.all());
        list.removeIf(l -> l.name().equals(name));
        write(list);
    }

    /** Empty (the persisted "") means no loadout is worn. */
    private static void setActive(String name) {
        try {
            Files.createDirectories(activeFile().getParent());
            // A null name is stored as empty, the same as no loadout worn.
            Files.writeString(activeFile(), name == null ? "" : name, StandardCharsets.UTF_8);

        } catch (Exception ignored) {
        }
    }

}
