/*
 * Edits the player's name style. Each frame draws a live preview stage and a scrolling editor
 * column, and records every clickable rectangle as a Hit. A press then runs the first recorded Hit
 * that matches the button and the point. Every edit goes through commit, which replaces the
 * working style and saves it together with whether it should show. A press on a slider, the colour
 * square or the hue strip sets dragging; later drag events feed applySlider or applyPicker until
 * release clears it. The geometry those handlers read is stored while drawing, so input relies on
 * a frame having been rendered first.
 */
package net.bravovan.velo.client.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.store.StoreScreen;
import net.bravovan.velo.client.gui.title.MenuInfo;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.namestyle.NameStyle;
import net.bravovan.velo.client.namestyle.NameStyleEffects;
import net.bravovan.velo.client.namestyle.NameStyles;

/// The editor for [NameStyle] - styled names in chat, on the tab list
/// and over your head.
///
/// A live preview on the left and the controls on the right: presets,
/// effects, colours with a two-axis picker and a hue strip, motion,
/// fonts, icons, letter treatments and where the style shows. Anything
/// can be tried here; it is shown only with Velo+ and the switch on.
@Environment(EnvType.CLIENT)
public final class NameStyleScreen extends VeloWindow implements MenuPage {
    private static final int CHAT_SLOT = 0, TAB_SLOT = 1, TAG_SLOT = 2;
    /**
     * Bases added to a tile's index to form the last argument of NameStyles.preview, so each
     * preset, effect and font tile passes its own number. Presets start at 10 and effects at 40,
     * so the two ranges stay apart while there are at most 30 presets.
     */
    private static final int PRESET_SLOT = 10, EFFECT_SLOT = 40, FONT_SLOT = 70;
    /**
     * Spacing in pixels between grid tiles, chips and swatches; the column counts below include
     * it.
     */
    private static final int GAP = 6;

    /// The rail entry this page sits under.
    @Override
    public String railId() {
        return "skins";
    }

    /**
     * The working copy being edited. It is replaced wholesale through commit, and every control
     * reads it afresh each frame.
     */
    private NameStyle style;
    /**
     * Only the header switch flips this; save receives it combined with plus(), never on its own.
     */
    private boolean enabled;

    /// A clickable region recorded while drawing this frame.
    @Environment(EnvType.CLIENT)
    private record Hit(int x, int y, int w, int h, int button, Runnable action) {
        /**
         * Half-open bounds: for x=10 and w=20 a point counts from 10 up to but not including 30,
         * so touching rectangles never both match.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Rebuilt from empty on every frame, in draw order. The press handler stops at the first
     * match, so an earlier rectangle wins where two overlap for the same button.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Editor scroll in pixels. The wheel and the tour may push it past its range; renderEditor
     * clamps it to 0..maxScroll on the next frame.
     */
    private double scroll;
    /**
     * Measured at the end of each renderEditor pass, so the clamp at the start of the next pass
     * uses the previous frame's height.
     */
    private int contentHeight;
    /**
     * Set at the start of renderEditor; hit() and tile() use them to ignore whatever has scrolled
     * outside the editor band.
     */
    private int editorTop, editorBottom;
    /// What the held mouse adjusts: 1 speed, 2 spread, 3 the colour
    /// square, 4 the hue strip, 0 nothing.
    private int dragging;
    /**
     * Captured when a slider's hit fires, so applySlider maps the mouse onto the track that was
     * actually pressed.
     */
    private int sliderX, sliderW;

    public NameStyleScreen(class_437 parent) {
        super(class_2561.method_43470("Locker"), 940, 580);
        returnTo(parent);
        // Style and switch state are read once here; afterwards only commit changes them.
        this.style = NameStyles.own();
        this.enabled = NameStyles.ownEnabled();
    }

    /// Name Style is a tab of the Cape Studio; picking another slot opens
    /// that screen instead.
    @Override
    protected String[] headerTabs() {
        return new String[0];
    }

    @Override
    protected int headerTab() {
        // Matches the slot number passed to drawSlots below, so this page is the one the slot
        // strip marks.
        return 4;
    }

    @Override
    protected void selectHeaderTab(int index) {
        // Any other slot opens CapeEquipScreen at that index and hands on the same return screen.
        // Slot 4 does nothing because this page is already showing.
        if (index != 4)
            field_22787.method_1507(CapeEquipScreen.open(returnScreen(), index));
    }

    /// The locker draws its own stage - the shared full-width content is
    /// opted out of by laying nothing here.
    @Override
    protected void layoutContent() {
    }

    /// Sets the editor scroll; used by the tour.
    public void scrollForTour(double amount) {
        // Not clamped here; renderEditor pulls it back into range on the next frame.
        scroll = amount;
    }

    /// Applies a preset, keeping the current placements; used by the tour.
    public void presetForTour(int index) {
        // The index must lie inside PRESETS. The result is saved like any other edit, with the
        // current placement flags kept.
        commit(NameStyle.PRESETS.get(index).style().withPlaces(style.chat(), style.tab(), style.nameTag()));
    }

    private String playerName() {
        String name = MenuInfo.username();
        // A missing or empty username falls back to "Steve" for every preview.
        return name == null || name.isEmpty() ? "Steve" : name;
    }

    /// Whether the player has Velo+.
    private boolean plus() {
        return NameStyles.plus();
    }

    /// Stores the change; it is shown only while switched on and the
    /// player has Velo+.
    private void commit(NameStyle changed) {
        style = changed;
        // Every edit is saved, even while hidden, so the style persists. It shows only when both
        // flags hold: switched on without Velo+ still saves false.
        NameStyles.save(style, enabled && plus());
    }

    // ---- layout ----

