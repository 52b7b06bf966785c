/*
 * Runs the kill-effect locker: a left stage animates the selected effect, and a right panel shows
 * its name and ownership, an equip or store button, colour swatches, a volume slider and a
 * scrollable grid of effect tiles. Every frame, renderContentLayer redraws the whole page and
 * rebuilds the hits list of clickable rectangles, and method_25402 matches clicks against that
 * list. A click can therefore only reach what the previous frame drew. Layout positions come from
 * CapeEquipScreen's static getters, which are only valid after CapeEquipScreen.frame has run.
 * Animation loops are cached per key, and a preview sound fires once, when the stage loop restarts
 * after a selection.
 */
package net.bravovan.velo.client.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.killfx.KillFxEffects;
import net.bravovan.velo.client.cosmetics.killfx.KillFxManager;
import net.bravovan.velo.client.emotes.EmoteSounds;
import net.bravovan.velo.client.gui.store.KillFxDetailScreen;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.KillFxGuiRenderer;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloSlider;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.modules.cosmetics.KillEffectsModule;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.pvp.PvpCompat;

/** The kill-effect locker. Left preview loops the selected kill effect, right panel lists
 *  the free, owned and store effects with equip, colour and volume controls. */
@Environment(EnvType.CLIENT)
@SuppressWarnings({"deprecation", "this-escape"})
public final class KillFxLockerScreen extends VeloWindow implements MenuPage {
    @Override
    public String railId() {
        return "skins";
    }

    // Grid cells are TILE wide with TILE_GAP between columns, and TILE + 22 tall, which leaves
    // room for the name label under each tile.
    private static final int TILE = 64;
    private static final int TILE_GAP = 8;

    // Side length of a colour swatch; consecutive swatches sit SWATCH + 4 = 17 px apart.
    private static final int SWATCH = 13;
    // A clickable rectangle with half-open bounds, so a point exactly on x + w or y + h is outside
    // and two touching rectangles never both claim it.
    @Environment(EnvType.CLIENT)
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    // Rebuilt on every frame in draw order, and the first entry that contains a click wins, so
    // panel buttons and swatches take priority over grid tiles drawn after them.
    private final List<Hit> hits = new ArrayList<>();
    // The stage uses the plain effect id as its key, while grid tiles use "tile:" + id, so a tile
    // and the stage run separate loops for the same effect.
    private final Map<String, KillFxGuiRenderer.Loop> loops = new HashMap<>();
    // The empty string means "no kill effect"; the constructor turns a null equipped id into "",
    // so this is never null.
    private String selected;
    // Set by select for animated effects and cleared the first time that loop reports justStarted,
    // so the sound plays once per selection rather than on every loop cycle.
    private boolean soundArmed;
    private EmoteSounds.Handle playing;
    private String status = "";
    private double scroll;

    // Preselects the currently equipped effect, registers stopSound to run when the window closes,
    // and asks the store client to refresh.
    public KillFxLockerScreen(class_437 parent) {
        super(class_2561.method_43470("Locker"), 940, 580);
        returnTo(parent);
        String equipped = KillFxManager.equippedId();
        this.selected = equipped == null ? "" : equipped;
        onClosed(this::stopSound);
        StoreClient.refresh(false, null);
    }

    @Override
    protected String[] headerTabs() {
        return new String[0];
    }

    @Override
    protected int headerTab() {
        // The header tab that stands for this page; selectHeaderTab replaces the window with
        // CapeEquipScreen.open for any other index, and it stops the preview sound first.
        return 6;
    }

    @Override
    protected void selectHeaderTab(int index) {
        if (index != 6) {
            stopSound();
            field_22787.method_1507(CapeEquipScreen.open(returnScreen(), index));
        }
    }

    // frame is called first because the CapeEquipScreen getters read the layout that the most
    // recent frame call computed.
    private int stageX() {
        CapeEquipScreen.frame(contentX(), contentY(), contentWidth(), contentBottom());
        return CapeEquipScreen.stageX();
    }

    // Reads the right column from the most recent CapeEquipScreen.frame call and does not
    // recompute it.
    private int panelX() {
        return CapeEquipScreen.rightX();
    }

