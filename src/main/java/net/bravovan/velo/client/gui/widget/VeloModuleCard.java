/*
 * Draws a module tile in one of three layouts and turns clicks into either a toggle or a
 * select-and-open. A click in the right-hand strip where the switch sits flips the module's
 * enabled state, saves the active profile, touches QuickToggles and plays a toggle sound. Any
 * other click plays a click sound, then runs the select callback followed by the open callback.
 * Each render advances the hover and switch animations from real frame time and fades the card in
 * over a loading skeleton after a staggered start. It then draws the panel, icon, text and switch,
 * each faded by the entrance progress.
 */
package net.bravovan.velo.client.gui.widget;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.title.QuickToggles;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.client.sound.VeloUiSounds;

/** Glassy module card with an animated hover wash and a sliding on/off switch. Clicking the card body
 * selects and opens the module; clicking the switch toggles it. */
@Environment(EnvType.CLIENT)
public final class VeloModuleCard extends class_339 {

    /** Full card height in the grid style. */
    public static final int HEIGHT = 46;

    /** The three card layouts: large tiles, compact rows and a list. */
    public static final int GRID = 0, COMPACT = 1, LIST = 2;

    /** The row height a grid needs for a card style. */
    public static int heightFor(int style) {
        // COMPACT gives 24 and LIST 30; any other value, GRID included, gives 46.
        return style == COMPACT ? 24 : style == LIST ? 30 : HEIGHT;
    }

    private int style = GRID;

    public VeloModuleCard style(int style) {
        this.style = style;
        // Also resizes the widget, so calling this after construction replaces the HEIGHT the
        // constructor set.
        this.field_22759 = heightFor(style);
        return this;
    }
    private static final int SWITCH_W = 17, SWITCH_H = 10;

    private final net.bravovan.velo.module.Module module;
    private final Runnable onSelect;
    private final Runnable onOpen;
    private final BooleanSupplier selected;
    private final class_2960 icon;
    private final int color;
    private final String tag;
    private final long bornAt;

    private float hover;
    /**
     * -1 means not yet drawn, so the first render snaps the switch to the module's current state
     * instead of sliding it from off.
     */
    private float on = -1f;
    private long lastNanos;

    public VeloModuleCard(int width, net.bravovan.velo.module.Module module, int color, int order,
                          BooleanSupplier selected, Runnable onSelect, Runnable onOpen) {
        super(0, 0, width, HEIGHT, class_2561.method_43470(module.displayName()));
        this.module = module;
        // Forces a full alpha byte, so a colour passed as plain RGB still draws opaque.
        this.color = color | 0xff_000000;
        this.selected = selected;
        this.onSelect = onSelect;
        this.onOpen = onOpen;
        this.icon = ModuleIcons.textureFor(module.id());
        this.tag = ModuleTags.tag(module);
        // Entrance: a short stagger by the card's order.
        this.bornAt = System.nanoTime() + 40_000_000L + Math.min(order, 30) * 9_000_000L;
    }

    /** Whether a point falls on the toggle switch rather than the card body. */
    private boolean overSwitch(double mouseX, double mouseY) {
        // Only x is tested: any point in the last SWITCH_W + 16 = 33 pixels of the width counts as
        // the switch, whatever its height.
        return mouseX >= method_46426() + method_25368() - SWITCH_W - 16;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        if (overSwitch(click.comp_4798(), click.comp_4799())) {
            // The toggle path saves at once and returns, so a switch click never runs the select
            // or open callbacks.
            boolean value = !module.isEnabled();
            module.setEnabled(value);
            VeloProfileStore.saveActive();
            QuickToggles.touch(module.id());
            VeloUiSounds.toggle(value);
            return;
        }
        // The card body selects the module and opens its settings.
        VeloUiSounds.click(1.0f);
        onSelect.run();
        onOpen.run();
    }