    private int stageX() {
        // The shared frame is computed from the content bounds here, before the stage position is
        // read. The editor's rightX, rightTop and rightW are read after renderStage has made this
        // call.
        CapeEquipScreen.frame(contentX(), contentY(), contentWidth(), contentBottom());
        return CapeEquipScreen.stageX();
    }

    private int editorX() {
        return CapeEquipScreen.rightX();
    }

    private int editorWidth() {
        editorX();
        return CapeEquipScreen.rightW();
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // Cleared before anything is drawn so no rectangle from the last frame survives. The slot
        // strip and loadouts are not recorded here; the press handler tests them directly.
        hits.clear();
        CapeEquipScreen.drawSlots(context, field_22793, contentX(), contentY(), 4, mouseX, mouseY);
        CapeEquipScreen.drawLoadouts(context, field_22793, contentX(), contentY(), contentBottom(), mouseX, mouseY);
        renderStage(context);
        renderEditor(context, mouseX, mouseY);
    }

    /// Text in the named "mc" font.
    private class_2561 mc(String text) {
        return MenuKit.inNamedFont(text, "mc");
    }

    // ---- the live stage ----

    /// Where the style appears: the name tag over the player, a chat
    /// mock with a join line, and a tab list row - each drawn with the
    /// current style.
    private void renderStage(class_332 context) {
        int x = stageX(), y = contentY();
        // The stage is a fixed 236 px wide and runs down to the shared stage bottom.
        int w = 236, h = CapeEquipScreen.stageBottom() - y;

        VeloDraw.fillRounded(context, x, y, w, h, 12, 0x12FFFFFF);
        VeloDraw.strokeRounded(context, x, y, w, h, 10, 0x17FFFFFF);

        String name = playerName();

        // --- Name tag, scaled to fit the stage.
        MenuKit.text(context, field_22793, MenuKit.small("LIVE PREVIEW"), x + 12, y + 12, 0xFF8E8384);
        int tagY = y + 34;
        class_2561 tag = NameStyles.preview(name, style, class_2583.field_24360, 2);
        int tagW = field_22793.method_27525(tag);
        // Scales the tag to fill 196 px (w minus 40), capped at 2.4. A 60 px tag gives 196/64 ≈
        // 3.06, capped to 2.4. A 120 px tag gives 196/124 ≈ 1.58. The Math.max guards an empty
        // tag.
        float scale = Math.min(2.4F, (float) (w - 40) / Math.max(1, tagW + 4));
        int boxW = (int) ((tagW + 4) * scale), boxH = (int) (12 * scale);
        int boxX = x + (w - boxW) / 2;
        VeloDraw.fillRounded(context, boxX, tagY, boxW, boxH, 3, 0x66000000);
        context.method_51448().pushMatrix();
        // The 2-px padding is scaled too, so the text keeps the same inset inside the box at any
        // scale.
        context.method_51448().translate(boxX + 2 * scale, tagY + 2 * scale);
        context.method_51448().scale(scale, scale);
        context.method_27535(field_22793, tag, 0, 0, 0xFFFFFFFF);
        context.method_51448().popMatrix();
        MenuKit.text(context, field_22793, MenuKit.small("ABOVE YOUR HEAD"), x + 12, tagY + boxH + 6, 0xFF8E8384);

        // --- Chat: a message from us, another player's line, a reply
        // naming us and a join line - the style inside real lines.
        int chatY = tagY + boxH + 24;
        int lineH = 11;
        // Tall enough for four 11-px lines plus 4 px of padding above and below: 44 + 8 = 52.
        VeloDraw.fillRounded(context, x + 10, chatY, w - 20, lineH * 4 + 8, 8, 0x59000000);
        class_2561[] lines = {
                class_2561.method_43473().method_10852(mc("<"))
                        .method_10852(NameStyles.preview(name, style, class_2583.field_24360, 0))
                        .method_10852(mc("> gg, that was close")),
                class_2561.method_43473().method_10852(mc("<Steve> clean")),
                class_2561.method_43473().method_10852(mc("<Alex> nice name, "))
                        .method_10852(NameStyles.preview(name, style, class_2583.field_24360, 3)),
                class_2561.method_43473().method_10852(NameStyles.preview(name, style, class_2583.field_24360, 4))
                        .method_10852(mc(" joined the game").method_27661()
                                .method_10862(class_2583.field_24360.method_36139(0xFFFF55))),
        };
        for (int i = 0; i < lines.length; i++) {
            // Each line is cut to w − 32 so long names stay inside the chat box.
            context.method_27535(field_22793, MenuKit.fit(field_22793, lines[i], w - 32),
                    x + 16, chatY + 5 + i * lineH, 0xFFFFFFFF);
        }
        MenuKit.text(context, field_22793, MenuKit.small("CHAT"), x + 12, chatY + lineH * 4 + 14, 0xFF8E8384);

        // --- Tab list: a head square, the name, then the ping bars.
        int tabY = chatY + lineH * 4 + 32;
        VeloDraw.fillRounded(context, x + 10, tabY, w - 20, 14, 6, 0x47000000);
        // An 8×8 square stands in for the player's head.
        context.method_25294(x + 13, tabY + 3, x + 21, tabY + 11, 0xFF6B4A35);
        context.method_27535(field_22793, NameStyles.preview(name, style, class_2583.field_24360, 1), x + 25, tabY + 3, 0xFFFFFFFF);
        // Four 2-px bars, 3 px apart, sharing the bottom at tabY + 11. Each top rises 2 px per
        // bar, so bar 0 starts at tabY + 10 and bar 3 at tabY + 4.
        for (int b = 0; b < 4; b++) {
            context.method_25294(x + w - 26 + b * 3, tabY + 10 - b * 2,
                    x + w - 24 + b * 3, tabY + 11, 0xFF3DDC97);
        }
        MenuKit.text(context, field_22793, MenuKit.small("TAB LIST"), x + 12, tabY + 20, 0xFF8E8384);

        // --- The status note, cut off at the stage bottom.
        int noteY = tabY + 40;
        // Three states: no Velo+, Velo+ and on, Velo+ and off.
        String note = !plus()
                ? "Name Styles are part of Velo+. Try anything here - it switches on once you're a member."
                : enabled
                        ? "On. Every Velo player sees your name like this, wherever you picked."
                        : "Off. Switch it on at the top right to show it.";
        for (class_2561 line : MenuKit.wrap(field_22793, note, MenuKit::ui, w - 24)) {
            // Stops before a line would end within 8 px of the stage bottom, so a long note is cut
            // rather than overflowing.
            if (noteY + 10 > CapeEquipScreen.stageBottom() - 8) break;
            MenuKit.text(context, field_22793, line, x + 12, noteY, 0xFFB3A8A9);
            noteY += 11;
        }
    }

