package net.bravovan.velo.client.pvp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_10124;
import net.minecraft.class_10132;
import net.minecraft.class_10134;
import net.minecraft.class_1109;
import net.minecraft.class_11723;
import net.minecraft.class_1269;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1686;
import net.minecraft.class_1747;
import net.minecraft.class_1796;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_265;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3489;
import net.minecraft.class_4174;
import net.minecraft.class_4184;
import net.minecraft.class_5250;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.class_9334;
import net.minecraft.class_9381;
import net.bravovan.velo.client.mixin.HologramAccessor;
import net.bravovan.velo.client.mixin.ItemCooldownsAccessor;
import net.bravovan.velo.client.mixin.LivingEntityEffectsAccessor;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * Client-side accessors for entities, items, effects, particles, sounds and
 * chat, keeping the calls into the game in one place.
 */
@Environment(EnvType.CLIENT)
public final class PvpCompat {

    private PvpCompat() {
    }

    // ---- world ----

    /** The entity id of the local player, or {@link Integer#MIN_VALUE} if none. */
    public static int localPlayerId() {
        class_746 p = class_310.method_1551().field_1724;
        return p == null ? Integer.MIN_VALUE : p.method_5628();
    }

    public static class_1309 localPlayer() {
        return class_310.method_1551().field_1724;
    }

    public static List<class_1309> otherPlayers() {
        List<class_1309> out = new ArrayList<>();
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return out;
        for (class_1657 p : world.method_18456()) {
            if (p != (Object) class_310.method_1551().field_1724) out.add(p);
        }
        return out;
    }

    public static class_1297 entityById(int id) {
        class_638 world = class_310.method_1551().field_1687;
        return world == null ? null : world.method_8469(id);
    }

    /** True for a player-type entity (any, NPC rigs included). */
    public static boolean isPlayer(class_1297 e) {
        return e instanceof class_1657;
    }

    /**
     * True when {@code e} is a player entity that is not an NPC stand-in: a
     * version 2 UUID marks an NPC, and a player missing from the tab list is
     * rejected. Without a network handler every player with another UUID
     * version counts as real.
     */
    public static boolean isRealPlayer(class_1297 e) {
        if (!isPlayer(e)) return false;
        UUID id = uuid(e);
        // A null UUID or a version 2 UUID is treated as a non-player entity.
        if (id == null || id.version() == 2) return false;
        class_634 net = class_310.method_1551().method_1562();
        // Without a network handler the tab list check is skipped and the player counts as real.
        return net == null || net.method_2871(id) != null;
    }

    /**
     * True when {@code e} shares a scoreboard team with the local player, or
     * is listed among the members of the current party.
     */
    public static boolean isTeammate(class_1297 e) {
        class_1309 self = localPlayer();
        if (self == null || e == null) return false;
        if (self.method_5722(e)) return true;
        // Party members are matched by UUID, ignoring dashes and case.
        JsonObject party = SocialClient.party();
        if (party != null && party.has("members")) {
            // The entity UUID is stripped of dashes and compared ignoring case against each member
            // UUID that is also stripped of dashes.
            String id = String.valueOf(uuid(e)).replace("-", "");
            for (JsonElement m : party.getAsJsonArray("members")) {
                JsonObject mo = m.getAsJsonObject();
                // A member entry without a "uuid" field is skipped.
                if (mo.has("uuid") && id.equalsIgnoreCase(mo.get("uuid").getAsString().replace("-", "")))
                    return true;
            }
        }
        return false;
    }

    /** True when {@code e} is a real player that is not a teammate. */
    public static boolean isOpponent(class_1297 e) {
        return isRealPlayer(e) && !isTeammate(e);
    }

    public static String name(class_1297 e) {
        return e.method_5477().getString();
    }

    public static UUID uuid(class_1297 e) {
        return e.method_5667();
    }

    /** Living core: {@code hurtTime} (the vanilla damage flash counter). */
    public static int hurtTime(class_1309 e) {
        return e.field_6235;
    }

    /** Living core: {@code maxHurtTime} ({@code hurtTime}'s full-flash value). */
    public static int maxHurtTime(class_1309 e) {
        return e.field_6254;
    }

