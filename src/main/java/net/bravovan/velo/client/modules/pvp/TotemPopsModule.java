package net.bravovan.velo.client.modules.pvp;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.client.pvp.TotemPopTracker;
import net.bravovan.velo.client.social.VeloChat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * The totem counter. It shows one of two views, chosen in its settings:
 *
 * <ul>
 *   <li><b>Enemy pops</b> - totem pops per tracked player: a large card for the first player and a
 *       compact row for each of the rest.</li>
 *   <li><b>My pops</b> - your own pops this life and how many totems you still carry.</li>
 * </ul>
 *
 * @see TotemPopTracker
 * @see PvpCompat
 */
@Environment(EnvType.CLIENT)
public final class TotemPopsModule extends AbstractModule implements HudModule, Configurable {

    private static final int ROW = 18;
    private static final int CARD_H = 46;

    private static final String ENEMY = "Enemy pops";
    private static final String MINE = "My pops";
    private static final List<String> MODES = List.of(ENEMY, MINE);
    private static final List<String> RESET_AFTER = List.of("1 min", "2 min", "5 min", "Never");

    /** One shared totem stack used for every icon, created on first render. */
    private static class_1799 totem;

    private final HudPosition position = new HudPosition(0.02f, 0.30f);
    private String mode = ENEMY;
    private int maxRows = 4;
    private boolean showBackground = true;
    private boolean chatNotifications = false;
    private String resetAfter = "2 min";

    private int lastWidth = 150;
    private int lastHeight = CARD_H;

    /** A row in whichever view is active - an enemy badge or your own count. */
    @Environment(EnvType.CLIENT)
    private record Row(String name, int pops, boolean dead, boolean opponent, float flash, float fade,
                       long lastPop) {}

    public TotemPopsModule() {
        super(
                "totem-pops",
                "Totem Pop Counter",
                "How many totems your opponent popped this life - or how many you popped and have left. Resets on death.",
                ModuleCategory.PVP,
                SafetyTag.CHECK_SERVER_RULES,
                false);
    }

    @Override
    public void onEnable() {
        syncTracker();
    }

    @Override
    public void onDisable() {
        // Turning the module off stops the tracker and drops the callback.
        TotemPopTracker.configure(false, 0, null);
    }

    /** Pushes the current reset window + feed into the tracker. */
    private void syncTracker() {
        // While disabled the tracker stays off; a change to the setting only takes effect once the
        // module is enabled.
        if (!isEnabled()) {
            return;
        }
        long reset =
                switch (resetAfter) {
                    case "1 min" -> 60_000;
                    case "5 min" -> 300_000;
                    // Long.MAX_VALUE stands for "Never", so a reset window is never reached.
                    case "Never" -> Long.MAX_VALUE;
                    // Any unrecognised value falls back to the default 2 minute window.
                    default -> 120_000;
                };
        TotemPopTracker.configure(true, reset, this::onChange);
    }

    /** Tracker callback - optional chat line ("X popped N totems." / "X died after popping N totems."). */
    private void onChange(TotemPopTracker.Entry e, boolean death) {
        // Only other players' pops and deaths are posted to chat.
        if (!chatNotifications || e.self) {
            return;
        }
        String totems = e.pops == 1 ? "1 totem" : e.pops + " totems";
        VeloChat.info(death ? e.name + " died after popping " + totems + "." : e.name + " popped " + totems + ".");
    }

    @Override
    public HudPosition position() {
        return position;
    }

    // ---- enemy rows ----------------------------------------------------------------------------