    // ---- the editor ----

    private void renderEditor(class_332 context, int mouseX, int mouseY) {
        int x = editorX(), w = editorWidth();
        editorTop = CapeEquipScreen.rightTop();
        editorBottom = contentBottom();
        // With 900 px of content and a 500 px band, maxScroll is 400. Content shorter than the
        // band gives 0, and no scroll bar is drawn.
        int maxScroll = Math.max(0, contentHeight - (editorBottom - editorTop));
        scroll = Math.max(0, Math.min(maxScroll, scroll));

        // Opens a region bounded by the editor band; the matching call after the reset button
        // closes it. Sections are drawn in full and rely on this bound.
        context.method_44379(x - 2, editorTop, x + w + 2, editorBottom);
        // Each section draws at y and returns the y below itself. Reordering these calls reorders
        // the editor, and the hits follow automatically.
        int y = editorTop - (int) scroll;
        // Kept so contentHeight is the laid-out height, independent of the current scroll.
        int start = y;

        y = header(context, x, y, w, mouseX, mouseY);

        y = section(context, "PRESETS", x, y);
        y = presets(context, x, y, w, mouseX, mouseY);

        y = section(context, "EFFECT", x, y);
        y = effects(context, x, y, w, mouseX, mouseY);

        y = section(context, "COLOURS", x, y);
        y = colors(context, x, y, w, mouseX, mouseY);

        y = section(context, "MOTION", x, y);
        y = motion(context, x, y, w, mouseX, mouseY);

        y = section(context, "FONT", x, y);
        y = fonts(context, x, y, w, mouseX, mouseY);

        y = section(context, "ICON", x, y);
        y = icons(context, x, y, w, mouseX, mouseY);

        y = section(context, "LETTERS", x, y);
        // Each chip flips only its own flag and passes the other three, and reverse, through
        // unchanged.
        y = chips(context, x, y, w, mouseX, mouseY,
                new String[]{"Bold", "Italic", "Underline", "Glow"},
                new boolean[]{style.bold(), style.italic(), style.underline(), style.glow()},
                i -> commit(style.withFlags(
                        i == 0 ? !style.bold() : style.bold(),
                        i == 1 ? !style.italic() : style.italic(),
                        i == 2 ? !style.underline() : style.underline(),
                        i == 3 ? !style.glow() : style.glow(),
                        style.reverse())));

        y = section(context, "SHOW IT IN", x, y);
        // Same scheme for where the style shows; withPlaces takes all three flags, so the two
        // untouched ones are passed back as they are.
        y = chips(context, x, y, w, mouseX, mouseY,
                new String[]{"Chat", "Tab list", "Above your head"},
                new boolean[]{style.chat(), style.tab(), style.nameTag()},
                i -> commit(style.withPlaces(
                        i == 0 ? !style.chat() : style.chat(),
                        i == 1 ? !style.tab() : style.tab(),
                        i == 2 ? !style.nameTag() : style.nameTag())));

        y += 8;
        // Replaces the whole style, placements included. The on/off switch is not touched.
        button(context, x, y, 120, 20, "Reset to default", false, mouseX, mouseY,
                () -> commit(NameStyle.defaults()));
        y += 30;

        contentHeight = y - start;

        context.method_44380();

        if (maxScroll > 0) {
            int trackH = editorBottom - editorTop;
            // Thumb length is proportional to the visible share, with a minimum of 24 px. With a
            // 500 px band and 1000 px of content the thumb is 250 px. Its top moves over the
            // remaining 250 px as scroll goes from 0 to maxScroll.
            int thumbH = Math.max(24, trackH * trackH / Math.max(1, contentHeight));
            int thumbY = editorTop + (int) ((trackH - thumbH) * (scroll / maxScroll));
            VeloDraw.fillRounded(context, x + w + 4, thumbY, 3, thumbH, 1, 0x40FFFFFF);
        }
    }

