/*
 * Renders the world-selection list as cards while the screen's own list widget stays alive but
 * invisible as the source of entries and selection. install takes that list out of the widget list
 * and puts this one at the front. Each render first draws the hidden list clipped to a single
 * pixel, then collect rebuilds the rows from its current children before the visible cards are
 * laid out. Clicks select the entry in both lists and start the world on an icon click or on a
 * second click on the same row within 350 ms. The scroll offset is clamped during rendering, not
 * when the wheel moves it.
 */
package net.bravovan.velo.client.gui.servers;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_34;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_528;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.bravovan.velo.client.cosmetics.AnimatedCapeAsset;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;

/**
 * Draws the select-world list as cards in place of vanilla's world list widget. Vanilla's list
 * stays as a hidden source for the entries and their selection, while this widget draws each row
 * with the world icon, folder, details and last-played time.
 */
@Environment(EnvType.CLIENT)
public final class VeloWorldList extends class_339 {
    /**
     * Each row takes CARD_H + GAP = 47 pixels, and both render and click hit-testing step by this
     * amount, so the two must stay in step; 42 fits the 32-pixel icon with 5-pixel padding and
     * text lines at y+6, y+18 and y+29.
     */
    private static final int CARD_H = 42;
    private static final int GAP = 5;

    /** One row; the vanilla entry still performs the world actions. */
    @Environment(EnvType.CLIENT)
    private record World(Object entry, String name, String folder, long lastPlayed, class_2561 details, Path icon) {
    }

    /**
     * Fallback texture used when a world has no icon path, its modification time cannot be read,
     * or decoding fails.
     */
    private static final class_2960 UNKNOWN = class_2960.method_60655("minecraft", "textures/misc/unknown_pack.png");
    /**
     * Shared by all instances and keyed by path plus modification time, so an edited icon gets a
     * new key while its old entry stays in the map.
     */
    private static final Map<String, class_2960> ICONS = new HashMap<>();

    private final class_437 screen;
    private final class_339 vanilla;
    private final List<World> worlds = new ArrayList<>();
    /**
     * Start time for the background animation and the staggered card entrance.
     */
    private final long openedAt = System.nanoTime();
    /**
     * Pixel offset into the card column; the wheel handler may push it out of range until the next
     * render clamps it.
     */
    private double scroll;
    /**
     * Compared by identity against World.entry to highlight the selected card.
     */
    private Object selected;
    private long lastClickAt;
    private Object lastClickOn;
    /**
     * Starts true so the first frame shows the loading message; collect recomputes it on every
     * render.
     */
    private boolean loading = true;

    public VeloWorldList(class_437 screen, class_339 vanilla, int x, int y, int width, int height) {
        super(x, y, width, height, class_2561.method_43471("selectWorld.title"));
        this.vanilla = vanilla;
        this.screen = screen;
    }

    /**
     * Leaves a 12-pixel margin on each side and caps at 420; at width 854 the card is 420 wide and
     * cardX is offset by 217, at width 300 it is 276.
     */
    private int cardW() {
        return Math.min(method_25368() - 24, 420);
    }

