package net.bravovan.velo.client.gui.window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.BackgroundQueueSessionsScreen;
import net.bravovan.velo.client.gui.CapeEquipScreen;
import net.bravovan.velo.client.gui.CloudSyncScreen;
import net.bravovan.velo.client.gui.FriendsScreen;
import net.bravovan.velo.client.gui.ModMenuScreen;
import net.bravovan.velo.client.gui.ProfileScreen;
import net.bravovan.velo.client.gui.SchematicsScreen;
import net.bravovan.velo.client.gui.SettingsTabScreen;
import net.bravovan.velo.client.gui.WaypointsScreen;
import net.bravovan.velo.client.gui.WorldHostScreen;
import net.bravovan.velo.client.gui.drawer.VeloDrawerScreen;
import net.bravovan.velo.client.gui.media.FightRecapScreen;
import net.bravovan.velo.client.gui.media.MediaScreen;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.mods.ModConfigs;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.redstone.RedstoneMode;
import net.bravovan.velo.client.sound.VeloUiSounds;
import net.bravovan.velo.client.worldmap.WorldMapScreen;

@Environment(EnvType.CLIENT)
public final class MenuShell {

    @Environment(EnvType.CLIENT)
    public record Entry(String id, String icon, String label,
                        boolean bottom,
                        Function<class_437, class_437> open) {
    }

    // Rail entries in display order; bottom entries sit in the cluster
    // at the rail's lower edge
    public static List<Entry> entries() {
        // Order here sets both the rail layout and the slide direction in slideIn, which compares
        // indexes.
        List<Entry> out = new ArrayList<>();
        out.add(new Entry("modules", "grid", "Modules", false,
                parent -> new VeloDrawerScreen().full()));
        // When addons are unavailable every later entry shifts up one index.
        if (ModMenuScreen.addonsAvailable()) {
            // Only when addons are available
            out.add(new Entry("addons", "extensions", "Addons", false,
                    parent -> ModMenuScreen.forView(true)));
        }
        out.add(new Entry("mods", "mods", "Mods",
                false, ModConfigs::modList));
        out.add(new Entry("skins", "skins", "Locker",
                false, parent -> CapeEquipScreen.open(parent, 1)));
        out.add(new Entry("friends", "friends", "Friends",
                false,
                FriendsScreen::new));

        // Gameplay tools: media/recaps, then world tools
        out.add(new Entry("clips", "clips", "Clips & Screenshots",
                false,
                MediaScreen::new));
        out.add(new Entry("fight_recap", "fight_recap", "Fight Recap (K)",
                false,
                FightRecapScreen::new));
        out.add(new Entry("map", "map", "World Map", false,
                WorldMapScreen::new));
        out.add(new Entry("waypoints", "waypoints", "Waypoints",
                false,
                WaypointsScreen::new));
        out.add(new Entry("queue", "queue", "Background Queue",
                false,
                p -> new BackgroundQueueSessionsScreen(p, null)));
        out.add(new Entry("schematics", "schematics", "Schematics",
                false,
                SchematicsScreen::new));

        // The bottom cluster, anchored to the rail's bottom edge. The
        // redstone entry closes the menu and enters redstone mode
        out.add(new Entry("settings", "settings", "Settings",
                true, SettingsTabScreen::new));
        // Returns null so click and navigateForTour skip setScreen after the menu has been closed.
        out.add(new Entry("redstone", "redstone", "Redstone Mode (R)",
                true, parent -> {
            class_310.method_1551().method_1507(null);
            RedstoneMode.enter();
            return null;
        }));
        out.add(new Entry("profiles", "profiles", "Profiles",
                true, ProfileScreen::new));
        out.add(new Entry("globe", "globe", "Cloud Sync (Velo+)",
                true, parent -> new CloudSyncScreen(parent)));
        out.add(new Entry("party", "party", "World Hosting",
                true, parent -> new WorldHostScreen(parent)));

        return out;
    }

    /**
     * Returns -1 when no entry has the id.
     */
    private static int indexOf(List<Entry> entries, String id) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public static final int RAIL = 30;

    public static final int GAP = 12;