    private static Row row(TotemPopTracker.Entry e, long now) {
        // Flash runs from 1 at the moment of a pop down to 0 after 700 ms; for example, 350 ms
        // after a pop it is 0.5, and it is clamped so it never goes negative.
        float flash = Math.max(0f, 1f - (now - e.lastPopMillis) / 700f);
        float fade =
                e.dead() ? Math.max(0f, Math.min(1f, (5000L - (now - e.diedMillis)) / 800f)) : 1f;
        return new Row(e.name, e.pops, e.dead(), TotemPopTracker.isOpponent(e), flash, fade, e.lastPopMillis);
    }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        boolean editing = HudSample.active();
        if (totem == null) {
            // Created lazily on the first render rather than when the class loads.
            totem = new class_1799(class_1802.field_8288);
        }
        long now = System.currentTimeMillis();
        if (MINE.equals(mode)) {
            renderMine(context, x, y, now, editing);
        } else {
            renderEnemies(context, x, y, now, editing);
        }
    }

    /** Enemy mode: the first player on a large card + a compact list of the rest. */
    private void renderEnemies(class_332 context, int x, int y, long now, boolean editing) {
        java.util.List<Row> rows = new ArrayList<>();
        for (TotemPopTracker.Entry e : TotemPopTracker.visible(maxRows, false)) {
            rows.add(row(e, now));
        }
        if (rows.isEmpty()) {
            if (!editing) {
                // Leaves the widget with no height when there is nothing to draw, but the editor
                // falls back to sample rows so it can still be placed.
                lastHeight = 0;
                return;
            }
            // Sample rows for the editor preview: one opponent and one teammate, with their last
            // pops set in the past.
            rows.add(new Row("Opponent", 3, false, true, 0f, 1f, now - 4000));
            rows.add(new Row("Teammate", 1, false, false, 0f, 1f, now - 20000));
        }
        Row top = rows.get(0);
        String sub = top.dead ? "died after " + plural(top.pops) : "last pop " + ago(now - top.lastPop);
        int w = cardWidth(top.name, sub);
        // Each compact row needs an icon column, the name, a gap, the count and right padding; the
        // result is capped at 220px below.
        for (Row r : rows.subList(1, rows.size())) {
            w = Math.max(w, 24 + HudLook.measure(r.name) + 10 + HudLook.measure("×" + r.pops) + 8);
        }
        w = Math.min(220, w);
        // The 4 extra pixels cover the divider and its gap, and are added only when compact rows
        // follow the card.
        int h = CARD_H + (rows.size() - 1) * ROW + (rows.size() > 1 ? 4 : 0);
        lastWidth = w;
        lastHeight = h;
        background(context, x, y, w, h);
        card(context, x, y, w, top.name, top.pops, top.dead ? "DIED" : top.opponent ? "OPPONENT" : "POPS", sub,
                top.dead ? 0xFFFF6B6B : 0xFF9A9AA6, top.flash, top.fade, top.dead);
        int ry = y + CARD_H;
        if (rows.size() > 1) {
            VeloDraw.fillRounded(context, x + 8, ry, w - 16, 1, 0, 0x22FFFFFF);
            ry += 3;
        }
        for (Row r : rows.subList(1, rows.size())) {
            smallRow(context, x, ry, w, r);
            ry += ROW;
        }
    }

    /** My-pops mode: your own pop count + how many totems you still carry. */
    private void renderMine(class_332 context, int x, int y, long now, boolean editing) {
        TotemPopTracker.Entry mine = null;
        for (TotemPopTracker.Entry e : TotemPopTracker.visible(16, true)) {
            if (e.self) {
                mine = e;
                break;
            }
        }
        int carried = PvpCompat.totemsCarried();
        // A negative count means it can't be read - show only in the editor preview.
        if (carried < 0 && !editing) {
            lastHeight = 0;
            return;
        }
        // The editor preview shows a sample of 4 carried totems when there is nothing real to
        // show.
        if (editing && mine == null && carried <= 0) {
            carried = 4;
        }
        Row r = mine != null ? row(mine, now) : new Row("You", 0, false, false, 0f, 1f, 0);
        // Stays hidden while you carry no totems and have no pop entry this life.
        if (mine == null && carried == 0 && !editing) {
            lastHeight = 0;
            return;
        }

        String left = carried == 1 ? "1 totem left" : carried + " totems left";
        int subColor = carried == 0 ? 0xFFFF5C5C : carried == 1 ? 0xFFFFA94D : 0xFF9A9AA6;
        String sub = r.dead ? "died after " + plural(r.pops) : left;
        int w = Math.min(220, cardWidth("Your pops", sub));
        lastWidth = w;
        lastHeight = CARD_H;
        background(context, x, y, w, CARD_H);
        card(context, x, y, w, "Your pops", r.pops, r.dead ? "DIED" : "THIS LIFE", sub,
                r.dead ? 0xFFFF6B6B : subColor, r.flash, 1f, r.dead);
    }

    /** Width that fits a header word, the count and the sub line. */
    private static int cardWidth(String name, String sub) {
        // Leaves room for the widest badge, "OPPONENT", drawn at the 0.7 badge scale, so the card
        // does not change width when the badge changes.
        int top = HudLook.measure(name) + Math.round(HudLook.measure("OPPONENT") * 0.7f) + 18;
        // The 46px text column plus the widest of the header, the sub line or 90px, plus the right
        // margin, with a floor of 150px.
        return Math.max(150, 46 + Math.max(top, Math.max(HudLook.measure(sub), 90)) + 7);
    }

    private void background(class_332 context, int x, int y, int w, int h) {
        if (HudLook.on() && HudLook.hasBackground()) {
            HudLook.panel(context, x, y, w, h);
        } else if (showBackground) {
            VeloDraw.fillRounded(context, x, y, w, h, 8, 0xA00E0E12);
            VeloDraw.strokeRounded(context, x, y, w, h, 8, 0x18FFFFFF);
        }
    }

    // ---- the large card ------------------------------------------------------------------------

    /**
     * Draws a full card: a large totem on a gold tile that brightens on a pop, the name, a top-right
     * badge, the pop count drawn scaled up, a tick per pop, and a sub line.
     */
    private static void card(class_332 context, int x, int y, int w, String name, int pops, String badge,
                             String sub, int subColor, float flash, float fade, boolean dead) {
        int alpha = Math.round(255 * fade);
        // At an alpha of 4 or less the card is skipped entirely rather than drawn almost
        // invisible.
        if (alpha <= 4) {
            return;
        }
        int gold = 0xFFFFC53D;
        int tone = dead ? 0xFFFF6B6B : colorFor(pops);

        // -- the totem; its gold tile brightens on a pop, then holds dimly --
        int tx = x + 7;
        int ty = y + 7;
        int ts = 32;
        VeloDraw.fillRounded(context, tx, ty, ts, ts, 8, withAlpha(gold, Math.round((38 + 90 * flash) * fade)));
        VeloDraw.strokeRounded(context, tx, ty, ts, ts, 8, withAlpha(gold, Math.round((70 + 120 * flash) * fade)));
        float bounce = 1.5f + 0.35f * flash * flash;
        // Scale the 16px item about the centre of its tile so it stays centred at any scale.
        context.method_51448().pushMatrix();
        context.method_51448().translate(tx + ts / 2f, ty + ts / 2f);
        context.method_51448().scale(bounce, bounce);
        // Shifts by half the 16px item so the scaled icon's centre lands on the tile centre;
        // translate, scale, translate must stay in this order or the icon drifts off-centre as
        // bounce grows.
        context.method_51448().translate(-8f, -8f);
        context.method_51445(totem, 0, 0);
        context.method_51448().popMatrix();

        int textX = x + 46;
        // -- the title word --
        HudLook.draw(context, name, textX, y + 6, withAlpha(dead ? 0xFF8A8A94 : -1, alpha));

        // -- the badge (pill) anchored to the top-right --
        int bw = Math.round(HudLook.measure(badge) * 0.7f) + 8;
        int bx = x + w - 7 - bw;
        VeloDraw.fillRounded(context, bx, y + 5, bw, 11, 5, withAlpha(dead ? 0xFFFF6B6B : gold, Math.round(46 * fade)));
        context.method_51448().pushMatrix();
        context.method_51448().translate(bx + 4, y + 7.5f);
        context.method_51448().scale(0.7f, 0.7f);
        HudLook.draw(context, badge, 0, 0, withAlpha(dead ? 0xFFFF8A8A : 0xFFFFE08A, alpha));
        context.method_51448().popMatrix();

        // -- the count, drawn through a scaled pose --
        String count = String.valueOf(pops);
        float scale = 2.0f + 0.25f * flash;
        context.method_51448().pushMatrix();
        context.method_51448().translate(textX, y + 17);
        context.method_51448().scale(scale, scale);
        HudLook.draw(context, count, 0, 0, withAlpha(flash > 0f ? 0xFFFFE08A : tone, alpha));
        context.method_51448().popMatrix();
        // The ticks start after the count's width at the base 2x scale, not the flashing scale, so
        // they do not jump sideways while the count bounces.
        int px = textX + Math.round(HudLook.measure(count) * 2.0f) + 6;

        // -- a tick per pop, up to 10, then a "+N" overflow --
        int shown = Math.min(10, pops);
        for (int i = 0; i < shown; i++) {
            VeloDraw.fillRounded(context, px + i * 6, y + 23, 4, 7, 2, withAlpha(tone, alpha));
        }
        if (pops > 10) {
            // Ten ticks at a 6px stride end at 60px, so the overflow text starts just after the
            // last tick.
            HudLook.draw(context, "+" + (pops - 10), px + 62, y + 22, withAlpha(tone, alpha));
        }

        HudLook.draw(context, sub, textX, y + 35, withAlpha(subColor, alpha));
    }

    /** A compact single-icon row for one other player. */
    private static void smallRow(class_332 context, int x, int ry, int w, Row r) {
        int alpha = Math.round(255 * r.fade);
        if (alpha <= 4) {
            return;
        }
        if (r.flash > 0f) {
            VeloDraw.fillRounded(context, x + 3, ry, w - 6, ROW, 4, withAlpha(0xFFFFC53D, Math.round(80 * r.flash)));
        }
        context.method_51445(totem, x + 6, ry + 1);
        HudLook.draw(context, r.name, x + 25, ry + 5, withAlpha(r.dead ? 0xFF8A8A94 : 0xFFD8D8E0, alpha));
        String count = r.dead ? "✖ " + r.pops : "×" + r.pops;
        int color = r.dead ? 0xFFFF6B6B : r.flash > 0f ? 0xFFFFE08A : colorFor(r.pops);
        HudLook.draw(context, count, x + w - 8 - HudLook.measure(count), ry + 5, withAlpha(color, alpha));
    }

    private static String plural(int pops) {
        return pops == 1 ? "1 pop" : pops + " pops";
    }

    private static String ago(long millis) {
        // Whole seconds, clamped at 0 for a timestamp in the future; 60 s or more shows whole
        // minutes, so 125 s reads "2m ago".
        long s = Math.max(0, millis / 1000);
        return s < 60 ? s + "s ago" : (s / 60) + "m ago";
    }

    private static int colorFor(int pops) {
        // 5 or more pops is red, 3 to 4 is orange, and fewer is green.
        return pops >= 5 ? 0xFFFF5C5C : pops >= 3 ? 0xFFFFA94D : 0xFF6FE39A;
    }

    private static int withAlpha(int argb, int alpha) {
        // Scales the colour's own alpha rather than replacing it, so translucent colours stay
        // proportionally translucent; for example, 0x22 at alpha 128 becomes about 0x11.
        int a = Math.round(((argb >>> 24) & 0xFF) * (alpha / 255f));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    @Override
    public int width() {
        return lastWidth;
    }

    @Override
    public int height() {
        // The editor layout never sees less than one card's height, even after a render set
        // lastHeight to 0 to hide the widget.
        return Math.max(CARD_H, lastHeight);
    }

    // ---- Configurable --------------------------------------------------------------------------

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Count", MODES, () -> mode, v -> mode = v),
                new ConfigField.SliderField(
                        "Max Players", 1d, 8d, () -> (double) maxRows, v -> maxRows = (int) Math.round(v), v -> String.valueOf(Math.round(v))),
                new ConfigField.ChoiceField("Reset After No Pops", RESET_AFTER, () -> resetAfter, v -> {
                    resetAfter = v;
                    // Resyncs straight away so the new reset window reaches the tracker without
                    // toggling the module.
                    syncTracker();
                }),
                new ConfigField.ToggleField("Chat Notifications", () -> chatNotifications, v -> chatNotifications = v),
                new ConfigField.ToggleField("Show Background", () -> showBackground, v -> showBackground = v));
    }
}