    /** Living core: the 0..1 progress of the entity's active swing. */
    public static float swingProgress(class_1309 e) {
        return e.method_6055(1.0F);
    }

    public static boolean hasFireResistance(class_1309 e) {
        return e.method_6059(class_1294.field_5918);
    }

    // ---- entity motion + shape ----

    public static boolean onGround(class_1297 e) {
        return e.method_24828();
    }

    public static boolean isSwimming(class_1297 e) {
        return e.method_5681();
    }

    public static double x(class_1297 e) {
        return e.method_23317();
    }

    public static double y(class_1297 e) {
        return e.method_23318();
    }

    public static double z(class_1297 e) {
        return e.method_23321();
    }

    /**
     * The floating texts above {@code player}: text display holograms and the
     * visible custom names of entities in a box over its head. Empty on any
     * compat break.
     */
    public static List<String> floatingTextAbove(class_1309 player) {
        List<String> texts = new ArrayList<>();
        double x = player.method_23317();
        double top = player.method_5829().field_1325;
        double z = player.method_23321();
        try {
            class_638 world = class_310.method_1551().field_1687;
            if (world == null) return texts;
            // The box reaches 0.8 blocks out horizontally and spans from 0.4 blocks below the head
            // top to 2.6 blocks above it.
            class_238 area = new class_238(x - 0.8, top - 0.4, z - 0.8, x + 0.8, top + 2.6, z + 0.8);
            for (class_1297 e : world.method_8333(player, area,
                    p -> !(p instanceof class_1309) || p.method_5807())) {
                // Text display holograms have their text read through an accessor mixin instead of
                // a custom name.
                if ((Object) e instanceof class_8113.class_8123) {
                    texts.add(((HologramAccessor) e).velo$text().getString());
                } else if (e.method_5807() && e.method_5797() != null) {
                    texts.add(e.method_5797().getString());
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return texts;
    }

    /** The local player's entity interaction range, 3.0 without a player. */
    public static double attackRange() {
        class_746 p = class_310.method_1551().field_1724;
        return p == null ? 3.0 : p.method_55755();
    }

    // ---- view + render position ----

    /** The world-space camera position {@code {x, y, z}}. */
    public static double[] cameraPos() {
        class_243 pos = class_310.method_1551().field_1773.method_19418().method_71156();
        return new double[] { pos.field_1352, pos.field_1351, pos.field_1350 };
    }

    /** The camera rotation {@code {yaw, pitch}}. */
    public static float[] cameraRotation() {
        class_4184 camera = class_310.method_1551().field_1773.method_19418();
        return new float[] { camera.method_19330(), camera.method_19329() };
    }

    /**
     * The first collision surface found scanning down from {@code y} through
     * {@code depth} blocks in the column at {@code (x, z)} that lies
     * at-or-below {@code y}, or {@link Double#NaN} when nothing is near.
     */
    public static double groundBelow(double x, double y, double z, int depth) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // The small 0.01 offset keeps a y lying exactly on a block top inside that block's column
        // cell.
        int top = (int) Math.floor(y + 0.01);
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return Double.NaN;
        // The loop covers depth + 1 blocks, from the start block down to top - depth inclusive.
        for (int by = top; by >= top - depth; by--) {
            class_2338 blockPos = new class_2338(bx, by, bz);
            class_265 shape = world.method_8320(blockPos)
                    .method_26220(world, blockPos);
            // Blocks with no collision shape, such as air, are skipped and the scan goes on
            // downward.
            if (shape.method_1110()) continue;
            double surface = by + shape.method_1105(class_2350.class_2351.field_11052);
            // A surface above y, such as the top of a block that the point sits inside, is
            // ignored.
            if (surface <= y + 0.01) return surface;
        }
        return Double.NaN;
    }

    /** The interpolated (smooth, between-tick) world position of {@code e}. */
    public static double[] renderPos(class_1297 e) {
        float partial = class_310.method_1551().method_61966().method_60637(true);
        class_243 pos = e.method_30950(partial);
        return new double[] { pos.field_1352, pos.field_1351, pos.field_1350 };
    }

    /**
     * Straight-line distance from the local player's eye to the nearest point
     * of {@code e}'s hitbox, 0 when inside it.
     */
    public static double reachTo(class_1297 e) {
        class_1309 self = localPlayer();
        if (self == null) return 0.0;
        // The eye height is used for y here, while distanceTo measures from the feet position.
        double ex = self.method_23317(), ey = self.method_23320(), ez = self.method_23321();
        class_238 b = e.method_5829();
        // Clamping each eye coordinate into the box gives the nearest point on the hitbox, so an
        // eye inside the box gives a distance of 0.
        double cx = Math.max(b.field_1323, Math.min(ex, b.field_1320));
        double cy = Math.max(b.field_1322, Math.min(ey, b.field_1325));
        double cz = Math.max(b.field_1321, Math.min(ez, b.field_1324));
        double dx = cx - ex, dy = cy - ey, dz = cz - ez;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static double distanceTo(class_1297 e) {
        class_1309 self = localPlayer();
        if (self == null) return 0;
        double dx = x(e) - self.method_23317();
        double dy = y(e) - self.method_23318();
        double dz = z(e) - self.method_23321();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // ---- items ----

    /** Totems of undying in the local player's inventory, or -1 without a player. */
    public static int totemsCarried() {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return -1;
        class_1661 inventory = player.method_31548();
        int count = 0;
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            // The full stack size is added, so a stack of several totems counts as that many.
            if (stack.method_31574(class_1802.field_8288)) count += stack.method_7947();
        }
        return count;
    }

    public static class_1799 mainHand(class_1309 e) {
        return e.method_6047();
    }

    public static class_1799 offHand(class_1309 e) {
        return e.method_6079();
    }

    /**
     * The stack {@code e} is actively using right now (drawing a bow, eating),
     * or the empty stack when idle.
     */
    public static class_1799 activeItem(class_1309 e) {
        return e.method_6115() ? e.method_6030() : class_1799.field_8037;
    }

    /** Head, chest, legs, feet. */
    public static List<class_1799> armor(class_1309 e) {
        List<class_1799> list = new ArrayList<>(4);
        list.add(e.method_6118(class_1304.field_6169));
        list.add(e.method_6118(class_1304.field_6174));
        list.add(e.method_6118(class_1304.field_6172));
        list.add(e.method_6118(class_1304.field_6166));
        return list;
    }

    public static boolean isSword(class_1799 stack) {
        return stack.method_31573(class_3489.field_42611);
    }

    public static boolean isShield(class_1799 stack) {
        return stack.method_31574(class_1802.field_8255);
    }

    public static boolean isFishingRod(class_1799 stack) {
        return stack.method_31574(class_1802.field_8378);
    }

    public static boolean isBow(class_1799 stack) {
        return stack.method_31574(class_1802.field_8102) || stack.method_31574(class_1802.field_8399);
    }

    /** True when {@code stack} is a splash potion carrying instant health. */
    public static boolean isHealingSplash(class_1799 stack) {
        if (!isSplashPotion(stack)) return false;
        for (EffectSpec s : potionEffects(stack)) if (s.id().equals("instant_health")) return true;
        return false;
    }

    public static boolean isSplashPotion(class_1799 stack) {
        return stack.method_31574(class_1802.field_8436);
    }

    /** True for a potion, splash potion or lingering potion. */
    public static boolean isPotion(class_1799 stack) {
        return stack.method_31574(class_1802.field_8574) || stack.method_31574(class_1802.field_8436)
                || stack.method_31574(class_1802.field_8150);
    }

    /**
     * The effects carried by a potion stack, flattened to id / amplifier /
     * duration. Empty for a stack with no potion contents.
     */
    public static List<EffectSpec> potionEffects(class_1799 stack) {
        List<EffectSpec> list = new ArrayList<>();
        class_1844 contents =
                stack.method_58694(class_9334.field_49651);
        if (contents != null) {
            for (class_1293 e : contents.method_57397()) list.add(spec(e));
        }
        return list;
    }

    /**
     * The effects that consuming {@code stack} would grant through its
     * apply-effects consume effects, as {@link EffectSpec}s; empty when nothing
     * qualifies. Only effects applied with certainty (probability 1) are
     * reported.
     */
    public static List<EffectSpec> consumeEffects(class_1799 stack) {
        List<EffectSpec> list = new ArrayList<>();
        class_10124 consumable =
                stack.method_58694(class_9334.field_53964);
        if (consumable != null) {
            for (class_10134 effect : consumable.comp_3089()) {
                if (effect instanceof class_10132 apply
                        && apply.comp_3095() >= 1.0F) {
                    for (class_1293 e : apply.comp_3094()) list.add(spec(e));
                }
            }
        }
        return list;
    }

    /** The stack's consume duration in ticks, or -1 when it isn't consumable. */
    public static int consumeTicks(class_1799 stack) {
        class_10124 consumable =
                stack.method_58694(class_9334.field_53964);
        // The consume time is held in seconds; at 20 ticks per second, 1.6 seconds rounds to 32
        // ticks.
        return consumable == null ? -1 : Math.round(consumable.comp_3085() * 20.0F);
    }

    /**
     * The food stats carried by {@code stack} - {@code {nutrition, saturation}}
     * - or {@code null} when the stack isn't food.
     */
    public static float[] food(class_1799 stack) {
        class_4174 food =
                stack.method_58694(class_9334.field_50075);
        return food == null ? null : new float[] { food.comp_2491(), food.comp_2492() };
    }

    public static boolean isBlockItem(class_1799 stack) {
        return stack.method_7909() instanceof class_1747;
    }

    /** The item's registry id as text (e.g. {@code minecraft:potion}). */
    public static String itemId(class_1799 stack) {
        return String.valueOf(class_7923.field_41178.method_10221(stack.method_7909()));
    }

    /** True when the two stacks hold the same item type. */
    public static boolean sameItem(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909();
    }

    public static class_1799 copy(class_1799 stack) {
        return stack.method_7972();
    }

    /** One item of the given registry id, or the air stack for an unknown id. */
    public static class_1799 itemStack(String id) {
        return new class_1799(class_7923.field_41178
                .method_63535(class_2960.method_60654(id)));
    }

    /**
     * Thrown potion entities, keyed by entity id, as
     * {@code {x, y, z, List<EffectSpec>}} - flattened so the caller never sees
     * the potion entity type.
     */
    public static java.util.Map<Integer, Object[]> thrownPotions() {
        java.util.Map<Integer, Object[]> out = new java.util.HashMap<>();
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return out;
        for (class_1297 e : world.method_18112()) {
            // Only the coordinates and flattened effects are copied out, so callers never handle
            // the potion entity type itself.
            if (e instanceof class_1686 pe) {
                out.put(e.method_5628(), new Object[] { e.method_23317(), e.method_23318(), e.method_23321(),
                        potionEffects(pe.method_7495()) });
            }
        }
        return out;
    }

    // ---- item cooldowns ----

    /**
     * One item cooldown as the HUD draws it: {@code group} is the cooldown
     * group's identifier string, {@code icon} the item representing it on
     * screen (the item named by the group, else a held item in that group,
     * else a clock), and the two tick values give the remaining and total
     * cooldown length.
     */
    @Environment(EnvType.CLIENT)
    public record CooldownView(String group, class_1799 icon,
                               int remainingTicks, int totalTicks) {
    }

    /**
     * Every group still cooling down. Empty when none, or when the
     * reflection-backed map shape changes - a compat break degrades to an
     * empty HUD, never a crash.
     */
    public static List<CooldownView> cooldowns() {
        // Any runtime or linkage failure while reading the map ends in an empty list, so the HUD
        // shows nothing instead of crashing.
        try {
            return readCooldowns();
        } catch (RuntimeException | LinkageError e) {
            return List.of();
        }
    }

    private static List<CooldownView> readCooldowns() {
        List<CooldownView> list = new ArrayList<>();
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return list;
        class_1796 manager = player.method_7357();
        // The manager's private map is reached through an accessor mixin; each
        // entry is a record whose two int components are its start and end ticks.
        Map<class_2960, ?> entries = ((ItemCooldownsAccessor) manager).velo$entries();
        int now = ((ItemCooldownsAccessor) manager).velo$tick();
        for (Map.Entry<class_2960, ?> e : entries.entrySet()) {
            int[] times = startEnd(e.getValue());
            // An entry whose end tick is at or before the manager's current tick has expired and
            // is dropped; an unreadable entry is dropped too.
            if (times == null || times[1] <= now) continue;
            String group = e.getKey().toString();
            class_1799 icon = itemStack(group);
            // A group id that names no item falls back to a held item in that group.
            if (icon.method_7960()) icon = findCooldownItem(manager, group);
            // The total is clamped to at least 1 so a caller dividing remaining by total never
            // divides by zero; for example start 100, end 140, now 110 gives remaining 30 and
            // total 40.
            list.add(new CooldownView(group, icon, times[1] - now, Math.max(1, times[1] - times[0])));
        }
        return list;
    }

    /** The start/end ticks of a cooldown entry - the two int components of its record. */
    private static int[] startEnd(Object entry) {
        try {
            var comps = entry.getClass().getRecordComponents();
            int[] out = new int[2];
            int i = 0;
            for (var c : comps) {
                // Only the first two int components are taken, in declaration order, and read as
                // start then end; any further int components are ignored.
                if (c.getType() == int.class && i < 2) {
                    var m = c.getAccessor();
                    // The record type may not be accessible from here, so its accessor is opened
                    // before invoking.
                    m.setAccessible(true);
                    out[i++] = (int) m.invoke(entry);
                }
            }
            // Exactly two int components must be found; a record with fewer yields null, so the
            // caller skips that entry instead of reading an unfilled zero as a tick.
            return i == 2 ? out : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** A held item whose cooldown group is {@code group}, else a clock icon. */
    private static class_1799 findCooldownItem(Object manager, String group) {
        for (class_1799 s : ClientCompat
                .inventoryStacks()) {
            if (s.method_7960()) continue;
            var g = ((class_1796) manager).method_62836(s);
            if (g != null && g.toString().equals(group)) return s;
        }
        // When no held stack matches the group, a clock stands in as the icon.
        return itemStack("minecraft:clock");
    }

    /** Flatten a vanilla status effect instance. */
    private static EffectSpec spec(class_1293 e) {
        class_2960 id =
                class_7923.field_41174.method_10221(e.method_5579().comp_349());
        // Only the path of the id is kept, so "minecraft:speed" is stored as "speed".
        return new EffectSpec(id == null ? "unknown" : id.method_12832(), e.method_5578(), e.method_5584());
    }

    /** A status effect's id, display name, polarity and colour. */
    @Environment(EnvType.CLIENT)
    public record EffectInfo(String id, String name, boolean beneficial, int color) {
    }

    /** An effect id with its amplifier and duration in ticks. */
    @Environment(EnvType.CLIENT)
    public record EffectSpec(String id, int amplifier, int durationTicks) {
    }

    /**
     * The status effects an entity visibly carries, identified from its synced
     * effect particles. Empty on any compat break.
     */
    public static List<EffectInfo> visibleEffects(class_1309 entity) {
        try {
            return readVisibleEffects(entity);
        } catch (RuntimeException | AssertionError | LinkageError e) {
            return List.of();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<EffectInfo> readVisibleEffects(class_1309 entity) {
        List<EffectInfo> list = new ArrayList<>();
        Map<String, EffectInfo> table = particleTable();
        List<class_2394> particles = entity.method_5841()
                .method_12789(LivingEntityEffectsAccessor.velo$effectParticles());
        for (class_2394 p : particles) {
            EffectInfo info = table.get(particleKey(p));
            // Several particles of the same effect collapse into one entry, and particles that
            // match no known effect are skipped.
            if (info != null && !list.contains(info)) list.add(info);
        }
        return list;
    }

    // Particle key -> effect, built once on first use.
    private static Map<String, EffectInfo> particleTable;

    /**
     * Resolve an effect id (e.g. {@code "speed"}) to its {@link EffectInfo},
     * or {@code null} when the id is unknown or no derivable particle
     * identifies it. Reverse-maps the same table {@link #visibleEffects} reads.
     *
     * <p>When several effects derive the same particle, the first one in
     * registry iteration order identifies it.</p>
     */
    public static synchronized EffectInfo effectInfo(String id) {
        for (EffectInfo info : particleTable().values()) {
            if (info.id().equals(id)) return info;
        }
        return null;
    }

    /** The {@link #particleKey} -> {@link EffectInfo} table, built on first use. */
    private static synchronized Map<String, EffectInfo> particleTable() {
        // The table is built once and then reused; this method and effectInfo are synchronized so
        // two threads never build it at the same time.
        if (particleTable != null) return particleTable;
        Map<String, EffectInfo> table = new HashMap<>();
        for (class_1291 effect : class_7923.field_41174) {
            class_2960 id =
                    class_7923.field_41174.method_10221(effect);
            class_6880<class_1291> entry =
                    class_7923.field_41174.method_47983(effect);
            try {
                // Each effect is rendered with a sample instance of duration 100 to learn the
                // particle it emits; an effect that throws while doing so is left out of the
                // table.
                class_2394 p =
                        effect.method_58146(new class_1293(entry, 100));
                // putIfAbsent keeps the first effect in registry order when two effects produce
                // the same particle key, so a later effect never overwrites it.
                table.putIfAbsent(particleKey(p), new EffectInfo(id.method_12832(),
                        effect.method_5560().getString(), effect.method_5573(), effect.method_5556()));
            } catch (RuntimeException ignored) {
            }
        }
        particleTable = table;
        return particleTable;
    }

    /** Type id plus packed RGB for tinted particles, so they are told apart by colour. */
    private static String particleKey(class_2394 p) {
        String type = String.valueOf(
                class_7923.field_41180.method_10221(p.method_10295()));
        if (p instanceof class_9381 cp) {
            // Tinted particles share one type, so the packed colour is added to the key; without
            // it every coloured effect particle would map to the same effect.
            return type + "#" + rgb(cp.method_58259(), cp.method_58263(), cp.method_58264());
        }
        return type;
    }

    /** Pack normalised RGB floats into 0xRRGGBB. */
    private static int rgb(float r, float g, float b) {
        // Each channel in 0..1 is scaled to 0..255; for example r 1.0, g 0.5, b 0.0 packs to
        // 0xFF8000.
        return (Math.round(r * 255.0F) << 16) | (Math.round(g * 255.0F) << 8)
                | Math.round(b * 255.0F);
    }

    // ---- attack interception ----

    /**
     * Register a callback receiving the id of every entity the local player
     * attacks on the client.
     */
    public static void onLocalAttack(java.util.function.IntConsumer onAttack) {
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // Only attacks on the client side by the local player are reported; other players'
            // attacks are ignored.
            if (world.method_8608() && player == (Object) class_310.method_1551().field_1724)
                onAttack.accept(entity.method_5628());
            // PASS is returned, so the attack continues normally after the callback runs.
            return class_1269.field_5811;
        });
    }

    /** True when the local player's next attack would land as a critical hit. */
    public static boolean isCritAttack() {
        class_746 p = class_310.method_1551().field_1724;
        // A crit needs all of these at once: falling, off the ground, not climbing, not in water,
        // not blinded, not riding, attack strength above 0.9 and not sprinting.
        return p != null && p.field_6017 > 0.0 && !p.method_24828() && !p.method_6101()
                && !p.method_5799() && !p.method_6059(class_1294.field_5919)
                && !p.method_5765() && p.method_7261(0.5F) > 0.9F && !p.method_5624();
    }

    /** Living entities within {@code range} of the local player. */
    public static List<class_1309> livingNear(double range) {
        List<class_1309> list = new ArrayList<>();
        class_1309 self = localPlayer();
        if (self == null) return list;
        // Squared distances are compared so no square root is taken for each entity.
        double r2 = range * range;
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return list;
        for (class_1297 e : world.method_18112()) {
            if (!(e instanceof class_1309 living) || e == self) continue;
            double dx = x(e) - self.method_23317();
            double dy = y(e) - self.method_23318();
            double dz = z(e) - self.method_23321();
            if (dx * dx + dy * dy + dz * dz <= r2) list.add(living);
        }
        return list;
    }

    /** The player the crosshair is on right now, or {@code null}. */
    public static class_1309 crosshairPlayer() {
        class_1297 target = class_310.method_1551().field_1692;
        // isPlayer returns false for null, so no target also gives null.
        return isPlayer(target) ? (class_1309) target : null;
    }

    /** Spawn {@code count} style-specific particles around {@code target}. */
    public static void spawnHitParticles(class_1297 target, String style, int count, int rgb) {
        java.util.Random random = new java.util.Random();
        double width = target.method_17681();
        double height = target.method_17682();
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return;
        class_2394 particle = switch (style) {
            case "Hearts" -> class_2398.field_11201;
            case "Flame" -> class_2398.field_11240;
            case "Magic" -> class_2398.field_11208;
            case "Blood" -> new class_2388(
                    class_2398.field_11217,
                    class_2246.field_10002.method_9564());
            case "Soul" -> class_2398.field_22246;
            case "Totem" -> class_2398.field_11220;
            case "Sparks" -> class_2398.field_29644;
            case "Notes" -> class_2398.field_11224;
            case "Cloud" -> class_2398.field_11204;
            // The colour is masked to 24 bits, so any alpha byte in rgb is dropped.
            case "Dust" -> new class_2390(rgb & 0xFFFFFF, 1.0f);
            // Unknown style names fall back to a default particle rather than failing.
            default -> class_2398.field_11205;
        };
        for (int i = 0; i < count; i++) {
            // Particles are spread across the target's width around its centre and from its feet
            // to the top of its height.
            double px = x(target) + (random.nextDouble() - 0.5) * width;
            double py = y(target) + random.nextDouble() * height;
            double pz = z(target) + (random.nextDouble() - 0.5) * width;
            world.method_8406(particle, px, py, pz,
                    (random.nextDouble() - 0.5) * 0.4,
                    random.nextDouble() * 0.3,
                    (random.nextDouble() - 0.5) * 0.4);
        }
    }

    // ---- sound + chat + world ----

    /** Play a UI sound at the given pitch/volume, ignoring an unknown id. */
    public static void playUiSound(String soundId, float pitch, float volume) {
        try {
            class_3414 event = class_7923.field_41172.method_63535(
                    class_2960.method_60654(soundId));
            // An unknown sound id gives no event and nothing is played; a malformed id throws and
            // is swallowed by the catch below.
            if (event != null) {
                class_310.method_1551().method_1483().method_4873(
                        class_1109.method_4757(event, pitch, volume));
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** Send {@code message} as a chat line as the player. */
    public static void sendChat(String message) {
        class_634 net = class_310.method_1551().method_1562();
        if (net != null) net.method_45729(message);
    }

    /** Register a listener for incoming game (non-overlay) and chat text. */
    public static void onChatText(java.util.function.Consumer<String> listener) {
        net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.GAME
                .register((message, overlay) -> {
                    // Overlay messages, which are shown above the hotbar, are not passed to the
                    // listener.
                    if (!overlay) listener.accept(message.getString());
                });
        net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.CHAT
                .register((message, signed, sender, params, ts) ->
                        listener.accept(message.getString()));
    }

    /** The world's {@code {bottomY, topY}} build limits, or {@code null} out of world. */
    public static int[] worldHeight() {
        class_638 world = class_310.method_1551().field_1687;
        return world == null ? null : new int[] { world.method_31607(), world.method_31600() };
    }

    // ---- chat building ----

    /** A text component drawing the sprite {@code name} from the gui atlas. */
    public static class_5250 sprite(String name) {
        return class_2561.method_74062(new class_11723(class_2960.method_60655("minecraft", "gui"),
                class_2960.method_60655("minecraft", name)));
    }

    /** A literal text component in the given RGB colour. */
    public static class_5250 literal(String text, int rgb) {
        // The colour is masked to 24 bits so an alpha byte in rgb does not reach the style.
        return class_2561.method_43470(text).method_10862(class_2583.field_24360.method_36139(rgb & 0xFFFFFF));
    }

    /** An empty text component to append to. */
    public static class_5250 empty() {
        return class_2561.method_43473();
    }
}