    public static final int WIDTH = 940;

    public static final int HEIGHT = 580;

    // Saved panel position; MIN_VALUE means none saved yet
    static int savedX = Integer.MIN_VALUE;
    /**
     * Both coordinates share the sentinel, so a real saved position is never MIN_VALUE.
     */
    static int savedY = Integer.MIN_VALUE;

    // Slide direction for the content panel after a section switch:
    // the section we came from and when the switch happened
    private static String fromId;

    /**
     * System.nanoTime of the last switch; slideIn measures its 260 ms window from here.
     */
    private static long switchedAt;

    // Smoothed active-pill top edge (pixels), eased toward the active icon
    // so the selection slides instead of jumping. NaN snaps it to the first
    // target with no slide.
    private static float pillY = Float.NaN;

    @Environment(EnvType.CLIENT)
    public static final class State {
        /**
         * Each box is {x, y, size, entry index}; rebuilt on every draw and used by drawLabels and
         * click.
         */
        final List<int[]> boxes = new ArrayList<>();

        /**
         * Label ease progress, 0 to 1, keyed by entry index.
         */
        final Map<Integer, Float> hover = new HashMap<>();

        /**
         * Time of the previous drawLabels frame; 0 before the first one.
         */
        long nanos;

        List<Entry> entries = List.of();
    }

    private MenuShell() {
    }

    // Draws the rail with its entries, the active pill and hover states.

    static void draw(class_332 context, State state, int x, int top,
                     int bottom, String activeId,
                     int mouseX, int mouseY, float alpha) {
        // Rebuilt on every frame so addon availability changes take effect immediately.
        List<Entry> entries = entries();
        state.entries = entries;
        state.boxes.clear();
        List<Entry> rail = state.entries;
        int a = Math.round(255 * alpha);

        // The rail: a rounded plate spanning the panel height
        VeloDraw.fillRounded(context, x, top, RAIL, bottom - top, 9,
                VeloUi.withAlpha(VeloStyle.glassOr(0xFF070505, 0xFFFFFFFF),
                        Math.round(VeloStyle.glassOr(224, 18) * alpha)));

        // Top group packs downward from the rail's top; the bottom
        // cluster sits against the rail's floor
        int slot = Math.max(18, Math.min(24,
                (bottom - top - 16 - (rail.size() + 1) * 3) / rail.size()));
        // Slot size is clamped to 18..24 and fills the height between 16 pixels of padding and 3
        // pixel gaps. With 15 entries on a 580 tall rail, (580 - 16 - 48) / 15 is 34, so the slot
        // is 24.
        long bottomCount = rail.stream().filter(Entry::bottom).count();
        int ty = top + 5;
        // Starts the bottom cluster so its last slot ends 5 pixels above the floor; the trailing 3
        // drops the gap after the last slot.
        int by = bottom - 5 - (int) bottomCount * (slot + 3) + 3;
        int[] active = null;
        for (int i = 0; i < rail.size(); i++) {
            Entry entry = rail.get(i);
            int iy;
            if (entry.bottom()) {
                iy = by;
                by += slot + 3;
            } else {
                iy = ty;
                ty += slot + 3;
            }
            int ix = x + (RAIL - slot) / 2;
            state.boxes.add(new int[]{ix, iy, slot, i});
            if (entry.id().equals(activeId)) {
                active = new int[]{ix, iy, slot};
            }
        }

        // The active pill: a brighter rounded base behind the chosen item.
        // It eases between items instead of jumping
        if (active != null) {
            if (Float.isNaN(pillY)) {
                pillY = active[1];
            }
            long now = System.nanoTime();
            // Before the first frame it assumes one 16 ms frame. The rail only reads nanos;
            // drawLabels advances it.
            float dt = VeloStyle.frameDelta(
                    state.nanos == 0L ? now - 16_000_000L : state.nanos, now);
            // Moves a dt*14 share of the remaining distance each frame, capped at 1 so a long
            // frame snaps instead of overshooting.
            pillY += (active[1] - pillY)
                    * Math.min(1.0F, dt * 14.0F);
            // Snaps once within 0.3 px so rounding doesn't leave the pill a pixel off.
            if (Math.abs(active[1] - pillY) < 0.3F) {
                pillY = active[1];
            }
            int py = Math.round(pillY);
            int pillSize = active[2];
            VeloDraw.fillRounded(context, active[0], py, pillSize, pillSize, 6,
                    VeloUi.withAlpha(VeloStyle.glassOr(0xFF1E1718, 0xFFFFFFFF),
                            Math.round(VeloStyle.glassOr(255, 46) * alpha)));
        }

        // Icons: accent tint when active, a fixed warm tint for the redstone
        // entry, neutral gray otherwise, brightening on hover

        for (int[] box : state.boxes) {
            Entry entry = rail.get(box[3]);
            int ix = box[0];
            int iy = box[1];
            boolean active2 = entry.id().equals(activeId);
            boolean hover = MenuKit.inside(mouseX, mouseY, ix, iy, slot, slot);
            if (!active2 && hover) {
                VeloDraw.fillRounded(context, ix, iy, slot, slot, 7,
                        VeloUi.withAlpha(0xFFFFFFFF, Math.round(20 * alpha)));
            }
            // The redstone entry triggers a mode rather than opening a page
            boolean action = entry.icon().equals("redstone");
            // Active beats the redstone tint, and the redstone tint beats hover.
            int tint = active2 ? MenuKit.accentText()
                    : action ? 0xFFFF6B73
                    : hover ? 0xFFE4E4E8 : 0xFF8E8384;
            int icon = Math.round(slot * 0.55F);
            MenuKit.icon(context, entry.icon(), ix + (slot - icon) / 2,
                    iy + (slot - icon) / 2, icon,
                    VeloUi.withAlpha(tint, a));
            // A badge on the friends icon for unread messages and
            // incoming requests
            if (entry.id().equals("friends") && friendsBadge() > 0) {
                VeloDraw.fillCircle(context, ix + slot - 3.0F, iy + 3.0F,
                        3.5F, VeloUi.withAlpha(MenuKit.accent(), a));
            }
        }

        // Divider above the bottom cluster's first entry
        if (!state.boxes.isEmpty()) {
            // Falls back to the rail's bottom edge when there is no bottom entry.
            int firstBottom = state.boxes.stream()
                    .filter(b -> rail.get(b[3]).bottom())
                    .mapToInt(b -> b[1]).min().orElse(bottom);
            context.method_25294(x + 7, firstBottom - 5, x + RAIL - 7,
                    firstBottom - 4,
                    VeloUi.withAlpha(0xFFFFFFFF, Math.round(24 * alpha)));
        }
    }