    private int cardX() {
        return method_46426() + (method_25368() - cardW()) / 2;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Follow the hidden vanilla list's vertical bounds and span the whole screen width.
        if (vanilla.method_25364() > 0) {
            method_46419(vanilla.method_46427());
            method_53533(vanilla.method_25364());
            method_25358(screen.field_22789);
        }

        context.method_44379(0, 0, 1, 1); // draw the source clipped to one pixel so it stays invisible
        // The mouse is passed far off-screen so the hidden list never reacts to the pointer as
        // hovered.
        vanilla.method_25394(context, -1_000, -1_000, delta);
        context.method_44380();

        ListLook.background(context, screen.field_22789, screen.field_22790, openedAt);
        // Rows are rebuilt every frame, so the cards follow whatever entries the hidden list
        // currently holds.
        collect();

        class_327 textRenderer = class_310.method_1551().field_1772;
        int x = cardX();
        int w = cardW();
        int top = method_46427();
        // Example: 3 worlds give 3 * 47 + 8 = 149 pixels; with a height of 100, maxScroll is 49.
        int contentH = worlds.size() * (CARD_H + GAP) + 8;
        int maxScroll = Math.max(0, contentH - method_25364());
        scroll = Math.max(0, Math.min(maxScroll, scroll));

        context.method_44379(method_46426(), top, method_46426() + method_25368(), top + method_25364());
        if (worlds.isEmpty()) {
            class_2561 empty = MenuKit.ui(loading ? "Loading worlds..." : "No worlds match");
            MenuKit.text(context, textRenderer, empty, method_46426() + (method_25368() - MenuKit.width(textRenderer, empty)) / 2, top + 30, 0xFF8E8384);
        }
        int y = top + 4 - (int) scroll;
        int shownIndex = 0;
        for (World world : worlds) {
            // Cards outside the clip area are skipped, and shownIndex counts only drawn cards so
            // the entrance stagger starts at the first visible one.
            if (y + CARD_H >= top && y <= top + method_25364()) {
                float p = ListLook.enter(openedAt, shownIndex++);
                // Hover needs the entrance animation finished (p at 1) and the pointer inside the
                // clip area as well as the card.
                boolean hovered = p >= 1f && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + CARD_H
                        && mouseY >= top && mouseY < top + method_25364();
                ListLook.pushEnter(context, p, x, y, w, CARD_H);
                drawCard(context, textRenderer, world, x, y, w, hovered);
                context.method_51448().popMatrix();
            }
            y += CARD_H + GAP;
        }
        context.method_44380();

        if (maxScroll > 0) {
            int areaH = method_25364();
            // Bar length is proportional to the visible share with a 20-pixel minimum; with areaH
            // 100 and maxScroll 49 it is 100 * 100 / 149 = 67, and at scroll 24.5 barY is top +
            // 16.
            int barH = Math.max(20, areaH * areaH / (areaH + maxScroll));
            int barY = top + (int) ((areaH - barH) * (scroll / maxScroll));
            VeloDraw.fillRounded(context, x + w + 6, barY, 3, barH, 1.5f, 0x40FFFFFF);
        }
    }

    private void drawCard(class_332 context, class_327 textRenderer, World world, int x, int y, int w, boolean hovered) {
        // Identity comparison: the same vanilla entry object stays selected across rebuilds.
        boolean isSelected = this.selected == world.entry;
        ListLook.card(context, x, y, w, CARD_H, hovered, isSelected);

        // The world's icon with the play overlay on top.
        context.method_25302(class_10799.field_56883, icon(world), x + 5, y + 5, 0f, 0f, 32, 32, 32, 32, 32, 32);
        ListLook.playButton(context, x + 5, y + 5, MenuKit.hover(world.entry, hovered));

        int textX = x + 44;
        // A non-positive last-played time shows no time text at all.
        class_2561 when = MenuKit.ui(world.lastPlayed <= 0 ? "" : ago(world.lastPlayed));
        int whenW = MenuKit.width(textRenderer, when);
        MenuKit.text(context, textRenderer, when, x + w - 10 - whenW, y + 6, 0xFF8E8384);

        // The name's width budget subtracts the time text so the two never overlap on the first
        // line.
        MenuKit.text(context, textRenderer, MenuKit.fit(textRenderer, MenuKit.uiBold(world.name), w - 64 - whenW), textX, y + 6, 0xFFEDE6E6);
        MenuKit.text(context, textRenderer, MenuKit.fit(textRenderer, MenuKit.ui(world.folder), w - 54), textX, y + 18, 0xFF8E8384);
        MenuKit.text(context, textRenderer, MenuKit.fit(textRenderer, MenuKit.ui(world.details.getString()), w - 54), textX, y + 29, 0xFFB3A8A9);
    }

