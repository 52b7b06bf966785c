/*
 * Wraps the game client's objects behind plain static helpers for the storage-memory code, so
 * callers work with strings, int arrays, lists and small records instead of game types. Most
 * lookups fetch the client singleton on each call and return null, -1, 0 or an empty list when
 * there is no player or world, or when a position is not loaded. Screen helpers cast the screen
 * without checking, so they depend on callers first testing it with isContainerScreen or
 * isMerchantScreen. onInteract is the one place that registers listeners; it forwards the local
 * player's block and entity use to the given consumers.
 */
package net.bravovan.velo.dev.storage;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1263;
import net.minecraft.class_1269;
import net.minecraft.class_1646;
import net.minecraft.class_1661;
import net.minecraft.class_1728;
import net.minecraft.class_1735;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1914;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2378;
import net.minecraft.class_2480;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2588;
import net.minecraft.class_2611;
import net.minecraft.class_2680;
import net.minecraft.class_2745;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3850;
import net.minecraft.class_3989;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.minecraft.class_490;
import net.minecraft.class_492;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9276;
import net.minecraft.class_9288;
import net.minecraft.class_9290;
import net.minecraft.class_9304;
import net.minecraft.class_9331;
import net.minecraft.class_9334;
import net.bravovan.velo.client.mixin.HandledScreenAccessor;
import net.bravovan.velo.dev.mixin.BiomeSeedAccessor;

/** Minecraft access for the storage-memory subsystem. */
@Environment(EnvType.CLIENT)
public final class StorageMc {
    /**
     * A slot's item with its absolute screen coordinates, as built by screenSlots from the screen
     * origin plus the slot offset.
     */
    @Environment(EnvType.CLIENT) public record ScreenSlot(int x, int y, class_1799 stack) {}
    /**
     * One merchant offer, holding its two cost stacks, result stack, current uses and maximum uses
     * in the order trades() reads them.
     */
    @Environment(EnvType.CLIENT) public record Trade(class_1799 first, class_1799 second, class_1799 result, int uses, int maxUses) {}
    /**
     * Snapshot of a trader built in onInteract; profession is a registry id string, and for
     * wandering traders it is fixed with level 0.
     */
    @Environment(EnvType.CLIENT) public record EntityInfo(String uuid, double x, double y, double z, String profession, int level, String name, boolean named, boolean wandering, boolean npc) {}

    /**
     * Holds only static helpers and is never instantiated.
     */
    private StorageMc() {}

    public static class_310 client() {
        return class_310.method_1551();
    }

    /**
     * Both the player and the world must be present; either one alone counts as not in a world.
     */
    public static boolean inWorld() {
        class_310 mc = class_310.method_1551();
        return mc.field_1724 != null && mc.field_1687 != null;
    }

    /** x,y,z,yaw - null without a player. */
    public static double[] playerPos() {
        // Returns four values in the order x, y, z, yaw.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return null;
        return new double[]{mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(), mc.field_1724.method_36454()};
    }

    public static boolean isEmpty(class_1799 stack) {
        return stack == null || stack.method_7960();
    }

    /**
     * Builds the item's registry id string; callers should rule out null first, because unlike
     * isEmpty this dereferences the stack directly.
     */
    public static String itemId(class_1799 stack) {
        return class_7923.field_41178.method_10221(stack.method_7909()).toString();
    }

    public static int count(class_1799 stack) {
        return stack.method_7947();
    }

    /**
     * Rebuilds a stack from a stored id, clamping the count into 1..99, so 0 gives 1 and 150 gives
     * 99; an unparsable or unregistered id gives the shared empty stack instead of throwing.
     */
    public static class_1799 stack(String id, int count) {
        class_2960 key = class_2960.method_12829(id);
        if (key == null || !class_7923.field_41178.method_10250(key)) return class_1799.field_8037;
        return new class_1799(class_7923.field_41178.method_63535(key), Math.max(1, Math.min(99, count)));
    }

