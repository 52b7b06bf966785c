package net.bravovan.velo.dev.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

/**
 * Records what is inside containers, ender chests and villager trades.
 *
 * A block or trader interaction is remembered briefly; a menu that opens
 * right after it is tied to that block or trader, snapshotted while open and
 * once more when it closes. A periodic scan drops containers that are gone
 * and records nearby work stations.
 */
@Environment(EnvType.CLIENT)
public final class StorageCapture {

    private StorageCapture() {}

    /** The reason the last menu was skipped, for display. */
    private static String lastSkip = "";
    /** The reason the last menu was skipped, for display. */
    public static String lastSkip() { return lastSkip; }

    /**
     * How long a block or trader interaction can still claim the next menu.
     */
    private static final long CLICK_WINDOW_MS = 2500L;
    private static final int SCAN_RADIUS = 8;
    // Price words in lore mark a server shop menu rather than a chest.
    private static final Pattern SHOP_WORDS = Pattern.compile(
            "(?i)(price|preis|\\bbuy\\b|kaufen|\\bsell\\b|verkauf|\\$\\s?\\d|\\d\\s?\\$|\u20ac"
                    + "|\\bcoins?\\b|münzen|balance|in stock|auf lager|purchase)");

    /** The work blocks recorded by the scan. */
    public static final Set<String> STATIONS = Set.of(
            "minecraft:crafting_table", "minecraft:furnace", "minecraft:blast_furnace",
            "minecraft:smoker", "minecraft:stonecutter", "minecraft:smithing_table",
            "minecraft:anvil", "minecraft:chipped_anvil", "minecraft:damaged_anvil",
            "minecraft:grindstone", "minecraft:loom", "minecraft:cartography_table",
            "minecraft:fletching_table", "minecraft:enchanting_table", "minecraft:brewing_stand",
            "minecraft:lectern", "minecraft:composter", "minecraft:cauldron",
            "minecraft:water_cauldron", "minecraft:lava_cauldron", "minecraft:powder_snow_cauldron",
            "minecraft:campfire", "minecraft:soul_campfire", "minecraft:crafter",
            "minecraft:beacon", "minecraft:ender_chest");

    // The last interaction, reported through StorageMc.onInteract.
    private static int[] lastBlock;
    private static long lastBlockTime;
    private static StorageMc.EntityInfo lastTrader;
    private static long lastTraderTime;

    // The menu currently being captured.
    private static net.minecraft.class_437 session;
    private static int[] sessionPos;
    private static boolean sessionEnder;
    private static StorageMc.EntityInfo sessionTrader;
    private static int sessionTicks;

    private static int scanTicks;

