package net.bravovan.velo.client.modules.redstone;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5455;

/**
 * Per-tick rewind of the recorded level: every setBlock in it is journaled
 * with the block's previous state, and block-entity contents within a radius
 * around the local player are snapshotted at the start of each tick, so one
 * rewind puts the area back as it was before the tick. Block-entity contents
 * are stored incrementally: entries whose contents didn't change reuse the
 * previous tick's NBT object, so the journal stays compact. Bounded by tick
 * count and by a hard change budget; once the budget is used up, further
 * block changes are not journaled.
 */
@Environment(EnvType.CLIENT)
public final class TickJournal {

    /** Hard cap on journaled block changes. */
    private static final int MAX_CHANGES = 400_000;

    /**
     * old is the state the position had before the set, so applying it undoes that change.
     */
    private record Change(class_2338 pos, class_2680 old) {
    }

    /**
     * changes are kept in the order they were applied. blockEntities is the snapshot taken at the
     * start of the tick.
     */
    private static final class Entry {
        final java.util.List<Change> changes = new ArrayList<>();
        Map<class_2338, class_2487> blockEntities = Map.of();
    }

    /**
     * Oldest entry first and newest last; rewind pops from the end.
     */
    private static final Deque<Entry> HISTORY = new ArrayDeque<>();
    private static Entry current;
    private static Object recordingLevel;
    private static boolean restoring;
    /**
     * Sum of changes.size() over HISTORY. push, rewind and clear keep it in step.
     */
    private static int totalChanges;

    public static volatile boolean enabled;
    public static volatile int radius = 32;
    public static volatile int maxTicks = 200;

    private TickJournal() {
    }

    public static synchronized int available() {
        return HISTORY.size();
    }

    public static synchronized void clear() {
        HISTORY.clear();
        current = null;
        totalChanges = 0;
    }

    /** Server-level tick start: open this tick's entry if journaling is on. */
    public static synchronized void onLevelTick(class_3218 world) {
        // Stops recording only when this world is the one being recorded, so other worlds ticking
        // don't cut it off.
        if (!enabled || world.method_18456().isEmpty()) {
            if (recordingLevel == world) current = null;
            return;
        }
        recordingLevel = world;
        if (!world.method_54719().method_54751()) {
            current = null; // frozen ticks don't create undo steps
            return;
        }
        Entry entry = new Entry();
        // Passing the previous snapshot lets unchanged tags share one object.
        entry.blockEntities = snapshot(world, HISTORY.isEmpty() ? Map.of() : HISTORY.peekLast().blockEntities);
        push(entry);
    }

    /** Hook target: a block is being set in {@code world}. */
    public static void onSetBlock(class_1937 world, class_2338 pos) {
        // Unlocked early-out. current is checked again under the lock because it may be cleared in
        // between. restoring keeps rewind's own writes out of the journal.
        if (current == null || restoring || world != recordingLevel) return;
        synchronized (TickJournal.class) {
            // Once MAX_CHANGES is reached, changes are dropped silently, so rewinding that tick
            // only partly restores it.
            if (current != null && totalChanges < MAX_CHANGES) {
                // Reads the state before the set lands, which gives the value to restore.
                current.changes.add(new Change(pos.method_10062(), world.method_8320(pos)));
                totalChanges++;
            }
        }
    }

    private static Map<class_2338, class_2487> snapshot(class_3218 world, Map<class_2338, class_2487> previous) {
        Map<class_2338, class_2487> out = new HashMap<>();
        // onLevelTick only calls this with a non-empty player list.
        class_3222 player = world.method_18456().get(0);
        int r = radius;
        // Block coordinates are shifted to chunk coordinates. For example, x=100 with r=32 gives
        // 68>>4=4 to 132>>4=8, so chunks 4 through 8. The arithmetic shift also floors negative
        // values.
        int cx0 = (int) Math.floor(player.method_23317()) - r >> 4, cx1 = (int) Math.floor(player.method_23317()) + r >> 4;
        int cz0 = (int) Math.floor(player.method_23321()) - r >> 4, cz1 = (int) Math.floor(player.method_23321()) + r >> 4;
        class_5455 registries = world.method_30349();
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                if (!world.method_8393(cx, cz)) continue;
                for (class_2586 be : world.method_8497(cx, cz).method_12214().values()) {
                    // A block entity that throws while saving is left out, so rewind won't restore
                    // its contents.
                    try {
                        class_2487 tag = be.method_38242(registries);
                        class_2487 old = previous.get(be.method_11016());
                        // Unchanged contents reuse last tick's tag.
                        out.put(be.method_11016().method_10062(),
                            old != null && old.equals(tag) ? old : tag);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        return out;
    }

    /** Restore the newest tick. */
    public static synchronized boolean rewind(class_3218 world) {
        Entry entry = HISTORY.pollLast();
        if (entry == null) return false;
        restoring = true;
        try {
            // Replays in reverse so a position set several times in one tick ends at its earliest
            // old state.
            for (int i = entry.changes.size() - 1; i >= 0; i--) {
                Change change = entry.changes.get(i);
                // 18: notify clients, skip neighbour shape updates
                world.method_8652(change.pos(), change.old(), 18);
            }
            class_5455 registries = world.method_30349();
            // Block entities are restored after the blocks so each one is built against its
            // restored block state.
            for (Map.Entry<class_2338, class_2487> e : entry.blockEntities.entrySet()) {
                class_2586 restored = class_2586.method_11005(e.getKey(), world.method_8320(e.getKey()),
                    e.getValue().method_10553(), registries);
                if (restored != null) {
                    world.method_8438(restored);
                    class_2680 state = world.method_8320(e.getKey());
                    world.method_8413(e.getKey(), state, state, 3);
                }
            }
        } finally {
            restoring = false;
        }
        // Keeps totalChanges equal to the sum over the remaining history.
        totalChanges -= entry.changes.size();
        // Stops later sets from appending to the entry just removed. The next level tick opens a
        // new one.
        current = null;
        return true;
    }

    /**
     * Rewinds the last level that recorded. Returns false if none has recorded yet.
     */
    public static boolean rewindRecorded() {
        Object level = recordingLevel;
        return level instanceof class_3218 world && rewind(world);
    }

    private static void push(Entry entry) {
        current = entry;
        HISTORY.addLast(entry);
        // Drops the oldest ticks. max(1, …) keeps at least one entry even if maxTicks is 0 or
        // less.
        while (HISTORY.size() > Math.max(1, maxTicks)) {
            totalChanges -= HISTORY.removeFirst().changes.size();
        }
    }
}
