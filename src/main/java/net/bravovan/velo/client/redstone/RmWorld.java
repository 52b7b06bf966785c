/*
 * Connects redstone-tool logic to the Minecraft client and its integrated server: block states,
 * block entities, NBT tags, scheduled ticks, entities and the local player. Callers hold worlds,
 * states and tags as plain Object values, and the private casts w and s turn them back into engine
 * types, so the wrong kind of object fails with a ClassCastException. Block specs go from text to
 * a state through fromText, parse, defaultState and with, and toText writes the same
 * "id[key=value,...]" form back. Tick capture through scheduledTicks and hasPendingTick works only
 * on a server world, which onServer supplies on the server thread in singleplayer. The player,
 * inventory and key helpers read the client singleton on each call and fall back to null, -1,
 * false or a default when no player exists.
 */
package net.bravovan.velo.client.redstone;

import java.io.InputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Wraps Minecraft worlds, block states and NBT. Everything crosses as
 * primitives, block specs or opaque pass-through objects.
 */
@Environment(EnvType.CLIENT)
public final class RmWorld {
    /** Set-block flags. */
    public static final int SILENT = 818;
    public static final int NORMAL = 3;

    /**
     * There are no instances; every member is static.
     */
    private RmWorld() {
    }

    /**
     * The index order matches the cases of faceOffset, so a face number means the same direction
     * in both methods.
     */
    private static final String[] FACES = {"down", "up", "north", "south", "west", "east"};

    public static String faceName(int face) {
        // The face is clamped rather than checked, so faceName(-3) gives "down" and faceName(9)
        // gives "east", and the method never throws.
        return FACES[Math.max(0, Math.min(5, face))];
    }

    /**
     * Each call returns a new array, so callers may change it. Any value other than 0 to 4 goes to
     * the east offset {1,0,0}, so faceOffset(-1) gives east while faceName(-1) gives "down".
     */
    public static int[] faceOffset(int face) {
        return switch (face) {
            case 0 -> new int[]{0, -1, 0};
            case 1 -> new int[]{0, 1, 0};
            case 2 -> new int[]{0, 0, -1};
            case 3 -> new int[]{0, 0, 1};
            case 4 -> new int[]{-1, 0, 0};
            default -> new int[]{1, 0, 0};
        };
    }

    // ===== Block specs (text form "id[key=value,...]") =========================

    /** A default block state of the given id with properties applied, or null. */
    public static Object parse(String id, java.util.Map<String, String> props) {
        // An unknown or malformed id returns null before any property is applied.
        Object state = defaultState(id);
        if (state == null) {
            return null;
        }
        // Properties are applied in the map's iteration order. An unknown key or a value that
        // cannot be parsed leaves the state as it is, because with returns its input in those
        // cases, so bad entries are dropped without notice.
        if (props != null) {
            for (java.util.Map.Entry<String, String> e : props.entrySet()) {
                state = with(state, e.getKey(), e.getValue());
            }
        }
        return state;
    }