    @Override
    protected void layoutContent() {
        CapeEquipScreen.frame(contentX(), contentY(), contentWidth(), contentBottom());
        // Removes previously added widgets so that a re-layout does not stack a second volume
        // slider.
        method_37067();
        int px = panelX();
        int pw = CapeEquipScreen.rightW();
        // The volume runs from 0 to 1.5 and snaps to steps of 0.05, for example 0.737 →
        // round(14.74) = 15 → 0.75, which shows as "75%".
        method_37063(new VeloSlider(px, CapeEquipScreen.rightTop() + 76, Math.min(240, pw), 18,
                "Volume", 0.0, 1.5, KillFxManager::volume, v -> KillFxManager.setVolume((float) v),
                v -> Math.round(v * 20) / 20.0, v -> Math.round(v * 100) + "%"));
    }

    // Lazily builds and caches a loop keyed by the effect id itself, using KillFxEffects.kind for
    // that id.
    private KillFxGuiRenderer.Loop loop(String id) {
        return loops.computeIfAbsent(id, k -> new KillFxGuiRenderer.Loop(KillFxEffects.kind(k)));
    }

    // Only animated effects, the ones in KillFxManager.IDS, restart the stage loop and arm the
    // sound; selecting a free effect or "" only changes the selection.
    private void select(String id) {
        selected = id;
        if (KillFxManager.IDS.contains(id)) {
            loop(id).restart();
            soundArmed = true;
        }
    }