    /**
     * Reports a model only when it differs from the item's own id, so a stack whose model matches
     * its id gives null and only real overrides are kept.
     */
    public static String itemModel(class_1799 stack) {
        class_2960 model = stack.method_58694(class_9334.field_54199);
        return model == null || model.toString().equals(itemId(stack)) ? null : model.toString();
    }

    /**
     * Changes the given stack in place and returns that same object; a null name or a model that
     * does not parse leaves that component untouched, and empty stacks are returned without
     * change.
     */
    public static class_1799 decorate(class_1799 stack, String name, String model) {
        if (isEmpty(stack)) return stack;
        if (name != null) stack.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        class_2960 key = model == null ? null : class_2960.method_12829(model);
        if (key != null) stack.method_57379(class_9334.field_54199, key);
        return stack;
    }

    /**
     * Precondition: isMerchantScreen(screen) must be true, otherwise the unchecked cast throws
     * ClassCastException.
     */
    public static boolean merchantLeveled(class_437 screen) {
        return ((class_1728) (Object) ((class_492) (Object) screen).method_17577()).method_19259();
    }

    public static List<String> allItemIds() {
        List<String> ids = new ArrayList<>();
        for (class_2960 id : class_7923.field_41178.method_10235()) ids.add(id.toString());
        return ids;
    }

    /**
     * Uses the shown name, which may be a custom name; customName reads only the custom-name
     * component and gives null when it is absent.
     */
    public static String displayName(class_1799 stack) {
        return stack.method_7964().getString();
    }

    public static String customName(class_1799 stack) {
        class_2561 name = stack.method_58694(class_9334.field_49631);
        return name == null ? null : name.getString();
    }

    /**
     * Lore lines become plain strings without formatting; a stack with no lore gives an empty
     * list, never null.
     */
    public static List<String> lore(class_1799 stack) {
        class_9290 lore = stack.method_58694(class_9334.field_49632);
        List<String> lines = new ArrayList<>();
        if (lore != null) lore.comp_2400().forEach(line -> lines.add(line.getString()));
        return lines;
    }

    /**
     * Reads two enchantment component types in turn and writes each entry as "id=level", so a
     * stack holding both gives the first type's entries followed by the second's.
     */
    public static List<String> enchants(class_1799 stack) {
        List<String> list = new ArrayList<>();
        for (class_9331<class_9304> type : List.of(class_9334.field_49633, class_9334.field_49643)) {
            class_9304 ench = stack.method_58694(type);
            if (ench == null) continue;
            for (Object2IntMap.Entry<class_6880<class_1887>> entry : ench.method_57539()) {
                list.add(entry.getKey().method_55840() + "=" + entry.getIntValue());
            }
        }
        return list;
    }

    /**
     * True only for block items whose block is an instance of class_2480.
     */
    public static boolean isShulker(class_1799 stack) {
        return stack.method_7909() instanceof class_1747 item && item.method_7711() instanceof class_2480;
    }

    /**
     * A container component is copied into a fresh 27-slot list, so the result always starts with
     * 27 entries, empty slots included, whenever that component is present; bundle contents are
     * then appended, and a stack with neither gives an empty list.
     */
    public static List<class_1799> nested(class_1799 stack) {
        List<class_1799> list = new ArrayList<>();
        class_9288 container = stack.method_58694(class_9334.field_49622);
        if (container != null) {
            class_2371<class_1799> slots = class_2371.method_10213(27, class_1799.field_8037);
            container.method_57492(slots);
            list.addAll(slots);
        }
        class_9276 bundle = stack.method_58694(class_9334.field_49650);
        if (bundle != null) bundle.method_59708().forEach(list::add);
        return list;
    }

    /** id, name, maxLevel of every known enchantment in the current world. */
    public static List<String[]> enchantments() {
        class_310 mc = class_310.method_1551();
        List<String[]> list = new ArrayList<>();
        if (mc.field_1687 == null) return list;
        class_2378<class_1887> reg = mc.field_1687.method_30349().method_30530(class_7924.field_41265);
        reg.method_42017().forEach(entry -> list.add(new String[]{entry.method_55840(), entry.comp_349().comp_2686().getString(), String.valueOf(entry.comp_349().method_8183())}));
        return list;
    }