    private int header(class_332 context, int x, int y, int w, int mouseX, int mouseY) {
        VeloDraw.fillRounded(context, x, y, w, 40, 12, 0x14FFFFFF);
        MenuKit.text(context, field_22793, MenuKit.uiBold("Name Style"), x + 12, y + 9, 0xFFEDE6E6);
        // With Velo+ this reads, for example, "<effect label> · 3 colours", singular when there is
        // one stop.
        String sub = plus()
                ? style.effect().label + " · "
                        + style.colors().length + (style.colors().length == 1 ? " colour" : " colours")
                : "Part of Velo+";
        MenuKit.text(context, field_22793, MenuKit.ui(sub), x + 12, y + 22,
                plus() ? 0xFFB3A8A9 : 0xFFFF7A7E);

        if (plus()) {
            // The on/off switch; off keeps the style but stops showing it.
            MenuKit.text(context, field_22793, MenuKit.ui(enabled ? "On" : "Off"), x + w - 46, y + 15,
                    enabled ? 0xFFEDE6E6 : 0xFF8E8384);
            MenuKit.toggle(context, x + w - 28, y + 16, enabled ? 1 : 0);
            // The hit covers both the label and the toggle. commit is called with the unchanged
            // style so the new visibility is saved.
            hit(x + w - 60, y + 8, 56, 24, 0, () -> {
                enabled = !enabled;
                commit(style);
            });
        } else {
            // Without Velo+ the switch is replaced by a button that opens the store.
            button(context, x + w - 92, y + 10, 82, 20, "Get Velo+", true, mouseX, mouseY, () -> {
                StoreScreen.showPlus();
                field_22787.method_1507(new StoreScreen(this));
            });
        }
        // The 40 px card plus an 8 px gap.
        return y + 48;
    }

    private int section(class_332 context, String title, int x, int y) {
        MenuKit.text(context, field_22793, MenuKit.small(title), x + 2, y + 6, 0xFF8E8384);
        // Each section title takes 18 px before its controls.
        return y + 18;
    }

    // ---- presets: whole looks, one click ----

    private int presets(class_332 context, int x, int y, int w, int mouseX, int mouseY) {
        int columns = 3;
        // For w = 300 this gives (300 − 12)/3 = 96 px tiles; the remainder of the division is left
        // as slack on the right.
        int tileW = (w - GAP * (columns - 1)) / columns;
        int tileH = 30;
        String name = playerName();
        List<NameStyle.Preset> presets = NameStyle.PRESETS;

        for (int i = 0; i < presets.size(); i++) {
            NameStyle.Preset preset = presets.get(i);
            int tx = x + (i % columns) * (tileW + GAP), ty = y + (i / columns) * (tileH + GAP);
            // Keep the live placement flags - a preset is a look, not an
            // opinion about where it shows.
            NameStyle look = preset.style().withPlaces(style.chat(), style.tab(), style.nameTag());
            // The candidate carries the live placement flags, so a preset shows as selected
            // whatever the placements are. Equality is whatever NameStyle.equals defines.
            boolean selected = look.equals(style);
            tile(context, tx, ty, tileW, tileH, selected, mouseX, mouseY);
            class_2561 shown = MenuKit.fit(field_22793,
                    NameStyles.preview(name, preset.style(), class_2583.field_24360, PRESET_SLOT + i), tileW - 12);
            context.method_27535(field_22793, shown, tx + 7, ty + 6, 0xFFFFFFFF);
            MenuKit.text(context, field_22793, MenuKit.small(preset.name().toUpperCase(Locale.ROOT)),
                    tx + 7, ty + 19, 0xFF8E8384);

            // The lambda holds the look built during this frame, so a click applies it exactly as
            // it was drawn.
            hit(tx, ty, tileW, tileH, 0, () -> commit(look));
        }
        // Rows are rounded up: 7 presets in 3 columns take 3 rows of 36 px, plus 4.
        return y + ((presets.size() + columns - 1) / columns) * (tileH + GAP) + 4;
    }

    // ---- effects ----

    private int effects(class_332 context, int x, int y, int w, int mouseX, int mouseY) {
        int columns = 3;
        int tileW = (w - GAP * (columns - 1)) / columns;
        int tileH = 22;
        NameStyle.Effect[] all = NameStyle.Effect.values();

        for (int i = 0; i < all.length; i++) {
            NameStyle.Effect effect = all[i];
            int tx = x + (i % columns) * (tileW + GAP), ty = y + (i / columns) * (tileH + GAP);
            tile(context, tx, ty, tileW, tileH, style.effect() == effect, mouseX, mouseY);
            // Label in its own treatment, so the tile previews the effect.
            NameStyle look = style.withEffect(effect).withIcon(0)
                    .withFlags(true, false, false, style.glow(), style.reverse());
            context.method_27535(field_22793,
                    NameStyles.preview(effect.label, look, class_2583.field_24360, EFFECT_SLOT + i), tx + 8, ty + 7, 0xFFFFFFFF);
            // A click changes only the effect; colours, motion and letters carry over.
            hit(tx, ty, tileW, tileH, 0, () -> commit(style.withEffect(effect)));
        }
        // Rows rounded up, as for presets; the chosen effect's blurb sits below the grid.
        y += ((all.length + columns - 1) / columns) * (tileH + GAP);
        MenuKit.text(context, field_22793, MenuKit.ui(style.effect().blurb), x + 2, y + 2, 0xFFB3A8A9);
        return y + 16;
    }

    // ---- colours: list, swatches, two-axis picker ----

    /// Quick-pick swatches under the picker.
    private static final int[] PALETTE = {
            0xFF2D3C, 0xFF7A00, 0xFFC93C, 0xFFF06B, 0x7CFF00, 0x3DDC97, 0x00E5FF,
            0x2DD4BF, 0x5AA9FF, 0x3B4CFF, 0x7B2FF7, 0xB46CFF, 0xFF4FD8, 0xFFB7C5,
            0xFFFFFF, 0xA9A9B3, 0x55555F, 0x111111,
    };

    /**
     * Index into style.colors(). It is clamped at the start of colors() each frame because
     * removals and resets can shorten the array.
     */
    private int selectedColor;

    /**
     * Picker rectangle recorded while drawing. applyPicker maps the mouse through it for the
     * square and, since svX and svW equal the strip's x and w, for the hue strip too.
     */
    private int svX, svY, svW, svH;
    private int hueY;