    // Rail labels, drawn after the panel content so the backdrop can't
    // cover them. Each eases in while its entry is hovered

    static void drawLabels(class_332 context, class_327 textRenderer,
                           State state, int mouseX, int mouseY) {
        long now = System.nanoTime();
        float dt = VeloStyle.frameDelta(
                state.nanos == 0L ? now - 16_000_000L : state.nanos, now);
        // Stores the frame time here and not in draw, so both read the same previous frame.
        state.nanos = now;
        for (int[] box : state.boxes) {
            boolean over = MenuKit.inside(mouseX, mouseY, box[0], box[1],
                    box[2], box[2]);
            float target = over ? 1.0F : 0.0F;
            // Steps toward the target at dt times 1.4; how far each step goes depends on
            // VeloAnim.step.
            float t = VeloAnim.step(state.hover.getOrDefault(box[3], 0.0F),
                    target, dt * 1.4F);
            state.hover.put(box[3], t);
            // Guards against stale boxes if the entries list has shrunk.
            if (t < 0.02F || box[3] >= state.entries.size()) {
                continue;
            }
            // easeOutCubic so the label settles into place instead of
            // appearing linearly; the pill widens from the icon edge to the
            // full label width while sliding out of the rail
            float eased = 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
            class_2561 text = MenuKit.uiBold(state.entries.get(box[3]).label());
            int full = textRenderer.method_27525(text) + 16;
            int w = Math.max(8, Math.round(full * eased));
            // Starts 6 px to the left and slides right to rest 6 px past the icon as eased reaches
            // 1.
            int tx = box[0] + box[2] + 6 + Math.round((1.0F - eased) * -6.0F);
            // Centres the 18 px pill on the slot; a 24 slot gives a 3 px offset.
            int ty = box[1] + (box[2] - 18) / 2;
            int a = Math.round(255 * eased);
            VeloDraw.shadow(context, tx, ty, w, 18, 6, 10, 3,
                    VeloUi.withAlpha(0xFF000000, Math.round(128 * eased)));
            VeloDraw.fillRounded(context, tx, ty, w, 18, 6,
                    VeloUi.withAlpha(VeloStyle.glassOr(0xFF141011, 0xFF141418), a));
            VeloDraw.strokeRounded(context, tx, ty, w, 18, 6,
                    VeloUi.withAlpha(MenuKit.accent(), Math.round(112 * eased)));
            // Clip the text to the growing pill
            context.method_44379(tx, ty, tx + w, ty + 18);
            MenuKit.text(context, textRenderer, text,
                    tx + 8, ty + 5,
                    VeloUi.withAlpha(0xFFEDE6E6, a));
            context.method_44380();
        }
    }

