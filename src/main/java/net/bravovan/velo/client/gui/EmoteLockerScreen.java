/*
 * Screen where the player assigns emotes to the eight wheel slots and previews them on their own
 * model. Each render recomputes the frame shared with CapeEquipScreen, draws the slot sidebar, the
 * radial slot picker, the selected slot's details and buttons, and a scrolling grid of owned
 * emotes followed by store emotes. While drawing, it rebuilds the hits list of clickable
 * rectangles; a later mouse click runs the first rectangle that contains the cursor. The fields
 * selectedSlot, previewing, status and scroll carry state between renders and clicks, and both
 * leaving the screen and closing it clear the in-world preview.
 */
package net.bravovan.velo.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.store.StoreScreen;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.EntityPreviewWidget;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;

/**
 * The Emote Locker - the visual front of the emote feature. Pick which emotes sit on
 * your 8 wheel slots and preview them on your player.
 */
@Environment(EnvType.CLIENT)
public final class EmoteLockerScreen extends VeloWindow implements MenuPage {

    /**
     * Reports "skins" as this page's rail id, the same value the skin-related pages share, rather
     * than an emote-specific id.
     */
    @Override public String railId() { return "skins"; }

    /**
     * Tile edge in pixels; each grid row is TILE + TILE_GAP + 14 tall, the 14 leaving room for the
     * name under the tile.
     */
    private static final int TILE = 64;
    private static final int TILE_GAP = 8;

    @Environment(EnvType.CLIENT)
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Cleared at the start of every renderContentLayer and refilled in draw order (wheel wedges,
     * buttons, tiles), so clicks always test the boxes from the most recent frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    /** The wheel slot (0-7) the next tile click assigns to. */
    private int selectedSlot;
    /**
     * Id of the emote currently previewed, used to outline its tile; null until the first preview
     * on this screen.
     */
    private String previewing;
    /**
     * Feedback line under the slot details, replaced by the last clear or equip action.
     */
    private String status = "";
    /**
     * Grid scroll offset in pixels; mouse scrolling can push it out of range, and the next render
     * clamps it to 0..maxScroll.
     */
    private double scroll;

    /**
     * Passes the "Locker" title with 940 and 580 to VeloWindow, records the parent for returning,
     * then starts a non-forced store refresh and prefetches data for every owned emote.
     */
    public EmoteLockerScreen(class_437 parent) {
        super(class_2561.method_43470("Locker"), 940, 580);
        returnTo(parent);
        // Stop any in-world preview when the Locker closes.
        onClosed(() -> net.bravovan.velo.client.emotes.Emotes.setPreview(null));
        // Keep the entitlement fresh while you're here.
        net.bravovan.velo.client.network.StoreClient.refresh(false, null);
        net.bravovan.velo.client.emotes.EmoteLibrary.prefetch(
            net.bravovan.velo.client.emotes.EmoteCatalog.owned());
    }

    /**
     * No header tab labels, but this page reports itself as index 5 so the shared card strip can
     * highlight it.
     */
    @Override protected String[] headerTabs() { return new String[0]; }
    @Override protected int headerTab() { return 5; }
    /**
     * Any index other than 5 stops the preview and swaps to the cape screen opened at that index,
     * keeping the same return target; choosing 5 does nothing.
     */
    @Override protected void selectHeaderTab(int index) {
        if (index != 5) {
            net.bravovan.velo.client.emotes.Emotes.setPreview(null);
            field_22787.method_1507(net.bravovan.velo.client.gui.CapeEquipScreen.open(returnScreen(), index));
        }
    }

    /**
     * frame(...) must run before the shared static layout getters are read, so they reflect this
     * window's current content bounds.
     */
    private int stageX() {
        net.bravovan.velo.client.gui.CapeEquipScreen.frame(contentX(), contentY(), contentWidth(),
            contentBottom());
        return net.bravovan.velo.client.gui.CapeEquipScreen.stageX();
    }
    private int panelX() { return net.bravovan.velo.client.gui.CapeEquipScreen.rightX(); }