    public static void register() {
        StorageMc.onInteract(
                pos -> { lastBlock = pos; lastBlockTime = System.currentTimeMillis(); },
                trader -> { lastTrader = trader; lastTraderTime = System.currentTimeMillis(); });
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // A screen already being captured is not begun again when it re-inits.
            if (screen != session && StorageMemoryModule.active()) begin(screen);
            // The close hook is added for every screen, even ones not captured; end ignores any
            // that isn't the session.
            ScreenEvents.remove(screen).register(StorageCapture::end);
        });
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) c -> tick());
    }

    private static boolean recentClick() {
        return lastBlock != null && System.currentTimeMillis() - lastBlockTime < CLICK_WINDOW_MS;
    }

    private static void begin(net.minecraft.class_437 screen) {
        if (StorageMc.isMerchantScreen(screen)) {
            // The trader is consumed even when skipped, so one interaction can claim only one
            // menu.
            if (lastTrader == null || System.currentTimeMillis() - lastTraderTime > CLICK_WINDOW_MS) return;
            var trader = lastTrader;
            lastTrader = null;
            if (trader.npc()) {
                lastSkip = "Skipped a server NPC trader";
                return;
            }
            start(screen, null, false, trader);
            return;
        }
        if (!StorageMc.isContainerScreen(screen)) return;
        int slots = StorageMc.containerSlots(screen).size();
        if (recentClick()) {
            int[] pos = lastBlock;
            // Consumed here so a later unrelated menu can't be tied to the same block.
            lastBlock = null;
            if (StorageMc.isEnderChest(pos[0], pos[1], pos[2])) {
                // Ender chest contents are per player, so no position is kept; a menu that isn't
                // whole rows is not captured.
                if (slots % 9 == 0 && slots > 0) start(screen, pos, true, null);
                return;
            }
            int size = StorageMc.containerSize(pos[0], pos[1], pos[2]);
            if (size <= 0) {
                lastSkip = "Skipped a menu that wasn't opened from a container block";
                return;
            }
            int[] other = StorageMc.otherChestHalf(pos[0], pos[1], pos[2]);
            // The menu must match the block's size, or twice it for a double chest.
            if (slots != size && !(other != null && slots == size * 2)) {
                lastSkip = "Skipped a menu whose size doesn't match the block (" + slots + " vs " + size + " slots)";
                return;
            }
            start(screen, pos, false, null);
            return;
        }
        // Without a recent click, an ender chest is still recognised by its title key, stored
        // without a position.
        if ("container.enderchest".equals(StorageMc.titleKey(screen)) && slots % 9 == 0 && slots > 0) {
            start(screen, null, true, null);
        }
    }

    private static void start(net.minecraft.class_437 screen, int[] pos, boolean ender,
                              StorageMc.EntityInfo trader) {
        session = screen;
        sessionPos = pos;
        sessionEnder = ender;
        sessionTrader = trader;
        sessionTicks = 0;
        StorageHighlight.onContainerOpened(pos);
    }

    private static void end(net.minecraft.class_437 screen) {
        if (screen != session) return;
        // A menu closed within its first two ticks is not snapshotted on close.
        if (sessionTicks >= 2) snapshot();
        session = null;
        sessionTrader = null;
        sessionPos = null;
        StorageStore.flush(false);
    }

    private static void tick() {
        if (session != null) {
            sessionTicks++;
            // Snapshot shortly after opening, then every 10 ticks.
            if (sessionTicks == 3 || sessionTicks % 10 == 0) snapshot();
        }
        // The session count above keeps running even when the module is off.
        if (!StorageMemoryModule.active() || !StorageMc.inWorld()) return;
        // The scan runs once every 40 ticks.
        if (++scanTicks >= 40) {
            scanTicks = 0;
            scan();
        }
        StorageStore.flush(false);
    }

    private static void snapshot() {
        var w = StorageStore.current();
        if (w == null || session == null) return;
        String dim = StorageStore.here();
        long now = System.currentTimeMillis();

        if (sessionTrader != null) {
            List<StorageMc.Trade> trades = StorageMc.trades(session);
            // An empty offer list is skipped without ending the session, so a later tick can retry
            // once offers have arrived.
            if (trades.isEmpty()) return;
            var t = sessionTrader;
            boolean jobless = t.profession().endsWith(":none") || t.profession().endsWith(":nitwit");
            // A non-wandering trader without levels or without a real profession is taken for a plugin shop.
            if (!t.wandering() && (!StorageMc.merchantLeveled(session) || jobless)) {
                lastSkip = "Skipped a plugin shop trader";
                // Clearing the session stops later ticks and the close from snapshotting this
                // menu.
                session = null;
                return;
            }
            var trader = new StorageStore.Trader();
            trader.uuid = t.uuid();
            trader.dim = dim;
            trader.x = t.x();
            trader.y = t.y();
            trader.z = t.z();
            trader.profession = t.profession();
            trader.level = t.level();
            // Only a custom-named trader keeps its name.
            trader.name = t.named() ? t.name() : null;
            trader.wandering = t.wandering();
            trader.time = now;
            for (var trade : trades) {
                var offer = new StorageStore.Offer();
                offer.a = item(trade.first(), 0);
                offer.b = StorageMc.isEmpty(trade.second()) ? null : item(trade.second(), 0);
                offer.r = item(trade.result(), 0);
                offer.uses = trade.uses();
                offer.max = trade.maxUses();
                trader.offers.add(offer);
            }
            // Keyed by UUID, so a newer snapshot replaces the trader's older one.
            w.traders.put(trader.uuid, trader);
            StorageStore.markCurrentDirty();
            return;
        }

        List<net.minecraft.class_1799> stacks = StorageMc.containerSlots(session);
        String menu = menuReason(stacks);
        if (menu != null) {
            // A server menu replaces whatever was stored for this block.
            lastSkip = "Skipped a container that looks like a server menu (" + menu + ")";
            // An ender chest or position-less menu has nothing stored to remove.
            if (sessionPos != null)
                StorageStore.removeContainer(w, StorageStore.posKey(dim, sessionPos[0], sessionPos[1], sessionPos[2]));
            session = null;
            return;
        }
        List<StorageStore.Item> items = new ArrayList<>();
        for (var stack : stacks) if (!StorageMc.isEmpty(stack)) items.add(item(stack, 0));

        if (sessionEnder) {
            w.ender = items;
            w.enderTime = now;
            StorageStore.markCurrentDirty();
            return;
        }

        // Non-ender sessions always have a position here: the title-key path only starts ender
        // sessions.
        int[] pos = sessionPos;
        int[] other = StorageMc.otherChestHalf(pos[0], pos[1], pos[2]);
        // A double chest is stored once, under the clicked half.
        if (other != null) w.containers.remove(StorageStore.posKey(dim, other[0], other[1], other[2]));
        var c = new StorageStore.Container();
        c.dim = dim;
        c.x = pos[0];
        c.y = pos[1];
        c.z = pos[2];
        // A single chest stores null here.
        c.other = other;
        c.block = StorageMc.blockId(pos[0], pos[1], pos[2]);
        c.time = now;
        c.items = items;
        String key = StorageStore.posKey(dim, pos[0], pos[1], pos[2]);
        w.containers.put(key, c);
        // Seen again, so no longer gone.
        w.gone.remove(key);
        StorageStore.markCurrentDirty();
    }

    /**
     * Why these slots look like a server menu rather than a chest, or null:
     * enough items with price words in their lore, or several blank-named
     * glass pane fillers.
     */
    private static String menuReason(List<net.minecraft.class_1799> stacks) {
        int priced = 0, filler = 0, total = 0;
        for (var stack : stacks) {
            if (StorageMc.isEmpty(stack)) continue;
            total++;
            var lore = StorageMc.lore(stack);
            var custom = StorageMc.customName(stack);
            if (lore.stream().anyMatch(line -> SHOP_WORDS.matcher(line).find())) priced++;
            // Filler panes: glass panes with a blank custom name.
            if (custom != null && custom.isBlank() && StorageMc.itemId(stack).endsWith("glass_pane")) filler++;
        }
        // Needs at least three priced items and at least a third of all items: 3 of 9 qualifies, 3
        // of 10 doesn't.
        if (priced >= 3 && priced * 3 >= total) return priced + " priced items";
        if (filler >= 4) return "filler panes";
        return null;
    }

    /** An item, with nested contents described up to three levels deep. */
    static StorageStore.Item item(net.minecraft.class_1799 stack, int depth) {
        var it = new StorageStore.Item();
        it.id = StorageMc.itemId(stack);
        it.c = StorageMc.count(stack);
        it.n = StorageMc.customName(stack);
        it.m = StorageMc.itemModel(stack);
        var ench = StorageMc.enchants(stack);
        it.e = ench.isEmpty() ? null : ench;
        // Depth runs 0 to 3, so nesting is followed three levels below the top item; deeper
        // contents leave in as null.
        if (depth < 3) {
            List<StorageStore.Item> nested = new ArrayList<>();
            for (var n : StorageMc.nested(stack)) if (!StorageMc.isEmpty(n)) nested.add(item(n, depth + 1));
            it.in = nested.isEmpty() ? null : nested;
        }
        return it;
    }

    /** The player's inventory as an item list. */
    public static List<StorageStore.Item> inventory() {
        List<StorageStore.Item> out = new ArrayList<>();
        for (var stack : StorageMc.playerInventory()) if (!StorageMc.isEmpty(stack)) out.add(item(stack, 0));
        return out;
    }

    /**
     * Drops known containers near the player whose block is gone, and records
     * the work stations within SCAN_RADIUS.
     */
    private static void scan() {
        var w = StorageStore.current();
        double[] me = StorageMc.playerPos();
        String dim = StorageStore.here();
        if (w == null || me == null || dim == null) return;
        // Floor, not a cast alone, so negative coordinates round down: -0.5 goes to -1, not 0.
        int px = (int) Math.floor(me[0]), py = (int) Math.floor(me[1]), pz = (int) Math.floor(me[2]);
        boolean dirty = false;

        // Known containers nearby that are loaded but no longer a container.
        var known = w.containers.entrySet().iterator();
        while (known.hasNext()) {
            var c = known.next().getValue();
            // Only containers in this dimension within 12 blocks on every axis are checked; that
            // is wider than the station sweep.
            if (!dim.equals(c.dim) || Math.abs(c.x - px) > 12 || Math.abs(c.y - py) > 12 || Math.abs(c.z - pz) > 12)
                continue;
            // An unloaded chunk can't tell whether the block is gone, so the entry is kept.
            if (!StorageMc.loaded(c.x, c.y, c.z)) continue;
            // A negative size marks a position that is no longer a container; the time it went is
            // kept in gone.
            if (StorageMc.containerSize(c.x, c.y, c.z) < 0) {
                // The iterator's remove avoids a concurrent modification of the map being walked.
                known.remove();
                w.gone.put(StorageStore.posKey(c.dim, c.x, c.y, c.z), System.currentTimeMillis());
                dirty = true;
            }
        }

        // The station sweep around the player.
        long now = System.currentTimeMillis();
        for (int x = px - SCAN_RADIUS; x <= px + SCAN_RADIUS; x++)
            for (int z = pz - SCAN_RADIUS; z <= pz + SCAN_RADIUS; z++) {
                // Loading is checked once per column at the player's height.
                if (!StorageMc.loaded(x, py, z)) continue;
                // The sweep is a 17 by 17 by 17 cube, 4913 positions every scan.
                for (int y = py - SCAN_RADIUS; y <= py + SCAN_RADIUS; y++) {
                    String key = StorageStore.posKey(dim, x, y, z);
                    String b = StorageMc.blockId(x, y, z);
                    String st = b == null ? null : normalizeStation(b);
                    var old = w.stations.get(key);
                    // A recorded station that is no longer a station is dropped.
                    if (st == null) {
                        if (old != null) { w.stations.remove(key); dirty = true; }
                    } else if (old == null || !st.equals(old.block)) {
                        var s = new StorageStore.Station();
                        s.dim = dim;
                        s.x = x;
                        s.y = y;
                        s.z = z;
                        s.block = st;
                        s.time = now;
                        w.stations.put(key, s);
                        dirty = true;
                    }
                }
            }

        if (dirty) StorageStore.markCurrentDirty();
    }

    private static String normalizeStation(String b) {
        if (!STATIONS.contains(b)) return null;
        // Cauldron and anvil variants count as one station each.
        if (b.endsWith("_cauldron")) return "minecraft:cauldron";
        // Matches chipped and damaged anvils as well as the plain one.
        if (b.endsWith("anvil")) return "minecraft:anvil";
        return b;
    }
}