    /** Entrance easing: 0 before the card's moment, 1 settled. */
    private float entrance() {
        // t runs from 0 to 1 over 200 ms from bornAt and is clamped at both ends.
        float t = Math.max(0f, Math.min(1f, (System.nanoTime() - bornAt) / 200_000_000f));
        // Ease-out cubic: t = 0.5 gives 1 - 0.125 = 0.875, so most of the movement happens early.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        long now = System.nanoTime();
        float dt = VeloStyle.frameDelta(lastNanos, now);
        lastNanos = now;

        boolean enabled = module.isEnabled();
        if (on < 0f) {
            on = enabled ? 1f : 0f;
        }
        // Both animations are scaled by the measured frame delta, so their speed does not depend
        // on frame rate; the switch moves a little faster than the hover wash.
        on = VeloAnim.step(on, enabled ? 1f : 0f, dt * 1.4f);
        hover = VeloAnim.step(hover, method_49606() ? 1f : 0f, dt * 1.3f);
        float appear = entrance();
        // During the entrance the skeleton fades out as appear rises, while the real card fades in
        // over it.
        if (appear < 1f) {
            skeleton(context, Math.round(255 * (1f - appear)));
        }
        // A card that is still all but invisible skips the real drawing.
        if (appear <= 0.001f) {
            return;
        }

        class_327 font = class_310.method_1551().field_1772;
        int x = method_46426();
        // The card slides up into place, starting 6 pixels low and reaching its own y when appear
        // reaches 1.
        int y = method_46427() + Math.round((1f - appear) * 6);
        int w = method_25368(), h = method_25364();
        int fade = Math.round(255 * appear);

        // Glass panel that brightens on hover.
        int base = VeloAnim.lerpArgb(0x0AFFFFFF, 0x13FFFFFF, hover);
        // The blended colour keeps its own alpha, scaled by appear, so the panel fades in along
        // with everything else.
        VeloDraw.fillRounded(context, x, y, w, h, 6, VeloUi.withAlpha(base, Math.round((base >>> 24 & 0xFF) * appear)));
        int edge = VeloAnim.lerpArgb(0x0DFFFFFF, VeloUi.withAlpha(color, 0x70), hover);
        VeloDraw.strokeRounded(context, x, y, w, h, 6, VeloUi.withAlpha(edge, Math.round((edge >>> 24 & 0xFF) * appear)));

        // Icon tile.
        int tile = style == COMPACT ? 16 : style == GRID ? 30 : 20;
        int tx = x + (style == GRID ? 9 : 7);
        int ty = y + (h - tile) / 2;
        VeloDraw.fillRounded(context, tx, ty, tile, tile, 5,
                VeloStyle.glass() ? VeloUi.withAlpha(0xFFFFFFFF, Math.round(0x1F * fade / 255.0f))
                        : VeloUi.withAlpha(0xFF1E1819, fade));
        int iconSize = style == COMPACT ? 10 : style == GRID ? 17 : 12;
        // The icon takes the module's tint when on, a gray when off.
        int tint = VeloAnim.lerpArgb(0xFF8E8384, VeloAnim.lerpArgb(color, 0xFFFFFFFF, 0.3f), on);
        context.method_25293(class_10799.field_56883, icon,
                tx + (tile - iconSize) / 2, ty + (tile - iconSize) / 2,
                0.0f, 0.0f, iconSize, iconSize, iconSize, iconSize, iconSize, iconSize, VeloUi.withAlpha(tint, fade));

        // Name + status line.
        int textX = tx + tile + (style == GRID ? 10 : 7);
        // This leaves room for the switch plus an 18-pixel margin; a 160-wide grid card has textX
        // = x + 9 + 30 + 10 = x + 49, so textW = 160 - 49 - 17 - 18 = 76.
        int textW = w - (textX - x) - SWITCH_W - 18;
        if (style == COMPACT) {
            // One line: the name beside the switch; the state reads from the switch.
            class_2561 name = MenuKit.fit(font, MenuKit.uiBold(module.displayName()), textW);
            MenuKit.text(context, font, name, textX, y + (h - 8) / 2, VeloUi.withAlpha(0xFFEDE6E6, fade));
        } else {
            // Name above the tag line; the list view adds the description beside them.
            int nameW = style == LIST ? Math.min(textW, 150) : textW;
            class_2561 name = MenuKit.fit(font, MenuKit.uiBold(module.displayName()), nameW);
            MenuKit.text(context, font, name, textX, y + (style == LIST ? 5 : style == GRID ? 12 : 7),
                    VeloUi.withAlpha(0xFFEDE6E6, fade));

            // The description column starts 160 pixels into the text area and appears only when
            // more than 40 pixels remain beyond that point.
            if (style == LIST && textW - 160 > 40) {
                MenuKit.text(context, font, MenuKit.fit(font, MenuKit.ui(module.description()), textW - 160),
                        textX + 160, y + (h - 8) / 2, VeloUi.withAlpha(0xFFB3A8A9, fade));
            }
            StringBuilder meta = new StringBuilder(tag.toUpperCase(Locale.ROOT));
            if (module.beta()) {
                meta.append("  ·  BETA");
            }
            if (module.isNew()) {
                meta.append("  ·  NEW");
            }
            // The tag line is cut to the name's width; NEW modules tint it with a lightened module
            // colour, and all others use gray.
            MenuKit.text(context, font, MenuKit.fit(font, MenuKit.small(meta.toString()), nameW), textX,
                    y + (style == LIST ? 17 : style == GRID ? 26 : 19),
                    VeloUi.withAlpha(module.isNew() ? VeloAnim.lerpArgb(color, 0xFFFFFFFF, 0.35f) : 0xFF8E8384, fade));
        }

        // The sliding switch.
        float sx = x + w - SWITCH_W - (style == GRID ? 11 : 8);
        float sy = y + (h - SWITCH_H) / 2f;
        // This needs both the widget's hover state and the x test, because overSwitch ignores y.
        boolean switchHover = method_49606() && overSwitch(mouseX, mouseY);
        // In glass style, a switch still leaning off (on below 0.5) draws as translucent white;
        // otherwise the track blends from dark gray to the module colour as on rises.
        VeloDraw.fillRounded(context, sx, sy, SWITCH_W, SWITCH_H, 3,
                VeloStyle.glass() && on < 0.5f
                        ? VeloUi.withAlpha(0xFFFFFFFF, Math.round((switchHover ? 0x47 : 0x33) * fade / 255.0f))
                        : VeloUi.withAlpha(VeloAnim.lerpArgb(switchHover ? 0xFF3A3233 : 0xFF2A2324, color, on), fade));
        float knob = SWITCH_H - 4f;
        // The knob is 6 pixels square and travels SWITCH_W - 4 - 6 = 7 pixels, from the left at
        // off to the right at on.
        VeloDraw.fillRounded(context, sx + 2f + (SWITCH_W - 4f - knob) * on, sy + 2f, knob, knob, 1.5f,
                VeloUi.withAlpha(VeloAnim.lerpArgb(0xFF8E8384, 0xFFFFFFFF, on), fade));
    }