    /**
     * Gives null without a world, for an unparsable id, or for an id the registry lacks; otherwise
     * the name includes the given level.
     */
    public static String enchantName(String id, int level) {
        class_310 mc = class_310.method_1551();
        class_2960 key = class_2960.method_12829(id);
        if (mc.field_1687 == null || key == null) return null;
        class_2378<class_1887> reg = mc.field_1687.method_30349().method_30530(class_7924.field_41265);
        return reg.method_10223(key).map(entry -> class_1887.method_8179(entry, level).getString()).orElse(null);
    }

    /**
     * Reads a seed value through an accessor on the world's biome access; gives 0 when there is no
     * world.
     */
    public static long seedHash() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return 0;
        return ((BiomeSeedAccessor) mc.field_1687.method_22385()).velo$seed();
    }

    private static class_2338 pos(int x, int y, int z) {
        return new class_2338(x, y, z);
    }

    /**
     * Every position query below goes through this, so reading an unloaded position yields null or
     * -1 rather than touching an absent chunk.
     */
    public static boolean loaded(int x, int y, int z) {
        class_310 mc = class_310.method_1551();
        return mc.field_1687 != null && mc.field_1687.method_8477(pos(x, y, z));
    }

    public static String blockId(int x, int y, int z) {
        class_310 mc = class_310.method_1551();
        if (!loaded(x, y, z)) return null;
        return class_7923.field_41175.method_10221(mc.field_1687.method_8320(pos(x, y, z)).method_26204()).toString();
    }

    /** slot count of the container block entity at the position (ender chests count as 27);
     * -1 when unloaded or not a container. */
    public static int containerSize(int x, int y, int z) {
        class_310 mc = class_310.method_1551();
        if (!loaded(x, y, z)) return -1;
        // Checked before the general inventory test because this block entity is given a fixed 27
        // slots instead of being asked for a size.
        class_2586 be = mc.field_1687.method_8321(pos(x, y, z));
        if (be instanceof class_2611) return 27;
        if (be instanceof class_1263 inv) return inv.method_5439();
        return -1;
    }

    public static boolean isEnderChest(int x, int y, int z) {
        class_310 mc = class_310.method_1551();
        return loaded(x, y, z) && mc.field_1687.method_8321(pos(x, y, z)) instanceof class_2611;
    }

    /** position of the other half of a double chest; null for single chests or unloaded positions. */
    public static int[] otherChestHalf(int x, int y, int z) {
        class_310 mc = class_310.method_1551();
        if (!loaded(x, y, z)) return null;
        class_2680 state = mc.field_1687.method_8320(pos(x, y, z));
        if (!(state.method_26204() instanceof class_2281)) return null;
        // A chest whose type property equals this value has no partner and gives null.
        if (state.method_11654(class_2281.field_10770) == class_2745.field_12569) return null;
        // Steps one block from this position in the direction the chest state reports for its
        // connected half.
        class_2338 other = pos(x, y, z).method_10093(class_2281.method_9758(state));
        return new int[]{other.method_10263(), other.method_10264(), other.method_10260()};
    }

    public static boolean isContainerScreen(class_437 screen) {
        // Accepts any handled screen except the two excluded subclasses, so both must be ruled out
        // before containerSlots is called.
        return screen instanceof class_465 && !(screen instanceof class_481) && !(screen instanceof class_490);
    }

    public static boolean isMerchantScreen(class_437 screen) {
        return screen instanceof class_492;
    }

    public static String titleKey(class_437 screen) {
        // A translation key exists only when the title is translatable; a literal title, such as a
        // custom name, gives null.
        return screen.method_25440().method_10851() instanceof class_2588 translatable ? translatable.method_11022() : null;
    }

    public static String title(class_437 screen) {
        return screen.method_25440().getString();
    }

    /** slots belonging to the container itself (excludes the player's own inventory rows). */
    public static List<class_1799> containerSlots(class_437 screen) {
        List<class_1799> list = new ArrayList<>();
        // Precondition: the screen is a handled screen (see isContainerScreen); otherwise the cast
        // throws.
        for (class_1735 slot : ((class_465) (Object) screen).method_17577().field_7761) {
            // Slots backed by the player inventory are skipped, so a chest screen gives only its
            // own slots, in handler order.
            if (slot.field_7871 instanceof class_1661) continue;
            list.add(slot.method_7677());
        }
        return list;
    }

    /** every slot of the screen with its on-screen position. */
    public static List<ScreenSlot> screenSlots(class_437 screen) {
        List<ScreenSlot> list = new ArrayList<>();
        // The cast to the accessor only works on handled screens; the left and top offsets turn
        // slot-relative coordinates into absolute screen positions.
        HandledScreenAccessor hs = (HandledScreenAccessor) screen;
        for (class_1735 slot : ((class_465) (Object) screen).method_17577().field_7761) {
            list.add(new ScreenSlot(hs.velo$left() + slot.field_7873, hs.velo$top() + slot.field_7872, slot.method_7677()));
        }
        return list;
    }

    public static List<Trade> trades(class_437 screen) {
        List<Trade> list = new ArrayList<>();
        // Precondition: isMerchantScreen(screen); offers are listed in the handler's order.
        class_1728 handler = ((class_492) (Object) screen).method_17577();
        for (class_1914 offer : handler.method_17438()) {
            list.add(new Trade(offer.method_19272(), offer.method_8247(), offer.method_8250(), offer.method_8249(), offer.method_8248()));
        }
        return list;
    }

    /** every slot of the player's inventory; empty without a player. */
    public static List<class_1799> playerInventory() {
        class_310 mc = class_310.method_1551();
        List<class_1799> list = new ArrayList<>();
        if (mc.field_1724 == null) return list;
        class_1661 inv = mc.field_1724.method_31548();
        // Walks every index up to the inventory size, so empty slots are included and index
        // positions are kept.
        for (int i = 0; i < inv.method_5439(); i++) list.add(inv.method_5438(i));
        return list;
    }

    public static void onInteract(Consumer<int[]> block, Consumer<EntityInfo> trader) {
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Reacts only to client-side events caused by the local player, so other players'
            // actions are never forwarded.
            if (world.method_8608() && player == class_310.method_1551().field_1724) {
                class_2338 pos = hit.method_17777();
                block.accept(new int[]{pos.method_10263(), pos.method_10264(), pos.method_10260()});
            }
            // Every path returns this same constant, so recording the click never changes how the
            // game resolves it.
            return class_1269.field_5811;
        });
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (world.method_8608() && player == class_310.method_1551().field_1724) {
                EntityInfo info = null;
                // a version 2 uuid marks the entity as an npc
                if (entity instanceof class_1646 villager) {
                    class_3850 data = villager.method_7231();
                    info = new EntityInfo(villager.method_5667().toString(), villager.method_23317(), villager.method_23318(), villager.method_23321(),
                        data.comp_3521().method_55840(), data.comp_3522(), villager.method_5477().getString(), villager.method_16914(), false, villager.method_5667().version() == 2);
                } else if (entity instanceof class_3989 wanderer) {
                    info = new EntityInfo(wanderer.method_5667().toString(), wanderer.method_23317(), wanderer.method_23318(), wanderer.method_23321(),
                        "minecraft:wandering_trader", 0, wanderer.method_5477().getString(), wanderer.method_16914(), true, wanderer.method_5667().version() == 2);
                }
                // Entities that are neither villagers nor wandering traders leave info null and
                // are ignored.
                if (info != null) trader.accept(info);
            }
            return class_1269.field_5811;
        });
    }

    /** item plus its count label. */
    public static void drawItem(class_332 context, class_1799 stack, int x, int y, String countLabel) {
        // The overlay is drawn at the same x, y after the item so the label sits over its icon.
        context.method_51427(stack, x, y);
        context.method_51432(class_310.method_1551().field_1772, stack, x, y, countLabel);
    }

    /** the stack's tooltip at x, y. */
    public static void drawTooltip(class_332 context, class_1799 stack, int x, int y) {
        context.method_51446(class_310.method_1551().field_1772, stack, x, y);
    }
}