    // Handles a click on the rail: an entry opens its section. Returns
    // whether a rail entry was hit

    static boolean click(class_437 from, State state, String activeId,
                         double mouseX, double mouseY) {
        for (int[] box : state.boxes) {
            // Bounds are half-open, matching the box size exactly.
            if (mouseX >= box[0] && mouseX < box[0] + box[2]
                    && mouseY >= box[1] && mouseY < box[1] + box[2]
                    && box[3] < state.entries.size()) {
                Entry entry = state.entries.get(box[3]);
                // Clicking the active entry counts as a hit but does nothing.
                if (entry.id().equals(activeId)) {
                    return true;
                }
                VeloUiSounds.click(1.0F);
                // Set before open runs, so the new screen sees the slide on its first frame.
                fromId = activeId;
                switchedAt = System.nanoTime();
                class_437 next = entry.open().apply(from);
                if (next != null) {
                    class_310.method_1551().method_1507(next);
                }
                return true;
            }
        }
        return false;
    }

    // Switches to a section on the tour's behalf, opening the same screen
    // the rail entry would
    public static void navigateForTour(class_437 from, String fromRailId,
                                       String id) {
        // Unknown ids do nothing, and no sound plays unlike a click.
        for (Entry entry : entries()) {
            if (entry.id().equals(id)) {
                fromId = fromRailId;
                switchedAt = System.nanoTime();
                class_437 next = entry.open().apply(from);
                if (next != null) {
                    class_310.method_1551().method_1507(next);
                }
                return;
            }
        }
    }

    // Horizontal slide offset for a section switch: positive slides in from
    // the right when moving to a lower rail entry (down), negative from the
    // left when moving up. Modules to mods reads as proceeding to the right

    static float slideIn(String activeId) {
        if (fromId == null) {
            return 0.0F;
        }
        // 260 ms slide; after it ends fromId is cleared so later calls return 0 at once.
        float t = (System.nanoTime() - switchedAt) / 260_000_000.0F;
        if (t >= 1.0F) {
            fromId = null;
            return 0.0F;
        }
        List<Entry> entries = entries();
        int from = indexOf(entries, fromId);
        int to = indexOf(entries, activeId);
        if (from < 0 || to < 0 || from == to) {
            return 0.0F;
        }
        float eased = 1.0F - (float) Math.pow(1.0F - t, 3.0);
        // Starts at 18 px and eases to 0 with cubic ease-out, e.g. halfway through it is 18 times
        // 0.125, about 2.25 px.
        return (to > from ? 1.0F : -1.0F) * 18.0F * (1.0F - eased);
    }

    // Unread messages plus incoming friend requests, for the friends
    // entry's badge
    private static int friendsBadge() {
        int unread = SocialClient.totalUnread();
        SocialClient.State state = SocialClient.snapshot();
        // A null snapshot counts no requests but still counts unread messages.
        return unread + (state == null ? 0 : state.incoming.size());
    }
}