    /** The loading skeleton: the card's own shape, a shimmer sweeping its face. */
    private void skeleton(class_332 context, int alpha) {
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        VeloDraw.fillRounded(context, x, y, w, h, 6, VeloUi.withAlpha(0x0AFFFFFF, Math.round(10 * alpha / 255.0f)));
        VeloDraw.strokeRounded(context, x, y, w, h, 6, VeloUi.withAlpha(0x12FFFFFF, Math.round(18 * alpha / 255.0f)));
        int shape = VeloUi.withAlpha(0x14FFFFFF, Math.round(20 * alpha / 255.0f));
        VeloDraw.fillRounded(context, x + 7, y + (h - 20) / 2, 20, 20, 5, shape);
        VeloDraw.fillRounded(context, x + w - SWITCH_W - 8, y + (h - SWITCH_H) / 2, SWITCH_W, SWITCH_H, 3, shape);
        // These are placeholder bars at fixed offsets, and the name bar is capped at 70 pixels
        // wide.
        VeloDraw.fillRounded(context, x + 34, y + 8, Math.min(w - 70, 70), 7, 3, shape);
        VeloDraw.fillRounded(context, x + 34, y + 19, 30, 6, 3, shape);

        // The sweep, 1.1s per pass.
        float sweep = (System.nanoTime() / 1_000_000L % 1100) / 1100f;
        int band = Math.max(20, w / 3);
        // At sweep 0 the band sits wholly left of the card, and at sweep 1 it starts at x + w; the
        // clip below keeps its visible part inside the card.
        int bx = x - band + Math.round(((float) (w + band)) * sweep);
        context.method_44379(x, y, x + w, y + h);
        VeloDraw.fillRoundedGradient(context, bx, y, band, h, 0,
                VeloUi.withAlpha(0x10FFFFFF, Math.round(16 * alpha / 255.0f)), 0x00FFFFFF);
        context.method_44380();
    }

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_6381.field_33788, method_25369());
        // The state is read when narration is built, so it reflects the module's current state
        // rather than the switch animation.
        builder.method_37033(class_6381.field_33790, module.isEnabled() ? "on" : "off");
    }
}
