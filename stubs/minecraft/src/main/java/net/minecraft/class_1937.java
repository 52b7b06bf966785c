// Stand-in for the host game's net.minecraft.class_1937: only what the client code names; no game logic.
package net.minecraft;

public abstract class class_1937 {
    /** What a raycast hits: stored, set by the launcher or a test; null = nothing in the way. */
    public class_3965 raycastHit;

    /** raycast(context): the stored hit, else a miss at the ray's end (the stand-in has no block shapes). */
    public class_3965 method_17742(class_3959 context) {
        if (raycastHit != null) return raycastHit;
        class_243 end = context.end;
        // The miss always faces up here; the game takes the side from the ray's direction.
        return class_3965.method_17778(end, class_2350.field_11036,
                new class_2338((int) Math.floor(end.field_1352), (int) Math.floor(end.field_1351), (int) Math.floor(end.field_1350)));
    }
    /** The dimension key (launcher or test sets it). */
    public class_5321<class_1937> registryKey;

    /** getRegistryKey() */
    public class_5321<class_1937> method_27983() { return registryKey; }

    /** World time and rain/thunder levels: stored, set by the launcher, a test or the client. */
    public long time;
    public float rainGradient;
    public float thunderGradient;

    /** getTime() */
    public long method_8510() { return time; }
    /** setRainGradient(level) */
    public void method_8519(float level) { rainGradient = level; }
    /** setThunderGradient(level) */
    public void method_8496(float level) { thunderGradient = level; }

    /** Block states by position: stored, set by the launcher, a test or the client's own writes; unset = air. */
    public final java.util.Map<class_2338, class_2680> blocks = new java.util.HashMap<>();
    /** The lowest block row (getBottomY). */
    public int bottomY = -64;

    /** getBlockState(pos) */
    public class_2680 method_8320(class_2338 pos) { return blocks.getOrDefault(pos, class_2246.field_10124.method_9564()); }
    /** setBlockState(pos, state, flags): stores the state (air removes the entry). */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (state.method_26215()) blocks.remove(pos); else blocks.put(pos, state);
        // Always true here; the game gives false when the state is unchanged or the position is
        // out of bounds.
        return true;
    }
    /** getBottomY() */
    public int method_31607() { return bottomY; }
    /** getTopY(heightmap, x, z): one above the highest stored block of the column, else the bottom row. */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        // The heightmap type is ignored and every stored block counts; in the game the type
        // decides which blocks count.
        int top = bottomY;
        for (class_2338 p : blocks.keySet()) {
            if (p.method_10263() == x && p.method_10260() == z) top = Math.max(top, p.method_10264() + 1);
        }
        return top;
    }

    /** The highest block row (getTopYInclusive). */
    public int topY = 319;
    /** getTopYInclusive() */
    public int method_31600() { return topY; }
    /** Time of day: stored, set by the launcher or a test. */
    public long timeOfDay;
    /** getTimeOfDay() */
    public long method_8532() { return timeOfDay; }
    /** isClient(): the client world. */
    public boolean method_8608() { return this instanceof class_638; }

    /** Block entities, entities, scheduled ticks and redstone-powered positions: stored, set by the launcher, a test or the client's own writes. */
    public final java.util.Map<class_2338, class_2586> blockEntities = new java.util.HashMap<>();
    public final java.util.List<class_1297> entities = new java.util.ArrayList<>();
    public final java.util.List<class_6760<?>> scheduledTicks = new java.util.ArrayList<>();
    public final java.util.Set<class_2338> powered = new java.util.HashSet<>();
    /** Neighbour updates and listener updates asked for, by position (stored so a run can print them). */
    public final java.util.List<class_2338> updates = new java.util.ArrayList<>();
    public class_5455 registryManager = new class_5455();
    public final class_8916 tickManager = new class_8916();

    /** getBlockEntity(pos) */
    public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos); }

    /** addBlockEntity(be) */
    public void method_8438(class_2586 be) { blockEntities.put(be.pos, be); }

    /** getRegistryManager() */
    public class_5455 method_30349() { return registryManager; }

    /** updateListeners(pos, old, new, flags) */
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) { updates.add(pos); }

    /** updateNeighbors(pos, block) */
    public void method_8408(class_2338 pos, class_2248 block) { updates.add(pos); }

    /** scheduleBlockTick(pos, block, delay) / scheduleFluidTick(pos, fluid, delay) / scheduleBlockTick(pos, block, delay, priority) */
    public void method_64310(class_2338 pos, class_2248 block, int delay) { scheduledTicks.add(new class_6760<>(block, pos, method_75260() + delay, class_1953.field_9314, scheduledTicks.size())); }
    public void method_64312(class_2338 pos, class_3611 fluid, int delay) { scheduledTicks.add(new class_6760<>(fluid, pos, method_75260() + delay, class_1953.field_9314, scheduledTicks.size())); }
    public void method_64311(class_2338 pos, class_2248 block, int delay, class_1953 priority) { scheduledTicks.add(new class_6760<>(block, pos, method_75260() + delay, priority, scheduledTicks.size())); }

    /** getTime() as the 1.21.11 client code names it */
    public long method_75260() { return time; }

    /** getOtherEntities(except, box, predicate): the stored entities whose position lies in the box. */
    public java.util.List<class_1297> method_8333(class_1297 except, class_238 box, java.util.function.Predicate<? super class_1297> predicate) {
        java.util.List<class_1297> out = new java.util.ArrayList<>();
        // Only the entity's position is tested here; the game tests the entity's box against the
        // given box.
        for (class_1297 e : entities) if (e != except && box.method_1008(e.x, e.y, e.z) && predicate.test(e)) out.add(e);
        return out;
    }

    /** getEntitiesByClass(type, box, predicate) */
    public <T extends class_1297> java.util.List<T> method_8390(Class<T> type, class_238 box, java.util.function.Predicate<? super T> predicate) {
        java.util.List<T> out = new java.util.ArrayList<>();
        for (class_1297 e : entities) if (type.isInstance(e) && box.method_1008(e.x, e.y, e.z) && predicate.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    /** spawnEntity(entity) */
    public boolean method_8649(class_1297 entity) { return entities.add(entity); }

    /** isReceivingRedstonePower(pos) */
    public boolean method_49803(class_2338 pos) { return powered.contains(pos); }

    /** getTickManager() */
    public class_8916 method_54719() { return tickManager; }

    /** The biome access (its seed is what the client reads): stored. */
    public class_4543 biomeAccess = new class_4543();

    /** Loaded chunk positions as {x, z}: a position counts as loaded when its chunk is listed; the launcher or a test adds them. */
    public final java.util.Set<java.util.List<Integer>> loadedChunks = new java.util.HashSet<>();

    /** getBiomeAccess() */
    public class_4543 method_22385() { return biomeAccess; }

    /** isChunkLoaded(pos) */
    public boolean method_8477(class_2338 pos) {
        return loadedChunks.contains(java.util.List.of(pos.method_10263() >> 4, pos.method_10260() >> 4));
    }

    /** isChunkLoaded(x, z) */
    public boolean method_8393(int x, int z) { return loadedChunks.contains(java.util.List.of(x, z)); }
}