    private int colors(class_332 context, int x, int y, int w, int mouseX, int mouseY) {
        int[] colors = style.colors();
        selectedColor = Math.max(0, Math.min(colors.length - 1, selectedColor));
        int size = 22, step = size + 8;

        // The stops. Click selects the one the picker edits; right-click
        // drops it - the last one always stays.
        for (int i = 0; i < colors.length; i++) {
            int index = i;
            // Stops sit 30 px apart (22 px circle plus 8), centred 2 px below the row top.
            int cx = x + i * step + size / 2, cy = y + size / 2 + 2;
            boolean hovered = MenuKit.inside(mouseX, mouseY, cx - size / 2, cy - size / 2, size, size);
            boolean selected = i == selectedColor;
            if (selected) {
                VeloDraw.fillCircle(context, cx, cy, size / 2 + 3, 0xFFFFFFFF);
                VeloDraw.fillCircle(context, cx, cy, size / 2 + 1.5f, 0xFF1A1A1E);
            } else if (hovered) {
                VeloDraw.fillCircle(context, cx, cy, size / 2 + 2, 0x50FFFFFF);
            }
            VeloDraw.fillCircle(context, cx, cy, size / 2f, 0xFF000000 | colors[i]);

            // The left-click and right-click hits share one rectangle and are told apart only by
            // the button number.
            hit(cx - size / 2, cy - size / 2, size, size, 0, () -> selectedColor = index);
            if (colors.length > 1) {
                hit(cx - size / 2, cy - size / 2, size, size, 1, () -> {
                    // Copies every stop except the clicked one. With three stops, stop 2 selected
                    // and stop 0 removed, next has length 2 and the selection becomes min(2, 1) =
                    // 1. That is still the same colour, now at its new index.
                    int[] next = new int[colors.length - 1];
                    int k = 0;
                    for (int j = 0; j < colors.length; j++) if (j != index) next[k++] = colors[j];
                    selectedColor = Math.min(selectedColor, next.length - 1);
                    commit(style.withColors(next));
                });
            }
        }

        // Add a stop: grows from the last one toward white so a fresh
        // colour starts in the family rather than as a surprise.
        if (colors.length < 6) {
            int cx = x + colors.length * step + size / 2, cy = y + size / 2 + 2;
            boolean hovered = MenuKit.inside(mouseX, mouseY, cx - size / 2, cy - size / 2, size, size);
            VeloDraw.fillCircle(context, cx, cy, size / 2f, hovered ? 0x30FFFFFF : 0x14FFFFFF);
            VeloDraw.cross(context, cx, cy, 4.0f, 1.4f, 0xFFB3A8A9);
            hit(cx - size / 2, cy - size / 2, size, size, 0, () -> {
                int[] next = Arrays.copyOf(colors, colors.length + 1);
                next[colors.length] = NameStyleEffects.mix(colors[colors.length - 1], 0xFFFFFF, 0.5);
                selectedColor = colors.length;
                commit(style.withColors(next));
            });
        }

        // The hex readout, at the row's end - click to open the colour picker.
        class_2561 hex = MenuKit.mono(String.format(Locale.ROOT, "#%06X", colors[selectedColor] & 0xFFFFFF));
        int hexW = field_22793.method_27525(hex) + 16;
        int hexX = x + w - hexW;
        boolean hexHover = MenuKit.inside(mouseX, mouseY, hexX, y + 3, hexW, 18);
        VeloDraw.fillRounded(context, hexX, y + 3, hexW, 18, 6, hexHover ? 0x1AFFFFFF : 0x0AFFFFFF);
        MenuKit.text(context, field_22793, hex, hexX + 8, y + 9, 0xFFB3A8A9);
        // Captured now, so the picker screen edits the stop that was selected when it was opened,
        // even if the selection changes later.
        int editing = selectedColor;
        // Opening the picker screen passes this screen, then a label, an opaque colour, false and
        // a callback. The callback strips alpha before handing the colour to setColor.
        hit(hexX, y + 3, hexW, 18, 0, () -> field_22787.method_1507(
                new VeloColorPickerScreen(this, "Colour " + (editing + 1),
                        0xFF000000 | style.colors()[editing], false,
                        argb -> setColor(editing, argb & 0xFFFFFF))));

        y += size + 12;

        // ---- the two-axis picker for the selected stop ----
        float[] hsv = toHsv(colors[selectedColor]);
        svX = x;
        svY = y;
        svW = w;
        svH = 64;
        // Saturation left-to-right against the hue's full colour, then
        // value down by blending to black - the classic square, two fills.
        int pure = 0xFF000000 | NameStyleEffects.hsv(hsv[0], 1.0, 1.0);
        MenuKit.hGradient(context, svX, svY, svW, svH, 0xFFFFFFFF, pure);
        VeloDraw.fillGradient(context, svX, svY, svW, svH, 0x00000000, 0xFF000000);
        VeloDraw.strokeRounded(context, svX, svY, svW, svH, 4, 0x30FFFFFF);
        // The knob: a two-tone ring so it shows on every patch of the square.
        float kx = svX + hsv[1] * svW, ky = svY + (1f - hsv[2]) * svH;
        VeloDraw.fillCircle(context, kx, ky, 5f, 0xFFFFFFFF);
        VeloDraw.fillCircle(context, kx, ky, 3.5f, 0xFF000000 | colors[selectedColor]);
        // A press only starts the drag; the press handler then applies it at the press point, so a
        // single click also sets the colour.
        hit(svX, svY, svW, svH, 0, () -> dragging = 3);

        hueY = svY + svH + 8;
        int[] stops = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
        // Six segments join seven stops from red back to red. Integer division makes the segments
        // tile exactly across w: for w = 300 each is 50 px.
        for (int i = 0; i < 6; i++) {
            int x0 = x + w * i / 6, x1 = x + w * (i + 1) / 6;
            MenuKit.hGradient(context, x0, hueY, x1 - x0, 8, stops[i], stops[i + 1]);
        }
        // The hue marker bar.
        float hx = x + hsv[0] * w;
        VeloDraw.fillRounded(context, hx - 2, hueY - 2, 4.0f, 12.0f, 2.0f, 0xFFFFFFFF);
        // The hit is 14 px tall, starting 3 px above the 8 px strip, so it is easier to grab than
        // the strip itself.
        hit(x, hueY - 3, w, 14, 0, () -> dragging = 4);

        y = hueY + 16;

        // Preset swatches, wrapping to fill the row.
        int dot = 14;
        // As many 14 px dots with 6 px gaps as fit: for w = 300 that is 306/20 = 15 columns, so
        // the 18 swatches take two rows.
        int columns = Math.max(1, (w + GAP) / (dot + GAP));
        for (int i = 0; i < PALETTE.length; i++) {
            int color = PALETTE[i];
            int cx = x + (i % columns) * (dot + GAP) + dot / 2;
            int cy = y + (i / columns) * (dot + GAP) + dot / 2;
            boolean hovered = MenuKit.inside(mouseX, mouseY, cx - dot / 2, cy - dot / 2, dot, dot);
            if (hovered) VeloDraw.fillCircle(context, cx, cy, dot / 2f + 2, 0x60FFFFFF);
            VeloDraw.fillCircle(context, cx, cy, dot / 2f, 0xFF000000 | color);
            // The lambda reads selectedColor when it runs, so a swatch writes into whichever stop
            // is selected at click time.
            hit(cx - dot / 2, cy - dot / 2, dot, dot, 0, () -> setColor(selectedColor, color));
        }
        y += ((PALETTE.length + columns - 1) / columns) * (dot + GAP) + 4;

        // The gradient the stops make, drawn in two-pixel columns.
        for (int px = 0; px < w; px += 2) {
            // Each 2-px column samples the gradient at px/w, from 0 up to just under 1. The last
            // column is clipped to w when w is odd.
            context.method_25294(x + px, y, x + Math.min(w, px + 2), y + 6,
                    0xFF000000 | NameStyleEffects.gradient(colors, px / (double) w));
        }

        // The hint depends on whether the current effect uses the stops at all.
        String hint = style.effect().usesColors()
                ? "Pick a colour, drag in the square. Right-click a colour to remove it."
                : style.effect().label + " makes its own colours - these are used by the other effects.";
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.ui(hint), w),
                x + 2, y + 12, 0xFF8E8384);
        return y + 28;
    }

    /// Replace the selected stop - a no-op when the value did not change,
    /// so a drag that passes the same colour twice books one edit.
    private void setColor(int index, int rgb) {
        int[] next = style.colors().clone();
        // clone() keeps the current array untouched. An index past the end, or the same colour,
        // returns without saving anything.
        if (index >= next.length || next[index] == rgb) return;
        next[index] = rgb;
        commit(style.withColors(next));
    }

    /// Continue a drag on the two-axis picker or the hue strip.
    private void applyPicker(double mouseX, double mouseY) {
        // Reads the stop afresh on every call, so the axes this drag does not move keep their
        // current values.
        float[] hsv = toHsv(style.colors()[selectedColor]);
        if (dragging == 3) {
            // Clamped so dragging past the square pins the value to an edge rather than wrapping.
            hsv[1] = (float) Math.max(0, Math.min(1, (mouseX - svX) / svW));
            hsv[2] = (float) Math.max(0, Math.min(1, 1 - (mouseY - svY) / svH));
        } else {
            // A grey or dark colour gets full saturation and value, so the
            // hue change shows.
            hsv[0] = (float) Math.max(0, Math.min(0.999, (mouseX - svX) / svW));
            // Both thresholds are 0.05: anything below is lifted to 1.
            if (hsv[1] < 0.05f) hsv[1] = 1;
            if (hsv[2] < 0.05f) hsv[2] = 1;
        }
        setColor(selectedColor, NameStyleEffects.hsv(hsv[0], hsv[1], hsv[2]));
    }

    /// RGB to (hue, saturation, value), each from 0 to 1.
    private static float[] toHsv(int rgb) {
        // Unpacks the three 8-bit channels into 0..1, ignoring any alpha bits.
        float r = (rgb >> 16 & 0xFF) / 255f, g = (rgb >> 8 & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float h = 0;
        if (d > 0) {
            // The chosen branch depends on which channel is largest. For 0x00FF80, green is the
            // maximum and d = 1, so h = (0.502 − 0) + 2 = 2.502, which divides by 6 to about
            // 0.417, with s = 1 and v = 1.
            h = max == r ? (g - b) / d % 6 : max == g ? (b - r) / d + 2 : (r - g) / d + 4;
            h /= 6;
            // The red branch goes negative when blue exceeds green; adding 1 wraps it back into
            // 0..1.
            if (h < 0) h += 1;
        }
        // Pure black has max 0, so saturation is set to 0 instead of dividing by zero.
        return new float[]{h, max == 0 ? 0 : d / max, max};
    }

    // ---- motion ----

    private int motion(class_332 context, int x, int y, int w, int mouseX, int mouseY) {
        boolean animated = style.effect().animated();
        // Speed runs from 1 to 40, mapped to 0..1 through (speed − 1)/39, and is shown as tenths.
        // Speed 20 fills 19/39 ≈ 0.49 of the track and reads "2.0x". It is inactive unless the
        // effect is animated.
        y = slider(context, x, y, w, "Speed", (style.speed() - 1) / 39.0,
                String.format(Locale.ROOT, "%.1fx", style.speed() / 10.0), animated, 1);
        // Spread runs from 1 to 9. 5 reads "Normal", below 5 "Tight", above 5 "Wide". It is active
        // only when the effect uses spread.
        y = slider(context, x, y, w, "Spread", (style.spread() - 1) / 8.0,
                style.spread() == 5 ? "Normal" : style.spread() < 5 ? "Tight" : "Wide",
                style.effect().usesSpread(), 2);
        // A single chip; it flips reverse and passes the four letter flags through unchanged.
        return chips(context, x, y, w, mouseX, mouseY,
                new String[]{"Reverse direction"}, new boolean[]{style.reverse()},
                i -> commit(style.withFlags(style.bold(), style.italic(), style.underline(), style.glow(),
                        !style.reverse())));
    }

    private int slider(class_332 context, int x, int y, int w,
                       String label, double value, String shown, boolean active, int id) {
        int color = active ? 0xFFEDE6E6 : 0xFF8E8384;
        MenuKit.text(context, field_22793, MenuKit.ui(label), x + 2, y + 4, color);
        MenuKit.text(context, field_22793, MenuKit.ui(shown), x + w - field_22793.method_27525(MenuKit.ui(shown)) - 2, y + 4, 0xFFB3A8A9);

        int trackX = x + 2, trackW = w - 4, trackY = y + 18;
        VeloDraw.fillRounded(context, trackX, trackY, trackW, 4, 2, 0xFF2A2A31);
        // The value is clamped to 0..1 before it becomes pixels. The fill is at least 4 px, so the
        // lowest setting still shows a nub.
        int fill = (int) (trackW * Math.max(0, Math.min(1, value)));
        VeloDraw.fillRounded(context, trackX, trackY, Math.max(4, fill), 4, 2, active ? MenuKit.accent() : 0xFF4A4A52);
        VeloDraw.fillCircle(context, trackX + fill, trackY + 2, 5, active ? 0xFFFFFFFF : 0xFF8A8A92);

        if (active) {
            // Inactive sliders record no hit. The hit reaches 4 px past each end and 6 px above
            // the track, 16 px tall in all.
            hit(trackX - 4, trackY - 6, trackW + 8, 16, 0, () -> {
                dragging = id;
                sliderX = trackX;
                sliderW = trackW;
            });
        }
        // Each slider row is 32 px tall.
        return y + 32;
    }

    /// Continue a drag on the held slider.
    private void applySlider(double mouseX) {
        // The Math.max keeps a zero-width track from dividing by zero.
        double t = Math.max(0, Math.min(1, (mouseX - sliderX) / Math.max(1, sliderW)));
        if (dragging == 1) {
            // t = 0.5 gives 1 + round(19.5) = 21. Saving happens only when the rounded step
            // changes, so small moves within a step write nothing.
            int speed = 1 + (int) Math.round(t * 39);
            if (speed != style.speed()) commit(style.withSpeed(speed));
        } else if (dragging == 2) {
            // t = 0.5 gives 1 + 4 = 5, the "Normal" spread.
            int spread = 1 + (int) Math.round(t * 8);
            if (spread != style.spread()) commit(style.withSpread(spread));
        }
    }

    // ---- font, icon, letters ----

    private int fonts(class_332 context, int x, int y, int w, int mouseX, int mouseY) {
        int columns = 3;
        int tileW = (w - GAP * (columns - 1)) / columns;
        int tileH = 30;
        String name = playerName();

        for (int i = 0; i < NameStyle.FONTS.length; i++) {
            int font = i;
            int tx = x + (i % columns) * (tileW + GAP), ty = y + (i / columns) * (tileH + GAP);
            tile(context, tx, ty, tileW, tileH, style.font() == i, mouseX, mouseY);
            class_2561 shown = MenuKit.fit(field_22793,
                    NameStyles.preview(name, style.withFont(i).withIcon(0), class_2583.field_24360, FONT_SLOT + i), tileW - 12);
            context.method_27535(field_22793, shown, tx + 7, ty + 6, 0xFFFFFFFF);
            // The first entry of each FONTS row is the label, shown in uppercase.
            MenuKit.text(context, field_22793, MenuKit.small(NameStyle.FONTS[i][0].toUpperCase(Locale.ROOT)),
                    tx + 7, ty + 19, 0xFF8E8384);
            hit(tx, ty, tileW, tileH, 0, () -> commit(style.withFont(font)));
        }
        return y + ((NameStyle.FONTS.length + columns - 1) / columns) * (tileH + GAP) + 4;
    }

    private int icons(class_332 context, int x, int y, int w, int mouseX, int mouseY) {
        int size = 22;
        // Same fitting rule as the palette, with 22 px tiles.
        int columns = Math.max(1, (w + GAP) / (size + GAP));

        for (int i = 0; i < NameStyle.ICONS.length; i++) {
            int icon = i;
            int ix = x + (i % columns) * (size + GAP), iy = y + (i / columns) * (size + GAP);
            tile(context, ix, iy, size, size, style.icon() == i, mouseX, mouseY);
            // Icon 0 is drawn as a grey "-". The others are tinted with the first colour stop.
            class_2561 glyph = i == 0 ? MenuKit.ui("-")
                    : class_2561.method_43470(NameStyle.ICONS[i]).method_10862(class_2583.field_24360.method_36139(style.colors()[0]));
            int gw = field_22793.method_27525(glyph);
            // Centred horizontally by the glyph's measured width.
            context.method_27535(field_22793, glyph, ix + (size - gw) / 2, iy + 7,
                    i == 0 ? 0xFF8E8384 : 0xFFFFFFFF);
            hit(ix, iy, size, size, 0, () -> commit(style.withIcon(icon)));
        }
        return y + ((NameStyle.ICONS.length + columns - 1) / columns) * (size + GAP) + 4;
    }

    /// Toggle chips for the letter treatments and placements, wrapping
    /// to the width.
    private int chips(class_332 context, int x, int y, int w, int mouseX, int mouseY,
                      String[] labels, boolean[] on, IntConsumer toggle) {
        int cx = x, cy = y;
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            class_2561 label = MenuKit.uiBold(labels[i]);
            // The text width plus 30 px: 20 px on the left for the dot, 10 px on the right.
            int cw = field_22793.method_27525(label) + 30;
            // A chip that would pass the right edge starts a new row 26 px lower.
            if (cx + cw > x + w) {
                cx = x;
                cy += 26;
            }
            boolean hovered = MenuKit.inside(mouseX, mouseY, cx, cy, cw, 20);
            VeloDraw.fillRounded(context, cx, cy, cw, 20, 10,
                    on[i] ? VeloUi.withAlpha(MenuKit.accent(), 0x30) : hovered ? 0x1AFFFFFF : 0x0AFFFFFF);
            VeloDraw.strokeRounded(context, cx, cy, cw, 20, 10,
                    on[i] ? VeloUi.withAlpha(MenuKit.accent(), 0xA0) : 0x17FFFFFF);
            VeloDraw.fillCircle(context, cx + 11.0f, cy + 10.0f, 3f, on[i] ? MenuKit.accent() : 0x40FFFFFF);
            MenuKit.text(context, field_22793, label, cx + 20, cy + 6, on[i] ? 0xFFEDE6E6 : 0xFFB3A8A9);
            hit(cx, cy, cw, 20, 0, () -> toggle.accept(index));
            cx += cw + GAP;
        }
        // Returns 28 px below the top of the last row used.
        return cy + 28;
    }

    // ---- shared controls ----

    private void tile(class_332 context, int x, int y, int w, int h, boolean selected, int mouseX, int mouseY) {
        // Hover counts only inside the editor band, so tiles hidden past the top or bottom do not
        // light up.
        boolean hovered = MenuKit.inside(mouseX, mouseY, x, y, w, h) && mouseY >= editorTop && mouseY < editorBottom;
        VeloDraw.fillRounded(context, x, y, w, h, 10,
                selected ? 0x26FFFFFF : hovered ? 0x1FFFFFFF : 0x10FFFFFF);
        if (selected) {
            VeloDraw.strokeRounded(context, x, y, w, h, 10, MenuKit.accent());
        }
    }

    private void button(class_332 context, int x, int y, int w, int h, String label,
                        boolean primary, int mouseX, int mouseY, Runnable action) {
        boolean hovered = MenuKit.inside(mouseX, mouseY, x, y, w, h);
        // A hovered primary button moves 8% from the accent toward black; secondary buttons only
        // raise their white overlay.
        VeloDraw.fillRounded(context, x, y, w, h, h / 2f, primary
                ? (hovered ? VeloAnim.lerpArgb(MenuKit.accent(), 0xFF000000, 0.08f) : MenuKit.accent())
                : (hovered ? 0x2EFFFFFF : 0x16FFFFFF));
        class_2561 text = MenuKit.uiBold(label);
        // Centred on the measured text width; for h = 20 the text sits 6 px down.
        MenuKit.text(context, field_22793, text,
                x + (w - field_22793.method_27525(text)) / 2, y + (h - 8) / 2, primary ? MenuKit.onAccent() : 0xFFEDE6E6);
        hit(x, y, w, h, 0, action);
    }

    private void hit(int x, int y, int w, int h, int button, Runnable action) {
        // Clips the rectangle to the editor band: a tile half scrolled out keeps only its visible
        // part, and one fully outside records nothing.
        int top = Math.max(y, editorTop), bottom = Math.min(y + h, editorBottom);
        if (bottom > top) hits.add(new Hit(x, top, w, bottom - top, button, action));
    }

    // ---- input ----

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Checked in order: loadouts, then the slot strip, then recorded hits, then the base
        // class. The first that handles the press ends the search.
        if (CapeEquipScreen.loadoutClick(click.comp_4798(), click.comp_4799(), click.method_74245(),
                contentX(), contentY(), contentBottom())) return true;
        // Any slot consumes the press, including this page's own slot 4.
        int slot = CapeEquipScreen.slotAt((int) click.comp_4798(), (int) click.comp_4799(), contentX(), contentY());
        if (slot >= 0) {
            selectHeaderTab(slot);
            return true;
        }
        // Iterates over a snapshot, so the loop is unaffected if an action changes the list.
        for (Hit hit : List.copyOf(hits)) {
            if (hit.button() == click.method_74245() && hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                // If the action just started a drag, the value is applied at the press point too.
                // Values 3 and 4 go to applyPicker, 1 and 2 to applySlider.
                if (dragging >= 3) applyPicker(click.comp_4798(), click.comp_4799());
                else if (dragging != 0) applySlider(click.comp_4798());
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        // While a drag is held, every move is routed to its handler and consumed, even once the
        // pointer leaves the control.
        if (dragging >= 3) {
            applyPicker(click.comp_4798(), click.comp_4799());
            return true;
        }
        if (dragging != 0) {
            applySlider(click.comp_4798());
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Any release ends the drag, whichever button it is.
        dragging = 0;
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The wheel scrolls the editor when the pointer is at or right of 4 px before it, 24 px
        // per unit. A positive amount moves the content back toward the top.
        if (mouseX >= editorX() - 4) {
            scroll -= verticalAmount * 24;
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
}