    @Override
    protected void layoutContent() {
        // Live 3D preview of the emote on your player, sharing the frame with the
        // locker's right panel.
        net.bravovan.velo.client.gui.CapeEquipScreen.frame(contentX(), contentY(), contentWidth(),
            contentBottom());
        method_37067();
        // The preview widget is 236 pixels wide and reaches from the content top down to the
        // frame's stage bottom.
        method_37063(new EntityPreviewWidget(
            stageX(), contentY(),
            236,
            net.bravovan.velo.client.gui.CapeEquipScreen.stageBottom() - contentY())
            .spin(0f, 20f));
    }

    /**
     * Keeps the local outline and the in-world preview on the same emote id.
     */
    private void preview(String id) {
        previewing = id;
        net.bravovan.velo.client.emotes.Emotes.setPreview(id);
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // Emptying hits first keeps boxes from an earlier frame, such as tiles that have since
        // scrolled away, from receiving clicks.
        hits.clear();
        net.bravovan.velo.client.gui.CapeEquipScreen.frame(contentX(), contentY(), contentWidth(),
            contentBottom());
        net.bravovan.velo.client.gui.CapeEquipScreen.drawSlots(context, field_22793, contentX(),
            contentY(), 5, mouseX, mouseY);
        net.bravovan.velo.client.gui.CapeEquipScreen.drawLoadouts(context, field_22793, contentX(),
            contentY(), contentBottom(), mouseX, mouseY);
        net.bravovan.velo.client.gui.CapeEquipScreen.drawArmorToggle(context, field_22793, mouseX, mouseY);
        int px = panelX();
        int pw = net.bravovan.velo.client.gui.CapeEquipScreen.rightW();
        int y = net.bravovan.velo.client.gui.CapeEquipScreen.rightTop();

        // --- Wheel picker: an 8-slot radial ring. Click a slot to make it the one the
        // next tile you click equips; the centre is the in-game hold-B hint. ---
        MenuKit.text(context, field_22793, MenuKit.small("YOUR EMOTE WHEEL"), px, y, -7437436);
        MenuKit.text(context, field_22793,
            MenuKit.ui("Hold B in game · pick a slot, then an emote"), px, y + 11, -5003095);
        // The wheel centre sits 70 pixels right of the panel edge and 98 below its top, so its
        // 62-pixel outer radius stays clear of the details column at px + 152.
        drawWheel(context, px + 70, y + 98, mouseX, mouseY);

        String inSlot = net.bravovan.velo.client.emotes.EmoteCatalog.slot(selectedSlot);
        int ix = px + 152;
        MenuKit.text(context, field_22793, MenuKit.small("SLOT " + (selectedSlot + 1)), ix, y + 40,
            -7437436);
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793,
            MenuKit.uiBold(inSlot == null ? "Empty" : net.bravovan.velo.client.emotes
                .EmoteCatalog.name(inSlot)), pw - 152), ix, y + 52,
            inSlot == null ? -5003095 : -1186074);
        // Clear slot only appears when the selected slot holds an emote.
        if (inSlot != null) {
            button(context, ix, y + 68, 96, "Clear slot", mouseX, mouseY,
                () -> { net.bravovan.velo.client.emotes.EmoteCatalog.setSlot(selectedSlot, null);
                        status = "Slot " + (selectedSlot + 1) + " cleared"; });
        }
        // Get more drops the preview before moving to the store's emote section, with this screen
        // as the store's parent.
        button(context, ix, y + 92, 96, "Get more", mouseX, mouseY, () -> {
            net.bravovan.velo.client.emotes.Emotes.setPreview(null);
            StoreScreen.showEmotes();
            field_22787.method_1507(new StoreScreen(this));
        });

        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.ui(status), pw - 152),
            ix, y + 122, -5003095);

        // --- Emote grid: click equips to the selected slot (click a gated one to see
        // details + buy). Owned emotes come first, then the store's. ---
        int gy = y + 188;
        MenuKit.text(context, field_22793, MenuKit.small("EMOTES"), px, gy - 14, -7437436);
        // Columns that fit the panel width; e.g. a 300-pixel panel gives (300 + 8) / 72 = 4, and
        // Math.max keeps at least one column for a narrow panel.
        int columns = Math.max(1, (pw + TILE_GAP) / (TILE + TILE_GAP));
        java.util.List<net.bravovan.velo.client.emotes.EmoteCatalog.EmoteType> all = new ArrayList<>();
        // Two passes over the catalog keep catalog order inside each group: owned emotes first,
        // then unowned ones that are in the store, so unowned emotes outside the store are never
        // listed.
        for (var t : net.bravovan.velo.client.emotes.EmoteCatalog.catalog())
            if (net.bravovan.velo.client.emotes.EmoteCatalog.owns(t.id())) all.add(t);
        for (var t : net.bravovan.velo.client.emotes.EmoteCatalog.catalog())
            if (!net.bravovan.velo.client.emotes.EmoteCatalog.owns(t.id()) && t.inStore()) all.add(t);
        // Ceiling division; 9 emotes in 4 columns gives (9 + 3) / 4 = 3 rows.
        int rows = (all.size() + columns - 1) / columns;
        int visibleH = contentBottom() - gy;
        // Each row is 64 + 8 + 14 = 86 pixels, so 3 rows in a 200-pixel area allow 258 - 200 = 58
        // pixels of scroll, and a grid that fits allows 0.
        int maxScroll = Math.max(0, rows * (TILE + TILE_GAP + 14) - visibleH);
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        // The paired call after the loop closes this region, which spans the grid from gy to
        // contentBottom; tiles drawn in the loop stay within it.
        context.method_44379(px, gy, px + pw, contentBottom());
        for (int i = 0; i < all.size(); i++) {
            var t = all.get(i);
            int tx = px + (i % columns) * (TILE + TILE_GAP);
            int ty = gy + (i / columns) * (TILE + TILE_GAP + 14) - (int) scroll;
            // Skips tiles lying wholly above the grid top or below the content bottom, so they are
            // neither drawn nor given a hit box.
            if (ty + TILE + 14 < gy || ty > contentBottom()) continue;
            drawTile(context, t, tx, ty, mouseX, mouseY, gy);
        }
        context.method_44380();
        if (all.isEmpty())
            MenuKit.text(context, field_22793,
                MenuKit.ui("No emotes yet - get some in the Store."),
                px, gy + 4, -5003095);
    }

    /** The 8-slot radial picker. Click a slot to make it the active assign target;
     * its current emote name sits in the slot and the centre shows the hint. */
    private void drawWheel(class_332 context, int cx, int cy, int mouseX, int mouseY) {
        float inner = 22, outer = 62, sweep = 360f / 8;
        int accent = MenuKit.accent();
        // Which slot sits under the cursor.
        int hover = -1;
        // The hover band runs from the inner radius to 4 pixels past the outer one, so the centre
        // disc and the far outside select nothing.
        double dx = mouseX - cx, dy = mouseY - cy, dist = Math.sqrt(dx * dx + dy * dy);
        if (dist > inner && dist < outer + 4) {
            // atan2(dx, -dy) measures degrees clockwise from straight up; adding half a sweep
            // centres slot 0 on the top. A cursor straight right of centre gives 90 + 360 + 22.5 =
            // 472.5, mod 360 is 112.5, divided by 45 is slot 2.
            double ang = (Math.toDegrees(Math.atan2(dx, -dy)) + 360 + sweep / 2) % 360;
            hover = (int) (ang / sweep);
        }
        for (int i = 0; i < 8; i++) {
            // The selected slot keeps the accent fill even while hovered; hover only brightens the
            // other wedges.
            int fill = i == selectedSlot ? accent : i == hover ? 0x38FFFFFF : 0x1CFFFFFF;
            net.bravovan.velo.client.gui.widget.VeloDraw.strokeArc(context, cx, cy,
                (inner + outer) / 2, outer - inner, i * sweep - sweep / 2 + 1.5f, sweep - 3, fill);
            // Labels sit at the mid radius (22 + 62) / 2 = 42, with slot i's angle i * 45 - 90 so
            // slot 0 points up, matching the hover maths.
            double a = Math.toRadians(i * sweep - 90);
            int lx = Math.round(cx + (float) Math.cos(a) * (inner + outer) / 2);
            int ly = Math.round(cy + (float) Math.sin(a) * (inner + outer) / 2);
            String id = net.bravovan.velo.client.emotes.EmoteCatalog.slot(i);
            String label = id == null ? String.valueOf(i + 1)
                : shortName(net.bravovan.velo.client.emotes.EmoteCatalog.name(id));
            field_22793.method_1727(label);
            int labelColor = i == selectedSlot ? MenuKit.onAccent() : id == null ? 0x80FFFFFF : 0xFFFFFFFF;
            MenuKit.text(context, field_22793, MenuKit.uiBold(label),
                lx - MenuKit.width(field_22793, MenuKit.uiBold(label)) / 2, ly - 4, labelColor);
        }
        net.bravovan.velo.client.gui.widget.VeloDraw.fillCircle(context, cx, cy, inner - 3, 0x33000000);
        class_2561 key = MenuKit.uiBold("B");
        MenuKit.text(context, field_22793, key,
            cx - MenuKit.width(field_22793, key) / 2, cy - 4, 0xFFFFFFFF);
        // Clicking a wedge selects it as the assign target and previews its emote.
        for (int i = 0; i < 8; i++) {
            final int slot = i;
            double a = Math.toRadians(i * sweep - 90);
            // Wedge hit boxes are only 32 by 24 pixels around each label, not the whole wedge, so
            // clicks near the ring's edges miss.
            int hx = Math.round(cx + (float) Math.cos(a) * (inner + outer) / 2) - 16;
            int hy = Math.round(cy + (float) Math.sin(a) * (inner + outer) / 2) - 12;
            hits.add(new Hit(hx, hy, 32, 24, () -> {
                selectedSlot = slot;
                String id = net.bravovan.velo.client.emotes.EmoteCatalog.slot(slot);
                // Selecting an empty slot changes the target but leaves the current preview
                // running.
                if (id != null) preview(id);
            }));
        }
    }

    private static String shortName(String name) {
        // Names up to 7 characters are kept; longer ones keep 6 and add an ellipsis, so "Backflip"
        // becomes "Backfl…".
        return name.length() <= 7 ? name : name.substring(0, 6) + "…";
    }

    //! On owned tiles, clicking previews the emote on your player and writes it to
    //! the selected wheel slot. Unowned tiles open the detail/buy page.
    private void drawTile(class_332 context, net.bravovan.velo.client.emotes.EmoteCatalog.EmoteType t,
                          int x, int y, int mouseX, int mouseY, int clipTop) {
        boolean owned = net.bravovan.velo.client.emotes.EmoteCatalog.owns(t.id());
        // Requiring the cursor to be below clipTop stops a tile partly scrolled under the grid top
        // from looking hovered through its hidden part.
        boolean hovered = mouseX >= x && mouseX < x + TILE && mouseY >= y && mouseY < y + TILE + 14
            && mouseY >= clipTop;
        boolean active = t.id().equals(previewing);
        // A negative result means the emote is on no wheel slot; the number badge is only drawn
        // for owned emotes that have one.
        int slot = net.bravovan.velo.client.emotes.EmoteCatalog.slotOf(t.id());

        net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(context, x, y, TILE, TILE, 10,
            active ? 0x2EFFFFFF : hovered ? 0x22FFFFFF : 0x12FFFFFF);
        if (active) net.bravovan.velo.client.gui.widget.VeloDraw.strokeRounded(context, x, y, TILE, TILE, 10,
            MenuKit.accent());
        // A mini animation loop that plays - the same figure the wheel draws.
        net.bravovan.velo.client.gui.widget.EmoteFigure.draw(context, t, t.id(),
            x + TILE / 2f, y + TILE - 5, 1.5294118f, owned ? t.accent() : 0xFF55555F);
        if (slot >= 0 && owned) {
            net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(context, x + 4, y + 4, 13, 13, 6.5f,
                MenuKit.accent());
            class_2561 n = MenuKit.uiBold(String.valueOf(slot + 1));
            MenuKit.text(context, field_22793, n, x + 4 + (13 - MenuKit.width(field_22793, n)) / 2, y + 7,
                MenuKit.onAccent());
        }
        // Unowned tiles get a dark overlay and a "Store" tag, and their figure is drawn in a grey
        // instead of the emote's accent.
        if (!owned) {
            net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(context, x, y, TILE, TILE, 8, 0x66000000);
            context.method_25303(field_22793, "Store", x + TILE - 4 - field_22793.method_1727("Store"), y + 4, 0xFFFFD24A);
        }
        class_2561 name = MenuKit.fit(field_22793, MenuKit.ui(t.name()), TILE);
        context.method_25303(field_22793, name.getString(), x + (TILE - field_22793.method_1727(name.getString())) / 2, y + TILE + 3,
            owned ? 0xFFE8E8F0 : 0xFF8A8A95);

        // The hit box starts at the visible top of the tile, and its height never goes below zero
        // once the tile has scrolled past the top.
        int top = Math.max(y, clipTop);
        hits.add(new Hit(x, top, TILE, Math.max(0, y + TILE + 14 - top), () -> {
            // The detail screen gets this screen as its parent, with the preview stopped first.
            if (!owned) { // unowned -> open the detail/buy page in the store
                net.bravovan.velo.client.emotes.Emotes.setPreview(null);
                field_22787.method_1507(new net.bravovan.velo.client.gui.store.EmoteDetailScreen(this, t));
                return;
            }
            preview(t.id());
            // Equipping writes the clicked emote into whichever slot the wheel has selected,
            // replacing what was there.
            net.bravovan.velo.client.emotes.EmoteCatalog.setSlot(selectedSlot, t.id());
            status = t.name() + " is on slot " + (selectedSlot + 1);
        }));
    }

    private void button(class_332 context, int x, int y, int w, String label, int mouseX, int mouseY,
                        Runnable action) {
        // Buttons are a fixed 18 pixels tall; only the width varies per call.
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 18;
        net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(context, x, y, w, 18, 9,
            hovered ? 0x2EFFFFFF : 0x16FFFFFF);
        MenuKit.text(context, field_22793, MenuKit.ui(label),
            x + (w - field_22793.method_27525(MenuKit.ui(label))) / 2, y + 5,
            hovered ? -1186074 : -5003095);
        hits.add(new Hit(x, y, w, 18, action));
    }

    /**
     * Checked in order: sidebar loadouts, the category card strip, then this frame's hit boxes,
     * and only then the window's default handling; the first match ends the click.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Sidebar loadout quick-slots switch the active loadout.
        if (net.bravovan.velo.client.gui.CapeEquipScreen.loadoutClick(click.comp_4798(),
                click.comp_4799(), click.method_74245(), contentX(), contentY(), contentBottom()))
            return true;
        // The card strip switches categories (cape editor <-> emote editor).
        int slot = net.bravovan.velo.client.gui.CapeEquipScreen.slotAt((int) click.comp_4798(), (int) click.comp_4799(),
            contentX(), contentY());
        if (slot >= 0) { selectHeaderTab(slot); return true; }
        // Iterates a snapshot, so an action that leads to hits being changed cannot disturb this
        // loop.
        for (Hit hit : java.util.List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Any wheel movement right of the panel edge scrolls the grid, 24 pixels per unit, even
        // above the grid itself; the clamp happens on the next render.
        if (mouseX >= panelX()) {
            scroll -= vertical * 24;
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }
}
