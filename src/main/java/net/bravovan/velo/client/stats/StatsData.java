/*
 * Collects the player's statistics into three lists for a stats screen: general stats with a label
 * and a formatted value, per-item counts across six categories, and per-mob kill counts. request
 * only sends a message to the connection, while read copies what the client holds at call time and
 * does not wait for any reply. Items and mobs whose counts are all zero are left out.
 */
package net.bravovan.velo.client.stats;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1299;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1826;
import net.minecraft.class_2561;
import net.minecraft.class_2799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3445;
import net.minecraft.class_3468;
import net.minecraft.class_3469;
import net.minecraft.class_7923;

/**
 * Builds a plain view of the player's vanilla statistics for the client-side
 * Stats screen.
 */
@Environment(EnvType.CLIENT)
public final class StatsData {

    private StatsData() {
    }

    /** Ask the server to send the latest statistics to this client. */
    public static void request(class_310 client) {
        // Without a connection the request is skipped silently rather than failing.
        if (client.method_1562() != null) {
            client.method_1562().method_52787(new class_2799(class_2799.class_2800.field_12775));
        }
    }

    /** A single labelled stat, e.g. "Time Played". */
    @Environment(EnvType.CLIENT)
    public record General(String id, String name, int value, String formatted) {
    }

    /** A per item / block rollup across every category vanilla tracks. */
    @Environment(EnvType.CLIENT)
    public record ItemRow(class_1799 icon, String name, int mined, int crafted, int used, int broken, int pickedUp,
                          int dropped) {
        /**
         * Adds the same six counters that read sums to decide whether to keep the row, e.g. 3
         * mined plus 2 crafted gives 5.
         */
        public int total() {
            return mined + crafted + used + broken + pickedUp + dropped;
        }
    }

    /**
     * One row per entity type whose killed or killedBy count is nonzero.
     */
    @Environment(EnvType.CLIENT)
    public record MobRow(class_1799 icon, String name, int killed, int killedBy) {
    }

    /** Everything the screen renders. */
    @Environment(EnvType.CLIENT)
    public record Snapshot(List<General> general, List<ItemRow> items, List<MobRow> mobs) {
    }

    /**
     * Requires client.field_1724 to be non-null: it is dereferenced first, and a null value throws
     * NullPointerException.
     */
    public static Snapshot read(class_310 client) {
        class_3469 stats = client.field_1724.method_3143();

        List<General> general = new ArrayList<>();
        for (class_2960 id : class_7923.field_41183) {
            class_3445<class_2960> stat = class_3468.field_15419.method_14956(id);
            int value = stats.method_15025(stat);
            // The label key is "stat." plus the id with ':' replaced by '.', so an id
            // "minecraft:jump" becomes "stat.minecraft.jump"; formatted is produced by the stat
            // object from the same raw value.
            general.add(new General(
                    id.method_12832(),
                    class_2561.method_43471("stat." + id.toString().replace(':', '.')).getString(),
                    value,
                    stat.method_14953(value)));
        }

        List<ItemRow> items = new ArrayList<>();
        for (class_1792 item : class_7923.field_41178) {
            // Only items that are class_1747 get a mined count, looked up by what method_7711
            // returns rather than by the item itself; every other item counts 0 mined.
            int mined = item instanceof class_1747 blockItem ? stats.method_15024(class_3468.field_15427, blockItem.method_7711()) : 0;
            int crafted = stats.method_15024(class_3468.field_15370, item);
            int used = stats.method_15024(class_3468.field_15372, item);
            int broken = stats.method_15024(class_3468.field_15383, item);
            int pickedUp = stats.method_15024(class_3468.field_15392, item);
            int dropped = stats.method_15024(class_3468.field_15405, item);
            // Rows whose six counts sum to zero are dropped, so an item with no recorded use never
            // appears.
            if (mined + crafted + used + broken + pickedUp + dropped > 0) {
                class_1799 icon = new class_1799(item);
                items.add(new ItemRow(icon, icon.method_7964().getString(), mined, crafted, used, broken, pickedUp, dropped));
            }
        }

        List<MobRow> mobs = new ArrayList<>();
        for (class_1299<?> type : class_7923.field_41177) {
            int killed = stats.method_15024(class_3468.field_15403, type);
            int killedBy = stats.method_15024(class_3468.field_15411, type);
            if (killed + killedBy > 0) {
                // When method_8019 returns null, the icon falls back to class_1799.field_8037.
                class_1826 egg = class_1826.method_8019(type);
                class_1799 icon = egg != null ? new class_1799(egg) : class_1799.field_8037;
                mobs.add(new MobRow(icon, type.method_5897().getString(), killed, killedBy));
            }
        }

        // The lists are built fresh on each call, and nothing is cached between reads.
        return new Snapshot(general, items, mobs);
    }
}
