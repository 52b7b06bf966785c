package net.bravovan.velo.client.serverpacks;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_746;
import net.minecraft.class_8113;
import net.bravovan.velo.client.mixin.HologramAccessor;
import net.bravovan.velo.client.modules.hud.ScoreboardHudModule;

/**
 * Client-side collector of everything a server "pack" needs: the sidebar
 * scoreboard, the tab list, and hologram text around the player. All of it is
 * read straight off the local world, the tab list and the scoreboard.
 */
@Environment(EnvType.CLIENT)
public final class ServerData {

    private ServerData() {
    }

    /** One tab-list entry: profile name, the plain display text, and ping. */
    @Environment(EnvType.CLIENT)
    public record TabEntry(String name, String shown, int ping) {
    }

    /** One hologram line: where it floats and what it says (plain text). */
    @Environment(EnvType.CLIENT)
    public record Hologram(double x, double y, double z, String text) {
    }

    /** Strips colour codes so text can be matched and displayed cleanly. */
    public static String plain(String s) {
        return s == null ? "" : s.replaceAll("\u00a7[0-9a-fk-orA-FK-OR]", "").strip();
    }

    /** Your own profile name, or empty when there is no player. */
    public static String localName() {
        class_746 player = class_310.method_1551().field_1724;
        return player == null ? "" : player.method_7334().name();
    }

    /**
     * The sidebar as plain lines: the title first, then every score row. Empty
     * when no scoreboard is shown.
     */
    public static List<String> sidebar() {
        List<String> lines = new ArrayList<>();
        try {
            class_638 world = class_310.method_1551().field_1687;
            if (world == null) return lines;
            class_269 scoreboard = world.method_8428();
            class_2561 title = ScoreboardHudModule.sidebarTitle(scoreboard);
            if (title == null) return lines;
            lines.add(plain(title.getString()));
            for (class_2561[] row : ScoreboardHudModule.sidebarRows(scoreboard)) {
                // Only the first text of each row is kept; any later entries of the row array are
                // dropped.
                lines.add(plain(row[0].getString()));
            }
        } catch (RuntimeException ignored) {
        }
        return lines;
    }

    /** Every listed tab-list entry. */
    public static List<TabEntry> tabList() {
        List<TabEntry> entries = new ArrayList<>();
        try {
            class_634 handler = class_310.method_1551().method_1562();
            if (handler == null) return entries;
            for (class_640 entry : handler.method_2880()) {
                String name = entry.method_2966().name();
                class_2561 display = entry.method_2971();
                // Without a custom display name, the profile name is decorated by the entry's
                // team, which may add its prefix and suffix, so the shown text still matches what
                // the tab list draws.
                String shown = display != null ? display.getString()
                        : class_268.method_1142(entry.method_2955(),
                        class_2561.method_43470(name)).getString();
                entries.add(new TabEntry(name, plain(shown), entry.method_2959()));
            }
        } catch (RuntimeException ignored) {
        }
        return entries;
    }

    /**
     * Hologram text within {@code radius} blocks of the player: text display
     * entities and entities with a visible custom name.
     */
    public static List<Hologram> holograms(double radius) {
        List<Hologram> holograms = new ArrayList<>();
        try {
            class_310 client = class_310.method_1551();
            class_638 world = client.field_1687;
            class_746 player = client.field_1724;
            if (world == null || player == null) return holograms;
            class_238 area = player.method_5829().method_1014(radius);
            // The filter keeps every non-living entity but only living ones with a visible custom
            // name, so plain mobs and players never reach the loop.
            for (class_1297 e : world.method_8333(player, area,
                    entity -> !(entity instanceof class_1309) || entity.method_5807())) {
                String text = null;
                if (e instanceof class_8113.class_8123) {
                    // Text display entities keep their text in a field reached through the
                    // accessor; their custom name is not used.
                    text = ((HologramAccessor) e).velo$text().getString();
                } else if (e.method_5807() && e.method_5797() != null) {
                    text = e.method_5797().getString();
                }
                if (text == null || text.isBlank()) continue;
                holograms.add(new Hologram(e.method_23317(), e.method_23318(), e.method_23321(), plain(text)));
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Holograms are best-effort.
        }
        return holograms;
    }

}