    /** The state of a serialized "id[key=value,...]" spec, or null. */
    public static Object fromText(String text) {
        // Null or blank text returns null without a registry lookup.
        if (text == null || text.isBlank()) {
            return null;
        }
        // For "minecraft:repeater[delay=2,facing=east]", open is the index of '[', the id becomes
        // "minecraft:repeater" and the inner text "delay=2,facing=east" splits into two pairs.
        int open = text.indexOf('[');
        String id = open < 0 ? text : text.substring(0, open);
        java.util.Map<String, String> props = new java.util.LinkedHashMap<>();
        // With a '[' but no closing ']', the id is still cut at the '[' and all properties are
        // ignored. A LinkedHashMap keeps the written order, so parse applies the properties left
        // to right, and a repeated key keeps its last value.
        if (open >= 0 && text.endsWith("]")) {
            for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
                int eq = pair.indexOf('=');
                // eq > 0 skips pairs that have no '=' or that start with '=', such as "=x", so an
                // empty key never reaches parse.
                if (eq > 0) {
                    props.put(pair.substring(0, eq).strip(), pair.substring(eq + 1).strip());
                }
            }
        }
        return parse(id, props);
    }

    /** Reads a compressed NBT file. */
    public static Object readGzipNbt(java.nio.file.Path file) throws java.io.IOException {
        // try-with-resources closes the stream even when reading throws, and any IOException still
        // reaches the caller.
        try (InputStream in = java.nio.file.Files.newInputStream(file)) {
            return readCompressed(in);
        }
    }

    /** A tag as JSON. */
    public static com.google.gson.JsonElement json(Object tag) {
        // The tag goes through castTag first, so a non-tag argument fails with a
        // ClassCastException before any conversion.
        return nbtOps().convertTo(com.mojang.serialization.JsonOps.INSTANCE, castTag(tag));
    }

    /** The elements of a list tag, or an empty list for anything else. */
    public static java.util.List<Object> list(Object listTag) {
        java.util.List<Object> out = new java.util.ArrayList<>();
        // Any Iterable is accepted, not only list tags, and the result is a new ArrayList holding
        // the same element objects. Null or non-iterable input gives an empty list.
        if (listTag instanceof Iterable<?> items) {
            for (Object t : items) {
                out.add(t);
            }
        }
        return out;
    }

    private static com.mojang.serialization.DynamicOps<net.minecraft.class_2520> nbtOps() {
        return net.minecraft.class_2509.field_11560;
    }

    private static net.minecraft.class_2520 castTag(Object tag) {
        // net.minecraft.class_2520 = NbtElement, the untyped NBT root.
        return (net.minecraft.class_2520) tag;
    }

    private static Object readCompressed(InputStream in) throws java.io.IOException {
        return net.minecraft.class_2507.method_10629(in, net.minecraft.class_2505.method_53898());
    }

    // ===== NBT (opaque objects to callers) =====================================

    /** Child tag by key, or null when the parent is not a compound. */
    public static Object child(Object compound, String key) {
        // Null or any non-compound input returns null without a lookup.
        return compound instanceof net.minecraft.class_2487 c ? c.method_10580(key) : null;
    }

    public static Object nbtCompound() {
        return new net.minecraft.class_2487();
    }

    /**
     * The switch picks the typed put by the runtime class of the value. Integer, Long, String and
     * long[] each have their own branch, and anything else is cast to a tag, so a Double or
     * Boolean fails with a ClassCastException. As a pattern switch with no null case, it throws a
     * NullPointerException when the value is null.
     */
    public static void nbtPut(Object compound, String key, Object value) {
        net.minecraft.class_2487 c = (net.minecraft.class_2487) compound;
        switch (value) {
            case Integer iv -> c.method_10569(key, iv);
            case Long lv -> c.method_10544(key, lv);
            case String sv -> c.method_10582(key, sv);
            case long[] la -> c.method_10564(key, la);
            default -> c.method_10566(key, (net.minecraft.class_2520) value);
        }
    }

    /**
     * Each element is cast to a tag as it is added, so a non-tag element throws partway through
     * with the earlier elements already in the list.
     */
    public static Object nbtList(java.util.List<Object> tags) {
        net.minecraft.class_2499 list = new net.minecraft.class_2499();
        for (Object o : tags) {
            list.add((net.minecraft.class_2520) o);
        }
        return list;
    }

    public static Object nbtDoubles(double... values) {
        net.minecraft.class_2499 list = new net.minecraft.class_2499();
        for (double d : values) {
            // Each double is wrapped as a tag one by one, keeping the argument order, so
            // nbtDoubles(1.5, 64, -2) gives a three-element list in that order.
            list.add(net.minecraft.class_2489.method_23241(d));
        }
        return list;
    }

    public static Object nbtCopy(Object tag) {
        return ((net.minecraft.class_2520) tag).method_10707();
    }

    public static void writeGzipNbt(java.nio.file.Path file, Object compound) throws java.io.IOException {
        // The compound is cast before the write call, so a non-compound fails before the file is
        // touched.
        net.minecraft.class_2507.method_30614((net.minecraft.class_2487) compound, file);
    }

    /** Running data version. */
    public static int dataVersion() {
        return net.minecraft.class_155.method_16673().comp_4026().comp_4038();
    }

    /** True when an integrated server runs (singleplayer), false on multiplayer. */
    public static boolean singleplayer() {
        return net.minecraft.class_310.method_1551().method_1576() != null;
    }

    /** Runs a task against the SERVER world on the server thread (singleplayer).
     *  No-op off singleplayer. */
    public static void onServer(java.util.function.Consumer<Object> task) {
        // The client world is required as well as the server, because its dimension key picks the
        // matching server world.
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        net.minecraft.class_1132 server = client.method_1576();
        if (server == null || client.field_1687 == null) {
            return;
        }
        // The key is read on the calling thread before scheduling, so the task targets the
        // dimension the client was in at call time, even if the client changes dimension before
        // the task runs.
        net.minecraft.class_5321<net.minecraft.class_1937> key = client.field_1687.method_27983();
        // The task runs later on the server thread and nothing is returned to the caller. If the
        // server no longer has that world, the task is skipped without any signal.
        server.execute(() -> {
            net.minecraft.class_3218 level = server.method_3847(key);
            if (level != null) {
                task.accept(level);
            }
        });
    }

    /** The client-side world, or null outside a game. */
    public static Object clientLevel() {
        return net.minecraft.class_310.method_1551().field_1687;
    }

    /**
     * Casts an opaque world. A wrong type throws a ClassCastException at the first use.
     */
    private static net.minecraft.class_1937 w(Object level) {
        return (net.minecraft.class_1937) level;
    }

    /**
     * Casts an opaque block state in the same way as w.
     */
    private static net.minecraft.class_2680 s(Object state) {
        return (net.minecraft.class_2680) state;
    }

    /**
     * A new position object is created for each call.
     */
    private static net.minecraft.class_2338 pos(int x, int y, int z) {
        return new net.minecraft.class_2338(x, y, z);
    }

    // ===== Blocks ===============================================================

    public static Object state(Object level, int x, int y, int z) {
        return w(level).method_8320(pos(x, y, z));
    }

    public static void set(Object level, int x, int y, int z, Object state, int flags) {
        // The flags go through unchanged, normally SILENT or NORMAL.
        w(level).method_8652(pos(x, y, z), s(state), flags);
    }

    public static Object saveBe(Object level, int x, int y, int z) {
        // Returns null when there is no block entity at the position. Otherwise the entity is
        // saved with the world's registry access, which loadBe and spawnEntity also use.
        net.minecraft.class_2586 be = w(level).method_8321(pos(x, y, z));
        return be == null ? null : be.method_38242(w(level).method_30349());
    }

    /**
     * The block entity is built from the state currently at the position, so the block must be set
     * before loadBe is called. A null result from creation adds nothing.
     */
    public static void loadBe(Object level, int x, int y, int z, Object tag) {
        if (tag == null) {
            return;
        }
        net.minecraft.class_2338 p = pos(x, y, z);
        net.minecraft.class_2680 state = w(level).method_8320(p);
        net.minecraft.class_2586 be = net.minecraft.class_2586.method_11005(
                p, state, ((net.minecraft.class_2487) tag).method_10553(), w(level).method_30349());
        if (be != null) {
            w(level).method_8438(be);
            // After the block entity is added, the world is notified with the same state passed as
            // both the old and the new value.
            w(level).method_8413(p, state, state, 3);
        }
    }

    public static Object rotate(Object state, int quarterTurnsClockwise) {
        // The turn count is reduced into 0 to 3 even for negative input: -1 becomes ((-1 % 4) + 4)
        // % 4 = 3 and 5 becomes 1. Multiples of 4 return the same state object unchanged.
        return switch (((quarterTurnsClockwise % 4) + 4) % 4) {
            case 1 -> s(state).method_26186(net.minecraft.class_2470.field_11463);
            case 2 -> s(state).method_26186(net.minecraft.class_2470.field_11464);
            case 3 -> s(state).method_26186(net.minecraft.class_2470.field_11465);
            default -> state;
        };
    }

    public static Object mirrorX(Object state) {
        return s(state).method_26185(net.minecraft.class_2415.field_11301);
    }

    public static boolean isAir(Object state) {
        // A null state counts as air, so callers can pass a missing state without checking for it.
        return state == null || s(state).method_26215();
    }

    public static String id(Object state) {
        // Gives the block's registry id only, without properties. toText appends the properties.
        return net.minecraft.class_7923.field_41175.method_10221(s(state).method_26204()).toString();
    }

    public static Object blockOf(Object state) {
        return s(state).method_26204();
    }

    public static String prop(Object state, String name) {
        // The property is looked up by name on the block's state definition. Null is returned when
        // the block has no property of that name or the state does not hold it.
        net.minecraft.class_2769<? extends Comparable<?>> property = s(state).method_26204().method_9595().method_11663(name);
        if (property == null || !s(state).method_28498(property)) {
            return null;
        }
        return ((net.minecraft.class_2769) property).method_11901(s(state).method_11654(property));
    }

    /**
     * Returns the input state when the name is unknown or the value does not parse, which is what
     * lets parse skip bad entries. The value is parsed twice: once for the check and once for the
     * set.
     */
    public static Object with(Object state, String name, String value) {
        @SuppressWarnings("rawtypes")
        net.minecraft.class_2769 property = s(state).method_26204().method_9595().method_11663(name);
        if (property == null) {
            return state;
        }
        return property.method_11900(value).isPresent()
                ? s(state).method_11657(property, (Comparable) property.method_11900(value).get())
                : state;
    }

    private static Object defaultState(String id) {
        // A malformed id or an id missing from the block registry returns null. This is the only
        // source of the null results of parse and fromText.
        net.minecraft.class_2960 identifier = net.minecraft.class_2960.method_12829(id);
        if (identifier == null || !net.minecraft.class_7923.field_41175.method_10250(identifier)) {
            return null;
        }
        return net.minecraft.class_7923.field_41175.method_63535(identifier).method_9564();
    }

    /**
     * Writes the form fromText reads. A state with properties p=a and q=b becomes "id[p=a,q=b]",
     * and a state with no properties is the bare id with no brackets.
     */
    public static String toText(Object state) {
        StringBuilder out = new StringBuilder(id(state));
        java.util.Map<net.minecraft.class_2769<?>, Comparable<?>> entries = s(state).method_11656();
        if (!entries.isEmpty()) {
            out.append('[');
            boolean first = true;
            // The first flag puts a comma before every entry except the first, so no trailing
            // comma appears.
            for (java.util.Map.Entry<net.minecraft.class_2769<?>, Comparable<?>> e : entries.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                out.append(e.getKey().method_11899()).append('=')
                        .append(((net.minecraft.class_2769) e.getKey()).method_11901((Comparable) e.getValue()));
            }
            out.append(']');
        }
        return out.toString();
    }

    /** Numeric state id. */
    public static int rawId(Object state) {
        return net.minecraft.class_2248.method_9507(s(state));
    }

    public static Object byRawId(int id) {
        return net.minecraft.class_2248.method_9531(id);
    }

    /** A tag as its text (SNBT), or null. */
    public static String tagToText(Object tag) {
        // The text is whatever the tag's toString gives. Null stays null.
        return tag == null ? null : tag.toString();
    }

    /** Parses tag text back, or null when it cannot be parsed. */
    public static Object tagFromText(String text) {
        try {
            // Any exception during parsing, not only a syntax error, is turned into null, as is
            // null text.
            return text == null ? null : net.minecraft.class_2522.method_67315(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static void neighborUpdate(Object level, int x, int y, int z) {
        net.minecraft.class_2338 p = pos(x, y, z);
        // Neighbours are notified with the block currently at the position as the source.
        w(level).method_8408(p, w(level).method_8320(p).method_26204());
    }

    public static void scheduleTick(Object level, int x, int y, int z, int delay) {
        net.minecraft.class_2338 p = pos(x, y, z);
        // The tick targets whichever block is at the position at call time, and the delay is
        // passed through unchanged.
        w(level).method_64310(p, w(level).method_8320(p).method_26204(), delay);
    }

    public static boolean hasPendingTick(Object level, int x, int y, int z) {
        // Whether a block tick for the current block is queued at this position.
        // Server worlds only; a client world always reports false.
        if (level instanceof net.minecraft.class_3218 sv) {
            net.minecraft.class_2338 p = pos(x, y, z);
            return sv.method_14196().method_8674(p, sv.method_8320(p).method_26204());
        }
        return false;
    }

    public static java.util.List<int[]> scheduledTicks(Object level, int x0, int y0, int z0,
                                                       int sx, int sy, int sz) {
        // Every pending tick inside the region as {dx,dy,dz,delay,
        // priorityOrdinal,isFluid}, delay relative to now (at least 1), sorted
        // in execution order. Only ticks whose target matches the current block
        // or fluid count.
        java.util.List<int[]> out = new java.util.ArrayList<>();
        // A client world, or any other non-server world, gets an empty list.
        if (!(level instanceof net.minecraft.class_3218 sv)) {
            return out;
        }
        // now uses the same clock as gameTime, so the delays computed below are relative to the
        // current game time.
        long now = sv.method_75260();
        java.util.List<Object[]> all = new java.util.ArrayList<>();
        // Chunk coordinates come from >> 4, which floors even for negatives. With x0 = -3 and sx =
        // 20, the last block is 16, so cx runs from -1 to 1.
        for (int cx = x0 >> 4; cx <= (x0 + sx - 1) >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= (z0 + sz - 1) >> 4; cz++) {
                // Chunks that fail this check are skipped, so their ticks are left out of the
                // result.
                if (!sv.method_8393(cx, cz)) {
                    continue;
                }
                net.minecraft.class_2818 chunk = sv.method_8497(cx, cz);
                // Kind 0 reads the block tick container and kind 1 the fluid container. The kind
                // is stored with each tick as its isFluid value.
                for (int kind = 0; kind < 2; kind++) {
                    Object ticks = kind == 0 ? chunk.method_12013() : chunk.method_12014();
                    // A container that is not of the expected type is skipped rather than cast.
                    if (!(ticks instanceof net.minecraft.class_6755<?> t)) {
                        continue;
                    }
                    final int fluid = kind;
                    t.method_39372().forEach(tick -> {
                        net.minecraft.class_2338 p = tick.comp_253();
                        // Chunks extend past the region, so ticks outside it are dropped. The
                        // upper bounds are exclusive: the region covers x0 to x0 + sx - 1.
                        if (p.method_10263() < x0 || p.method_10264() < y0 || p.method_10260() < z0
                                || p.method_10263() >= x0 + sx || p.method_10264() >= y0 + sy
                                || p.method_10260() >= z0 + sz) {
                            return;
                        }
                        net.minecraft.class_2680 here = sv.method_8320(p);
                        // Stale ticks, whose target no longer matches the block or fluid now
                        // present, are dropped, so restoring them cannot queue ticks for another
                        // block.
                        if (fluid == 0 ? tick.comp_252() != here.method_26204()
                                : tick.comp_252() != here.method_26227().method_15772()) {
                            return;
                        }
                        all.add(new Object[]{tick, fluid});
                    });
                }
            }
        }
        // Ticks are gathered chunk by chunk and from both kinds, then sorted once with the tick
        // class's own comparator, so block and fluid ticks end up interleaved in a single order.
        all.sort((a, b) -> net.minecraft.class_6760.field_35549.compare(
                (net.minecraft.class_6760<?>) a[0], (net.minecraft.class_6760<?>) b[0]));
        for (Object[] e : all) {
            net.minecraft.class_6760<?> t = (net.minecraft.class_6760<?>) e[0];
            // The delay is the trigger time minus now, clamped: a tick due at now + 4 gives 4, and
            // a due or overdue tick at now - 2 gives 1. The priority is stored as an enum ordinal,
            // which scheduleExact maps back.
            out.add(new int[]{t.comp_253().method_10263() - x0, t.comp_253().method_10264() - y0,
                    t.comp_253().method_10260() - z0,
                    (int) Math.max(1L, Math.min(Integer.MAX_VALUE, t.comp_254() - now)),
                    t.comp_255().ordinal(), ((Integer) e[1]).intValue()});
        }
        return out;
    }

    /**
     * Coordinates are absolute, so callers add back the region origin taken off by scheduledTicks.
     */
    public static void scheduleExact(Object level, int x, int y, int z, int delay, int priority, boolean fluid) {
        // Restores one captured queue entry with its delay and priority.
        net.minecraft.class_2338 p = pos(x, y, z);
        net.minecraft.class_2680 here = w(level).method_8320(p);
        // A fluid entry is queued for the fluid type at the position, and a block entry for the
        // block there. Each is guarded by a check on the current contents, and the block branch
        // skips air, using the same test as isAir.
        if (fluid) {
            if (!here.method_26227().method_15769()) {
                w(level).method_64312(p, here.method_26227().method_15772(), delay);
            }
        } else if (!here.method_26215()) {
            // The priority ordinal is clamped into the enum range, so -5 maps to the first value
            // and 99 to the last instead of throwing.
            net.minecraft.class_1953[] priorities = net.minecraft.class_1953.values();
            w(level).method_64311(p, here.method_26204(), delay,
                    priorities[Math.max(0, Math.min(priorities.length - 1, priority))]);
        }
    }

    public static boolean conductor(Object level, int x, int y, int z) {
        // Whether the block here is a solid block, i.e. conducts redstone power.
        net.minecraft.class_2338 p = pos(x, y, z);
        return w(level).method_8320(p).method_26212(w(level), p);
    }

    public static boolean replaceable(Object state) {
        // A null state counts as replaceable.
        return state == null || s(state).method_45474();
    }

    public static long gameTime(Object level) {
        return w(level).method_75260();
    }

    // ===== Entities =============================================================

    /** Non-player, non-riding entities touching the inclusive block box, as
     *  {dx,dy,dz,yaw,tag}. */
    public static java.util.List<Object[]> captureEntities(Object level, int x0, int y0, int z0, int x1, int y1, int z1) {
        java.util.List<Object[]> out = new java.util.ArrayList<>();
        // The box is built from integer corners with +1 on the upper corner so it covers blocks
        // x1, y1 and z1 in full: x0 = 0 and x1 = 2 give 0 to 3.
        net.minecraft.class_238 box = new net.minecraft.class_238(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1);
        for (net.minecraft.class_1297 entity : w(level).method_8333(null, box, e -> !(e instanceof net.minecraft.class_1657) && !e.method_5765())) {
            // A fresh view is created for each entity. Only entities whose save call returns true
            // are listed, and their positions are offsets from x0, y0 and z0 as doubles.
            net.minecraft.class_11362 view = net.minecraft.class_11362.method_71459(
                    net.minecraft.class_8942.field_60348, w(level).method_30349());
            if (entity.method_5786(view)) {
                out.add(new Object[]{entity.method_23317() - x0, entity.method_23318() - y0, entity.method_23321() - z0,
                        entity.method_36454(), view.method_71475()});
            }
        }
        return out;
    }

    public static void removeEntities(Object level, int x0, int y0, int z0, int x1, int y1, int z1) {
        net.minecraft.class_238 box = new net.minecraft.class_238(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1);
        // The filter matches captureEntities, so at the same moment the removed entities are the
        // ones capture would list.
        for (net.minecraft.class_1297 entity : w(level).method_8333(null, box, e -> !(e instanceof net.minecraft.class_1657) && !e.method_5765())) {
            entity.method_31472();
        }
    }

    public static void spawnEntity(Object level, Object tag, double x, double y, double z, float yaw) {
        // The entity is built from the tag's method_10553 result rather than the tag itself. A
        // null result spawns nothing.
        net.minecraft.class_1297 entity = net.minecraft.class_1299.method_71371(
                ((net.minecraft.class_2487) tag).method_10553(), w(level),
                net.minecraft.class_3730.field_52444, net.minecraft.class_12259.field_64130);
        if (entity != null) {
            // A random UUID is assigned on each spawn, so spawning the same captured tag twice
            // gives two entities with different ids.
            entity.method_5826(java.util.UUID.randomUUID());
            // Position and yaw come from the arguments, while pitch keeps the value loaded from
            // the tag.
            entity.method_5808(x, y, z, yaw, entity.method_36455());
            w(level).method_8649(entity);
        }
    }

    // ===== Client interaction ===================================================

    /** Player eye position and look vector, or null outside a game. */
    public static double[] eyeAndLook() {
        net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
        if (player == null) {
            return null;
        }
        // Eye and look are read at the same partial value. The array holds the eye x, y, z first,
        // then the look x, y, z.
        float partial = net.minecraft.class_310.method_1551().method_61966().method_60637(true);
        net.minecraft.class_243 eye = player.method_5836(partial);
        net.minecraft.class_243 look = player.method_5828(partial);
        return new double[]{eye.field_1352, eye.field_1351, eye.field_1350, look.field_1352, look.field_1351, look.field_1350};
    }

    /** Selected hotbar slot (0-8), or -1 outside a game. */
    public static int selectedSlot() {
        net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
        return player == null ? -1 : player.method_31548().method_67532();
    }

    public static boolean spectator() {
        net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
        return player != null && player.method_7325();
    }

    public static boolean creative() {
        net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
        // A player counts as creative when either check passes, so spectators also count as
        // creative.
        return player != null && (player.method_68878() || player.method_7325());
    }

    /** Bitmask (bit i = hotbar slot i) of the hotbar keys held right now. */
    public static int hotbarKeysDown() {
        net.minecraft.class_304[] keys = net.minecraft.class_310.method_1551().field_1690.field_1852;
        int mask = 0;
        // At most the first nine bindings are read, and bit i stands for slot i: holding the keys
        // for slots 0 and 2 gives 0b101 = 5.
        for (int i = 0; i < keys.length && i < 9; i++) {
            if (keys[i].method_1434()) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    /** Selects a hotbar slot (no-op outside a game or off 0-8). */
    public static void setSelectedSlot(int slot) {
        net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
        // An out-of-range slot is ignored rather than clamped.
        if (player != null && slot >= 0 && slot < 9) {
            player.method_31548().method_61496(slot);
        }
    }

    /** Map colour (RGB) of a state, grey when it cannot be determined. */
    public static int mapColor(Object level, Object state, int x, int y, int z) {
        try {
            // Any RuntimeException from the colour lookup yields 0x808080, mid grey.
            return s(state).method_26205(w(level), pos(x, y, z)).field_16011; // MapColor.rgb
        } catch (RuntimeException e) {
            return 0x808080;
        }
    }

    /** The block's item form as a stack, or Air. */
    public static Object blockItem(Object state) {
        return s(state).method_26204().method_8389().method_7854();
    }

    public static boolean opaque(Object state) {
        return s(state).method_26216();
    }

    /** Display name of a block. */
    public static String blockName(Object state) {
        return s(state).method_26204().method_9518().getString();
    }

    /** Every registered block id, sorted. */
    public static java.util.List<String> allBlockIds() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        // Sorting is lexicographic on the full id string, namespace included.
        for (net.minecraft.class_2960 id : net.minecraft.class_7923.field_41175.method_10235()) {
            ids.add(id.toString());
        }
        java.util.Collections.sort(ids);
        return ids;
    }

    // ===== Component state ======================================================

    /** Whether the engine itself reports a neighbour signal. */
    public static boolean hasNeighborSignal(Object level, int x, int y, int z) {
        return w(level).method_49803(pos(x, y, z));
    }

    /** The comparator output signal (-1 when no comparator BE is present). */
    public static int comparatorOutput(Object level, int x, int y, int z) {
        Object be = w(level).method_8321(pos(x, y, z));
        // -1 tells a missing comparator block entity apart from a real output of 0.
        return be instanceof net.minecraft.class_2599 c ? c.method_11071() : -1;
    }

    /** Re-derives a block's state from its surroundings and stores it when it
     *  changed. */
    public static void refreshShape(Object level, int x, int y, int z) {
        net.minecraft.class_2338 p = pos(x, y, z);
        net.minecraft.class_2680 state = w(level).method_8320(p);
        // The states are compared by reference. Only a different state instance is written, and it
        // is written with flag 2.
        net.minecraft.class_2680 updated = net.minecraft.class_2248.method_9510(state, w(level), p);
        if (updated != state) {
            w(level).method_8652(p, updated, 2);
        }
    }

    /** {entityId, count} of the live item entities in the box. */
    public static java.util.List<int[]> itemEntities(Object level, double x0, double y0, double z0,
                                                    double x1, double y1, double z1) {
        java.util.List<int[]> out = new java.util.ArrayList<>();
        // The box corners are used as given, with no +1 widening as in captureEntities, and the
        // filter accepts every item entity.
        net.minecraft.class_238 box = new net.minecraft.class_238(x0, y0, z0, x1, y1, z1);
        for (net.minecraft.class_1542 e : w(level).method_8390(net.minecraft.class_1542.class, box, entity -> true)) {
            out.add(new int[]{e.method_5628(), e.method_6983().method_7947()});
        }
        return out;
    }

    /** Whether the main hand holds the item that places this block (buckets for
     *  water and lava). */
    public static boolean holdsPickOf(Object state) {
        net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
        if (player == null) {
            return false;
        }
        // Two specific blocks map to fixed items, and every other block maps to its own item.
        // pickItem resolves the item the same way.
        net.minecraft.class_1792 item = s(state).method_26204() == net.minecraft.class_2246.field_10382
                ? net.minecraft.class_1802.field_8705
                : s(state).method_26204() == net.minecraft.class_2246.field_10164
                        ? net.minecraft.class_1802.field_8187 : s(state).method_26204().method_8389();
        // Only the item is compared, not the count or other stack data.
        return player.method_6047().method_31574(item);
    }

    /** Puts the item that places this block into the selected hotbar slot
     *  (pick-block): a slot change when it is in the hotbar, a swap from the
     *  main inventory, or a new stack in creative. */
    public static boolean pickItem(Object state) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        net.minecraft.class_746 player = client.field_1724;
        if (player == null || client.field_1761 == null) {
            return false;
        }
        net.minecraft.class_1792 item = s(state).method_26204() == net.minecraft.class_2246.field_10382
                ? net.minecraft.class_1802.field_8705
                : s(state).method_26204() == net.minecraft.class_2246.field_10164
                        ? net.minecraft.class_1802.field_8187 : s(state).method_26204().method_8389();
        // When the resolved item equals this constant, false is returned before the inventory is
        // searched.
        if (item == net.minecraft.class_1802.field_8162) {
            return false;
        }
        net.minecraft.class_1661 inventory = player.method_31548();
        // The lowest matching hotbar slot wins.
        for (int i = 0; i < 9; i++) { // already in the hotbar: a slot change suffices
            if (inventory.method_5438(i).method_31574(item)) {
                inventory.method_61496(i);
                return true;
            }
        }
        int selected = inventory.method_67532();
        // Slots 9 to 35 are searched next. The first match is swapped through a container click
        // that passes the selected hotbar index, so the game applies the swap rather than the
        // client changing the inventory on its own.
        for (int i = 9; i < 36; i++) { // main inventory
            if (inventory.method_5438(i).method_31574(item)) {
                client.field_1761.method_2906(player.field_7498.field_7763, i, selected,
                        net.minecraft.class_1713.field_7791, player); // swap into the selected slot
                return true;
            }
        }
        // In creative the stack is set locally and also sent to the game. The container numbers
        // hotbar slot s as 36 + s, so selected slot 0 is sent as 36.
        if (player.method_68878()) { // creative: synthesise the stack into the slot
            net.minecraft.class_1799 stack = item.method_7854();
            inventory.method_5447(selected, stack);
            client.field_1761.method_2909(stack, 36 + selected);
            return true;
        }
        return false; // not in the inventory and not creative
    }

    /** Whether the world's ticks run normally (not frozen). */
    public static boolean runsNormally(Object level) {
        return w(level).method_54719().method_54751();
    }

    /** Player block position, or null outside a game. */
    public static int[] playerBlock() {
        net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
        return player == null ? null
                : new int[]{player.method_31477(), player.method_31478(), player.method_31479()};
    }

    /** Player horizontal facing as a direction ordinal, 2 (north) outside a game. */
    public static int playerFacing() {
        net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
        // The default of 2 is the same number playerFacing uses for north and matches FACES index
        // 2.
        return player == null ? 2 : player.method_5735().ordinal();
    }

    /** {x,y,z,face} of the block the player looks at within range, or null. */
    public static int[] lookedBlock(double range) {
        net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
        if (player == null) {
            return null;
        }
        net.minecraft.class_239 hit = player.method_5745(range, 1.0F, false);
        // Non-block hits and block hits of any other type return null.
        if (!(hit instanceof net.minecraft.class_3965 block) || hit.method_17783() != net.minecraft.class_239.class_240.field_1332) {
            return null;
        }
        net.minecraft.class_2338 p = block.method_17777();
        // The face is given as a direction ordinal, the same numbering playerFacing uses.
        return new int[]{p.method_10263(), p.method_10264(), p.method_10260(), block.method_17780().ordinal()};
    }
}