    private void stopSound() {
        if (playing != null) {
            playing.fadeOut();
            playing = null;
        }
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // Cleared before drawing so that only rectangles from this frame can receive clicks.
        hits.clear();
        CapeEquipScreen.frame(contentX(), contentY(), contentWidth(), contentBottom());
        CapeEquipScreen.drawSlots(context, field_22793, contentX(), contentY(), 6, mouseX, mouseY);
        CapeEquipScreen.drawLoadouts(context, field_22793, contentX(), contentY(), contentBottom(),
                mouseX, mouseY);
        renderStage(context);
        int px = panelX();
        int pw = CapeEquipScreen.rightW();
        int y = CapeEquipScreen.rightTop();
        String equipped = KillFxManager.equippedId();
        // The "" entry counts as equipped when nothing is worn, and it always counts as owned.
        boolean isEquipped = selected.isEmpty() ? equipped == null : selected.equals(equipped);
        boolean owned = selected.isEmpty() || KillFxManager.owns(selected);
        MenuKit.text(context, field_22793, MenuKit.small("KILL EFFECT"), px, y, 0xFF8E8384);
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793,
                MenuKit.uiBold(KillFxManager.name(selected.isEmpty() ? null : selected)), pw), px, y + 11, 0xFFEDE6E6);
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.ui(selected.isEmpty()
                        ? "No effect on your kills"
                        : KillFxManager.FREE.containsKey(selected) ? "Free · vanilla particles and sounds"
                        : owned ? "Yours" : "In the Store"), pw), px, y + 23, 0xFFB3A8A9);
        // Equipped entries offer removal, with "Nothing equipped" shown for the empty entry.
        // Unowned entries point to the store, and everything else offers to equip.
        String action = isEquipped ? (selected.isEmpty() ? "Nothing equipped" : "Take it off")
                : !owned ? "Get it in the Store"
                : selected.isEmpty() ? "Play none" : "Equip";
        // The lambda captures owned and isEquipped as this frame computed them. An unowned effect
        // opens its detail screen only if KillFxManager.type finds it; otherwise the action
        // unequips or equips, and equipping "" passes null.
        button(context, px, y + 40, 112, action, mouseX, mouseY, () -> {
            if (!owned) {
                stopSound();
                KillFxManager.type(selected)
                        .ifPresent(t -> field_22787.method_1507(new KillFxDetailScreen(this, t)));
                return;
            }
            if (isEquipped) {
                KillFxManager.equip(null);
                status = "No kill effect";
            } else {
                KillFxManager.equip(selected.isEmpty() ? null : selected);
                status = selected.isEmpty() ? "No kill effect" : "Equipped " + KillFxManager.name(selected);
            }
        });
        if (!selected.isEmpty()) {
            button(context, px + 118, y + 40, 112, "Try it in the world", mouseX, mouseY, this::tryInWorld);
        }
        // Free effects share one free colour, so their swatches start at palette index 1 and skip
        // the default-accent slot 0; animated effects store a per-effect index from 0 up to
        // AuraEffects.RAINBOW.
        if (!selected.isEmpty()) {
            boolean free = KillFxManager.FREE.containsKey(selected);
            int sy = y + 112;
            MenuKit.text(context, field_22793, MenuKit.small(free ? "COLOUR (COLOR BURST, CONFETTI)" : "COLOUR"), px, sy - 11, 0xFF8E8384);
            int current = free ? -1 : KillFxManager.color(selected);
            int last = free ? AuraEffects.PALETTE.length : AuraEffects.RAINBOW;
            for (int i = free ? 1 : 0; i <= last; i++) {
                int index = i;
                // For free effects the column is shifted left by one, so palette index 1 lands at
                // px; for animated effects index 1 lands at px + 17.
                int sx = px + (free ? i - 1 : i) * (SWATCH + 4);
                // Index 0 uses the effect's own default accent made opaque, indices 1 through
                // PALETTE.length use PALETTE[i - 1], and any higher index gets -1.
                int fill = i == 0 ? 0xFF000000 | KillFxEffects.accent(KillFxEffects.kind(selected), AuraEffects.Settings.DEFAULT)
                        : i <= AuraEffects.PALETTE.length ? 0xFF000000 | AuraEffects.PALETTE[i - 1] : -1;
                // The rainbow swatch is drawn as four vertical bands; with SWATCH = 13 the integer
                // edges fall at 0, 3, 6, 9 and 13.
                if (i == AuraEffects.RAINBOW) {
                    int[] bands = {0xFFFF4D4D, 0xFFFFD84D, 0xFF3FF0FF, 0xFFA65CFF};
                    for (int b = 0; b < 4; b++) {
                        context.method_25294(sx + SWATCH * b / 4, sy, sx + SWATCH * (b + 1) / 4, sy + SWATCH, bands[b]);
                    }
                } else {
                    VeloDraw.fillRounded(context, sx, sy, SWATCH, SWATCH, 4, fill);
                }
                // For free effects the swatch whose RGB matches the stored free colour is marked,
                // ignoring alpha; for animated effects the stored index is compared with i.
                boolean chosen = free ? (KillFxManager.freeColor() & 0xFFFFFF) == (fill & 0xFFFFFF) : i == current;
                if (chosen) {
                    VeloDraw.strokeRounded(context, sx - 2, sy - 2, SWATCH + 4, SWATCH + 4, 5, -1);
                }
                hits.add(new Hit(sx, sy, SWATCH, SWATCH, () -> {
                    if (free) {
                        KillFxManager.setFreeColor(fill);
                    } else {
                        KillFxManager.setColor(selected, index);
                        select(selected); // colour changes restart the effect so the flash shows it
                    }
                }));
            }
            // The custom swatch sits right after the last one: for free effects the last swatch is
            // at offset last - 1, so custom goes at last, and for animated effects it goes at last
            // + 1.
            int cx = px + (free ? last : last + 1) * (SWATCH + 4);
            // This is -1 when an animated effect has no custom colour, which leaves the swatch
            // grey with a "+".
            int customNow = free ? (KillFxManager.freeColor() & 0xFFFFFF)
                    : AuraEffects.isCustom(current) ? current & 0xFFFFFF : -1;
            // A free colour counts as custom whenever it matches no palette entry.
            boolean customChosen = free
                    ? Arrays.stream(AuraEffects.PALETTE).noneMatch(p -> p == (KillFxManager.freeColor() & 0xFFFFFF))
                    : AuraEffects.isCustom(current);
            VeloDraw.fillRounded(context, cx, sy, SWATCH, SWATCH, 4, customChosen && customNow >= 0
                    ? 0xFF000000 | customNow : 0xFF2A2A33);
            if (customChosen) {
                VeloDraw.strokeRounded(context, cx - 2, sy - 2, SWATCH + 4, SWATCH + 4, 5, -1);
            } else {
                MenuKit.text(context, field_22793, MenuKit.uiBold("+"), cx + 4, sy + 2, -1);
            }
            // The selection is captured now, so the picker callback colours the effect that was
            // selected when the click happened, even if the selection changes later.
            String target = selected;
            hits.add(new Hit(cx, sy, SWATCH, SWATCH, () -> {
                // The picker opens on the current custom colour, or on 0xFF4D6D when there is
                // none.
                int start = customNow >= 0 ? customNow : 0xFF4D6D;
                field_22787.method_1507(new VeloColorPickerScreen(this, "Kill effect colour",
                        0xFF000000 | start, false, argb -> {
                    if (free) {
                        KillFxManager.setFreeColor(0xFF000000 | argb & 0xFFFFFF);
                    } else {
                        KillFxManager.setColor(target, AuraEffects.custom(argb));
                    }
                }));
            }));
        }
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.ui(status), pw), px, y + 134, 0xFFB3A8A9);
        renderGrid(context, px, pw, y + 156, mouseX, mouseY);
        // Any earlier sound is stopped first, and the volume is 0.8 times the slider value, so a
        // slider at 1.5 plays at 1.2.
        if (KillFxManager.IDS.contains(selected)) {
            if (loop(selected).justStarted() && soundArmed) {
                soundArmed = false;
                stopSound();
                playing = EmoteSounds.ui(KillFxEffects.sound(KillFxEffects.kind(selected)), 0.8f * KillFxManager.volume());
            }
        }
    }

    // Draws a fixed 236 px wide panel down to stageBottom. Animated effects are drawn clipped one
    // pixel inside the border, and everything else gets an icon with two centred hint lines.
    private void renderStage(class_332 context) {
        int x = stageX();
        int y = contentY();
        int w = 236;
        int h = CapeEquipScreen.stageBottom() - y;
        VeloDraw.fillRounded(context, x, y, w, h, 10, 0xFF0E0E14);
        VeloDraw.strokeRounded(context, x, y, w, h, 10, 0x17FFFFFF);
        if (KillFxManager.IDS.contains(selected)) {
            context.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
            // The anchor is centred horizontally at 72% of the height, and the scale is min(w /
            // 5.2, h / 5.4); for h = 300 that is min(45.4, 55.6) = 45.4. The last argument
            // advances by 1 every 9 seconds.
            KillFxGuiRenderer.draw(context, loop(selected), KillFxManager.settings(selected),
                    x + w / 2f, y + h * 0.72f, Math.min(w / 5.2f, h / 5.4f), 0.45 + System.currentTimeMillis() / 9000.0);
            context.method_44380();
        } else {
            String line = selected.isEmpty() ? "No kill effect" : "Vanilla particles";
            String hint = selected.isEmpty() ? "Pick one on the right" : "Press \"Try it in the world\"";
            MenuKit.icon(context, "skull", x + w / 2 - 12, y + h / 2 - 30, 24, 0xFF8E8384);
            MenuKit.text(context, field_22793, MenuKit.uiBold(line),
                    x + (w - field_22793.method_27525(MenuKit.uiBold(line))) / 2, y + h / 2 + 2, 0xFFB3A8A9);
            MenuKit.text(context, field_22793, MenuKit.ui(hint),
                    x + (w - field_22793.method_27525(MenuKit.ui(hint))) / 2, y + h / 2 + 14, 0xFF8E8384);
        }
    }

    // The order is "", then free effects, then owned catalog effects, then unowned effects that
    // are in the store. Columns are (pw + 8) / 72 with at least one, so pw = 300 gives 4. The
    // scroll is clamped to the rows' total height minus the visible height, and never below 0.
    private void renderGrid(class_332 context, int px, int pw, int gy, int mouseX, int mouseY) {
        List<String> ids = new ArrayList<>();
        ids.add("");
        ids.addAll(KillFxManager.FREE.keySet());
        for (KillFxManager.KillFxType t : KillFxManager.catalog()) {
            if (KillFxManager.owns(t.id())) ids.add(t.id());
        }
        for (KillFxManager.KillFxType t : KillFxManager.catalog()) {
            if (!KillFxManager.owns(t.id()) && t.inStore()) ids.add(t.id());
        }
        int columns = Math.max(1, (pw + TILE_GAP) / (TILE + TILE_GAP));
        int rows = (ids.size() + columns - 1) / columns;
        int maxScroll = Math.max(0, rows * (TILE + 22) - (contentBottom() - gy));
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        context.method_44379(px, gy, px + pw, contentBottom());
        for (int i = 0; i < ids.size(); i++) {
            int tx = px + (i % columns) * (TILE + TILE_GAP);
            int ty = gy + (i / columns) * (TILE + 22) - (int) scroll;
            // Tiles lying entirely above or below the visible area are skipped; the + 14 covers
            // the name label.
            if (ty + TILE + 14 < gy || ty > contentBottom()) {
                continue;
            }
            drawTile(context, ids.get(i), tx, ty, mouseX, mouseY, gy);
        }
        context.method_44380();
    }

    private void drawTile(class_332 context, String id, int x, int y, int mouseX, int mouseY, int clipTop) {
        boolean premium = KillFxManager.IDS.contains(id);
        boolean owned = id.isEmpty() || KillFxManager.owns(id);
        // Hover also requires the mouse to be below clipTop, so a tile partly scrolled above the
        // grid does not light up when the pointer is above the grid.
        boolean hovered = mouseX >= x && mouseX < x + TILE && mouseY >= y && mouseY < y + TILE + 14
                && mouseY >= clipTop;
        boolean active = id.equals(selected);
        boolean worn = id.isEmpty() ? KillFxManager.equippedId() == null : id.equals(KillFxManager.equippedId());
        int accent = premium ? KillFxManager.type(id).map(KillFxManager.KillFxType::accent)
                .orElse(MenuKit.accent()) : MenuKit.accent();
        VeloDraw.fillRounded(context, x, y, TILE, TILE, 8, active ? VeloUi.withAlpha(accent, 0x40)
                : hovered ? 0xFF1E1E26 : 0xFF15151B);
        VeloDraw.strokeRounded(context, x, y, TILE, TILE, 8, active ? VeloUi.withAlpha(accent, 0xC0)
                : 0x17FFFFFF);
        if (premium) {
            context.method_44379(x + 1, Math.max(y + 1, clipTop), x + TILE - 1, y + TILE - 1);
            // Unowned effects preview with default settings, because per-effect settings only
            // apply to owned ones.
            KillFxGuiRenderer.draw(context, loop("tile:" + id, id),
                    owned ? KillFxManager.settings(id) : AuraEffects.Settings.DEFAULT,
                    x + TILE / 2f, y + TILE * 0.78f, TILE / 5.4f, 0.5);
            context.method_44380();
        } else {
            MenuKit.icon(context, freeIcon(id), x + TILE / 2 - 9, y + TILE / 2 - 12, 18,
                    id.isEmpty() ? 0xFF8E8384 : 0xFFB3A8A9);
            if (!id.isEmpty()) {
                context.method_25303(field_22793, "FREE", x + (TILE - field_22793.method_1727("FREE")) / 2,
                        y + TILE - 14, 0xFF7BE07B);
            }
        }
        if (worn) {
            VeloDraw.fillCircle(context, x + 8f, y + 8f, 3f, 0xFF3DDC97);
        }
        if (!owned) {
            VeloDraw.fillRounded(context, x, y, TILE, TILE, 8, 0x55000000);
            context.method_25303(field_22793, "Store", x + TILE - 4 - field_22793.method_1727("Store"), y + 4, 0xFFFFD24A);
        }
        String name = MenuKit.fit(field_22793, MenuKit.ui(KillFxManager.name(id.isEmpty() ? null : id)), TILE).getString();
        context.method_25303(field_22793, name, x + (TILE - field_22793.method_1727(name)) / 2, y + TILE + 3,
                owned ? 0xFFE8E8F0 : 0xFF8A8A95);
        int top = Math.max(y, clipTop);
        // The hit area starts at clipTop, so the part of a tile scrolled above the grid cannot
        // catch clicks; Math.max keeps the height at zero or more.
        hits.add(new Hit(x, top, TILE, Math.max(0, y + TILE + 14 - top), () -> select(id)));
    }

    // Unknown ids fall back to the skull icon, and the empty entry gets the close icon.
    private static String freeIcon(String id) {
        return switch (id) {
            case "free_lightning", "free_surge" -> "bolt";
            case "free_burst" -> "theme_editor";
            case "free_totem" -> "trophy";
            case "free_firework" -> "party";
            case "free_void" -> "teleport";
            case "free_confetti" -> "gift";
            case "" -> "close";
            default -> "skull";
        };
    }

    // Separates the cache key from the effect id, so that tiles and the stage keep their own
    // loops.
    private KillFxGuiRenderer.Loop loop(String key, String id) {
        return loops.computeIfAbsent(key, k -> new KillFxGuiRenderer.Loop(KillFxEffects.kind(id)));
    }

    /** Plays the selected effect a few blocks ahead of the player and closes the locker so they
     *  actually see it in world. */
    private void tryInWorld() {
        class_1309 player = PvpCompat.localPlayer();
        if (player == null) {
            status = "Join a world to try it";
            return;
        }
        // This places the preview 4 blocks ahead along the camera yaw; for example, yaw 0 gives
        // (x, z + 4).
        float yaw = (float) Math.toRadians(PvpCompat.cameraRotation()[0]);
        double x = PvpCompat.x(player) - Math.sin(yaw) * 4.0;
        double z = PvpCompat.z(player) + Math.cos(yaw) * 4.0;
        double y = PvpCompat.y(player);
        // Ground is searched starting 2 blocks above the player; if the search returns NaN, the
        // player's own height is used.
        double ground = PvpCompat.groundBelow(x, y + 2.0, z, 6);
        double groundY = Double.isNaN(ground) ? y : ground;
        // The id is copied before method_1507(null) closes the locker, so the effect plays where
        // the player can see it.
        String id = selected;
        stopSound();
        field_22787.method_1507(null);
        if (KillFxManager.FREE.containsKey(id)) {
            KillEffectsModule.preview(id, x, groundY, z);
        } else {
            KillFxManager.play(id, x, groundY, z, true);
        }
    }

    // An 18 px high button whose rectangle joins hits for this frame.
    private void button(class_332 context, int x, int y, int w, String label, int mouseX, int mouseY, Runnable action) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 18;
        VeloDraw.fillRounded(context, x, y, w, 18, 6, hovered ? 0x1AFFFFFF : 0x0DFFFFFF);
        VeloDraw.strokeRounded(context, x, y, w, 18, 6, hovered ? 0x38FFFFFF : 0x17FFFFFF);
        MenuKit.text(context, field_22793, MenuKit.ui(label), x + (w - field_22793.method_27525(MenuKit.ui(label))) / 2,
                y + 5, hovered ? 0xFFEDE6E6 : 0xFFB3A8A9);
        hits.add(new Hit(x, y, w, 18, action));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Clicks are checked against the loadout area first, then the header slots, then this
        // frame's hits, and only then handed to the window.
        if (CapeEquipScreen.loadoutClick(click.comp_4798(), click.comp_4799(),
                click.method_74245(), contentX(), contentY(), contentBottom())) {
            return true;
        }
        int slot = CapeEquipScreen.slotAt((int) click.comp_4798(), (int) click.comp_4799(),
                contentX(), contentY());
        if (slot >= 0) {
            selectHeaderTab(slot);
            return true;
        }
        // The loop walks a snapshot, so an action that alters hits does not disturb the iteration.
        for (Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action.run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // The wheel scrolls the grid only right of the panel edge, 24 px per notch, with upward
        // scrolling lowering the offset; renderGrid clamps it on the next frame.
        if (mouseX >= panelX()) {
            scroll -= vertical * 24.0;
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }
}