    /** Last-played time as a short relative string such as "3 days ago". */
    private static String ago(long at) {
        // Future timestamps clamp to 0 and read "just now"; 90 minutes gives "1 h ago", 30 days or
        // more gives the formatted date.
        long minutes = Math.max(0, (System.currentTimeMillis() - at) / 60_000);
        if (minutes < 1) return "just now";
        if (minutes < 60) return minutes + " min ago";
        long hours = minutes / 60;
        if (hours < 24) return hours + " h ago";
        long days = hours / 24;
        // Past a month, show the date the world was last played.
        return days < 30 ? days + (days == 1 ? " day ago" : " days ago")
                : DateTimeFormatter.ofPattern("d MMM yyyy").format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()));
    }

    /** The world's own icon, decoded once and keyed by file modification so edits show up. */
    private static class_2960 icon(World world) {
        if (world.icon == null) return UNKNOWN;
        String key;
        try {
            // The modification time is part of the key, so changing the file forces a new decode.
            key = world.icon + "@" + Files.getLastModifiedTime(world.icon).toMillis();
        } catch (Exception e) {
            return UNKNOWN;
        }
        class_2960 cached = ICONS.get(key);
        if (cached != null) return cached;
        try (InputStream in = Files.newInputStream(world.icon)) {
            class_1011 image = class_1011.method_4309(in);
            // The texture id is derived from the key's hash, so the same file version always maps
            // to the same id.
            class_2960 id = class_2960.method_60655("velo-client", "world_icon/" + Integer.toHexString(key.hashCode()));
            class_310.method_1551().method_1531()
                    .method_4616(id, new AnimatedCapeAsset.SmoothTexture(() -> "world icon " + world.folder, image));
            ICONS.put(key, id);
            return id;
        } catch (Exception e) {
            // A failed decode is cached as UNKNOWN, so it is not retried until the file's
            // modification time changes.
            ICONS.put(key, UNKNOWN);
            return UNKNOWN;
        }
    }

    /** Copies vanilla's current world entries; a loading entry means the scan is still running. */
    private void collect() {
        worlds.clear();
        // Reset before scanning; any loading entry among the children turns it back on.
        loading = false;
        class_528 list = (class_528) vanilla;
        for (Object child : list.method_25396()) {
            if (child instanceof class_528.class_4272 we) {
                class_34 level = we.method_73463();
                worlds.add(new World(we, level.method_252(), level.method_248(),
                        level.method_249(), level.method_27429(), level.method_27020()));
            } else if (child instanceof class_528.class_7415) {
                loading = true;
            }
        }
    }

    /** Selects the entry here and in the hidden vanilla list. */
    private void select(Object entry) {
        this.selected = entry;
        ((class_528) vanilla).method_20157((class_528.class_7414) entry);
    }

    private static void play(Object entry) {
        ((class_528.class_4272) entry).method_20164();
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        double mx = click.comp_4798();
        double my = click.comp_4799();
        int x = cardX();
        int w = cardW();
        int y = method_46427() + 4 - (int) scroll;
        for (World world : worlds) {
            // Hit-testing repeats the render layout: same start y, same 47-pixel step and same
            // card x and width.
            if (mx >= x && mx < x + w && my >= y && my < y + CARD_H) {
                // The 32x32 icon area at offset 5, where the play overlay is drawn.
                boolean onIcon = mx >= x + 5 && mx < x + 37 && my >= y + 5 && my < y + 37;
                long now = System.currentTimeMillis();
                // Example: clicking the same entry at 1000 ms and again at 1300 ms counts as
                // twice; a click on another entry resets the pair.
                boolean twice = lastClickOn == world.entry && now - lastClickAt < 350;
                lastClickOn = world.entry;
                lastClickAt = now;
                // Selection happens before play so the hidden list has the entry selected when it
                // starts.
                select(world.entry);
                if (onIcon || twice) {
                    play(world.entry);
                }
                return;
            }
            y += CARD_H + GAP;
        }
    }

    /** Scrolls the cards while the pointer is over this list. */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!method_25405(mouseX, mouseY)) {
            return false;
        }
        // Each wheel step moves 24 pixels; positive amounts move the cards down toward the top of
        // the list.
        scroll -= verticalAmount * 24;
        return true;
    }

    @Override
    protected void method_47399(class_6382 builder) {
        // Only the title is narrated, not the individual worlds.
        builder.method_37034(class_6381.field_33788, method_25369()); // narration only
    }

    /**
     * Replaces the screen's vanilla world list in {@code widgets} with a card list at the same
     * vertical bounds. False when the screen has no world list.
     */
    public static boolean install(class_437 screen, List<class_339> widgets) {
        class_528 vanillaList = null;
        for (class_364 child : screen.method_25396()) {
            // When several world lists are present, the last one found is used.
            if (child instanceof class_528 w) vanillaList = w;
        }
        if (vanillaList == null) return false;
        widgets.remove((class_339) vanillaList);
        // The new list starts at x 0 with the full screen width and the hidden list's y and
        // height.
        widgets.add(0, new VeloWorldList(screen, vanillaList, 0, vanillaList.method_46427(),
                screen.field_22789, ((class_339) vanillaList).method_25364()));
        return true;
    }
}
