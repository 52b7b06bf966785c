/*
 * Draws the Bridge overlays onto the HUD in two layers. Below the hotbar sit a full-screen tint
 * and an edge vignette. Above it sit teammate and waypoint markers, progress-tracker cards, a
 * countdown ring and stacked toasts, or a cinematic letterbox that hides all of those while a
 * scene plays. Each frame reads its state from VeloBridgeClient and BridgeCutscene. Per-key
 * animation state lives in static maps that are pruned at the end of each pass. Progress cards
 * must be drawn before toasts in the same frame, because they record progressBottom and
 * progressRight, which the toast stack reads to avoid landing on them.
 */
package net.bravovan.velo.dev.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * Everything Velo Bridge draws on the HUD. Effects are attached before the hotbar,
 * the eased UI layer after it.
 */
@Environment(EnvType.CLIENT)
final class BridgeHud {
    private static final class_2960 EFFECTS = class_2960.method_60655("velo-client", "bridge_effects");
    private static final class_2960 UI = class_2960.method_60655("velo-client", "bridge_ui");
    /**
     * Outer gap between the toast stack and the screen's top and right edges; the local pad inside
     * toasts() is the card's inner padding.
     */
    private static final int PAD = 12;
    private static final int TOAST_WIDTH = 212;

    /**
     * Keyed by Toast.shownAt, so two toasts with the same shownAt millisecond share one animated
     * position.
     */
    private static final Map<Long, Float> TOAST_Y = new HashMap<>();
    /**
     * Per tracker key, the value currently displayed, which eases toward the reported value rather
     * than jumping.
     */
    private static final Map<String, Float> SHOWN_PROGRESS = new HashMap<>();
    /**
     * Per tracker key, the wall-clock millisecond the tracker was first drawn, which drives its
     * fade-in.
     */
    private static final Map<String, Long> PROGRESS_SINCE = new HashMap<>();
    /**
     * Set at class load, so the first frame's delta is large and gets clamped to 0.1s in ui().
     */
    private static long lastFrame = System.nanoTime();
    /**
     * Written by progressBars() every frame and reset to 0 when there are no trackers, which turns
     * off the toasts' clash check.
     */
    private static int progressBottom;
    private static int progressRight;

    private BridgeHud() {
    }

    /**
     * Effects attach before the hotbar and the UI after it, so the tint sits under the hotbar and
     * the cards draw over it.
     */
    static void register() {
        HudElementRegistry.attachElementBefore(VanillaHudElements.HOTBAR, EFFECTS,
                (context, tick) -> effects(context));
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR, UI,
                (context, tick) -> ui(context));
    }

    private static void effects(class_332 context) {
        int w = context.method_51421();
        int h = context.method_51443();

        // Tint and vignette stack; both fade in and out through strength().
        float tint = strength(VeloBridgeClient.tint);
        if (tint > 0f) {
            // The tint reaches at most 60% of its color's own alpha, scaled by strength.
            context.method_25294(0, 0, w, h, withAlpha(VeloBridgeClient.tint.color(), tint * 0.60f));
        }
        float vignette = strength(VeloBridgeClient.vignette);
        if (vignette > 0f) {
            int c = VeloBridgeClient.vignette.color();
            int edge = withAlpha(c, vignette * 0.85f);
            int clear = withAlpha(c, 0f);
            // The vignette band is a third of the shorter side, but never under 40px: 854x480
            // gives 160, while 90x60 gives 40.
            int band = Math.max(40, Math.min(w, h) / 3);
            // Four gradients run from the rim color to transparent toward the centre; where they
            // overlap in the corners, the darkening doubles up.
            VeloDraw.fillGradient(context, 0, 0, w, band, edge, clear);
            VeloDraw.fillGradient(context, 0, h - band, w, band, clear, edge);
            MenuKit.hGradient(context, 0, 0, band, h, edge, clear);
            MenuKit.hGradient(context, w - band, 0, band, h, clear, edge);
        }
    }

    /// 0..1 for an effect: fade in over ~250ms, fade out over the final ~600ms when timed.
    static float strength(VeloBridgeClient.Effect e) {
        if (e == null) {
            return 0f;
        }
        // Example with strength 1 and millis 3000: at age 100, in=0.4 and ease gives 0.784 while
        // out stays 1; at age 2700, 300ms are left, so out=0.5. When millis is 0 or less the
        // effect has no end here and only fades in.
        long age = System.currentTimeMillis() - e.startedAt();
        float in = Math.min(1f, age / 250f);
        float out = 1f;
        if (e.millis() > 0) {
            long left = e.millis() - age;
            if (left <= 0) {
                return 0f;
            }
            out = Math.min(1f, left / 600f);
        }
        return (float) (e.strength() * ease(in) * out);
    }

    private static void ui(class_332 context) {
        if (!BridgeMc.inWorld()) {
            return;
        }
        // Frame delta is in seconds, clamped to 0.1 so springs don't leap after a stall or a
        // return to the world, since lastFrame only advances while in a world.
        long now = System.nanoTime();
        float dt = Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        int w = context.method_51421();
        int h = context.method_51443();
        // While a cutscene is active, letterbox() returns true and every other element is skipped;
        // during its fade-out the rest draws again.
        if (letterbox(context, w, h)) {
            return;
        }
        // Draw order is stacking order: markers first, toasts last and therefore on top.
        markers(context, w, h);
        progressBars(context, w, dt);
        countdown(context, w, h);
        toasts(context, w, dt);
    }

    // ---------------------------------------------------------------------- toasts

    private static void toasts(class_332 context, int screenW, float dt) {
        long now = System.currentTimeMillis();
        int pad = 12;
        int width = TOAST_WIDTH;
        // Don't collide with a visible progress bar pile-up in the same corner.
        boolean clash = progressRight > screenW - width - PAD - 8;
        float y = clash ? progressBottom + 8 : PAD;

        List<Long> alive = new ArrayList<>();
        for (VeloBridgeClient.Toast t : VeloBridgeClient.TOASTS) {
            List<String> lines = wrap(t.text(), width - pad * 2);
            // Padding, 8px server tag, 5px gap, 8px title, then an optional body block of 11px
            // lines minus 3, then padding plus 2 for the lifetime bar; two body lines give
            // 12+8+5+8+24+12+2 = 71.
            int height = pad + 8 + 5 + 8 + (lines.isEmpty() ? 0 : 5 + lines.size() * 11 - 3) + pad + 2;
            long key = t.shownAt();
            alive.add(key);
            // Spring each toast toward its stacked position.
            float shownY = TOAST_Y.getOrDefault(key, y);
            // Frame-rate-independent exponential approach: each frame closes 1-e^(-14·dt) of the
            // gap, about 21% at 60fps.
            shownY += (y - shownY) * (1.0f - (float) Math.exp(-dt * 14.0f));
            TOAST_Y.put(key, shownY);

            // Entry eases out over 420ms; exit starts once until has passed and runs cubic-in over
            // 260ms.
            float enter = expoOut(Math.min(1f, (now - t.shownAt()) / 420f));
            float exit = t.until() < now ? cubicIn(Math.min(1f, (now - t.until()) / 260f)) : 0f;
            float alpha = enter * (1f - exit);
            // The card slides in from 20px to the right and leaves 14px to the right.
            int x = Math.round(screenW - width - 12 + (1f - enter) * 20f + exit * 14f);
            int top = Math.round(shownY);

            card(context, x, top, width, height, alpha);
            VeloDraw.fillRounded(context, x, top + pad, 2, height - pad * 2, 1,
                    withAlpha(VeloBridgeClient.serverColor(), alpha));

            serverTag(context, x + pad, top + pad, alpha);
            text(context, MenuKit.uiBold(trim(t.title(), width - pad * 2, true)), x + pad, top + pad + 13, withAlpha(0xFFFFFFFF, alpha));
            for (int i = 0; i < lines.size(); i++) {
                text(context, MenuKit.ui(lines.get(i)), x + pad, top + pad + 26 + i * 11, withAlpha(0xFFB4B7C0, alpha));
            }
            // Lifetime bar.
            long life = Math.max(1, t.until() - t.shownAt());
            float left = Math.max(0f, Math.min(1f, (float) (t.until() - now) / life));
            context.method_25294(x + pad, top + height - 4, x + pad + Math.round((width - pad * 2) * left),
                    top + height - 3, withAlpha(VeloBridgeClient.serverColor(), 0.7f * alpha));

            // An exiting toast's slot shrinks with its exit progress, so the toasts below glide up
            // while it fades.
            y += (height + 8) * (1.0f - exit);
        }
        // Drops positions for toasts no longer in the list, so the map can't grow without bound.
        TOAST_Y.keySet().retainAll(alive);
    }

    private static void card(class_332 context, int x, int y, int w, int h, float alpha) {
        VeloDraw.shadow(context, x, y, w, h, 6, 12, 4, withAlpha(0xFF000000, 0.40f * alpha));
        VeloDraw.fillRounded(context, x, y, w, h, 6, withAlpha(0xFF0F1014, 0.96f * alpha));
        VeloDraw.strokeRounded(context, x, y, w, h, 6, withAlpha(0xFFFFFFFF, 0.07f * alpha));
    }

    private static void serverTag(class_332 context, int x, int y, float alpha) {
        // The server name is shown upper-cased and trimmed to 170px.
        class_2561 tag = MenuKit.small(trim(VeloBridgeClient.server().toUpperCase(Locale.ROOT), 170, false));
        VeloDraw.fillCircle(context, x + 2f, y + 3.5f, 2.0f,
                withAlpha(VeloBridgeClient.serverColor(), alpha));
        text(context, tag, x + 7, y, withAlpha(VeloBridgeClient.serverColor(), 0.95f * alpha));
    }

    // ------------------------------------------------------------------ countdown

    private static void countdown(class_332 context, int w, int h) {
        // The static is read once into a local, so the whole frame uses one countdown even if it
        // is replaced meanwhile.
        VeloBridgeClient.Countdown c = VeloBridgeClient.countdown;
        if (c == null) {
            return;
        }
        class_327 textRenderer = class_310.method_1551().field_1772;
        long now = System.currentTimeMillis();
        long left = c.endsAt() - now;
        int cx = w / 2;
        int cy = Math.round(h * 0.36f);
        int radius = 26;

        if (left <= 0) {
            // GO: scale up and fade out over ~800ms.
            float t = Math.min(1f, (-left) / 800f);
            if (t >= 1f) {
                return;
            }
            float alpha = 1f - cubicIn(t);
            centered(context, MenuKit.hero("GO"), cx, cy, 1.0f + expoOut(t) * 0.5f, 21, withAlpha(VeloBridgeClient.serverColor(), alpha));
            return;
        }

        // Example: with 2300ms left, seconds=3 and within=0.7, so settle is 1 and the ring spans
        // 108°; with 2950ms left, within=0.05 and settle≈0.67, so the digit is still slightly
        // enlarged and dim.
        int seconds = (int) Math.ceil(left / 1000.0);
        float within = 1.0f - (left % 1000) / 1000f;
        // Each new second springs in.
        float settle = expoOut(Math.min(1f, within * 3.2f));

        // The ring drains over the second it counts.
        VeloDraw.shadow(context, cx - radius - 6, cy - radius - 6, (radius + 6) * 2, (radius + 6) * 2, radius + 6, 14, 4, 0x66000000);
        VeloDraw.fillCircle(context, cx, cy, radius + 6, 0xFF0F1014);
        VeloDraw.strokeArc(context, cx, cy, radius, 2.0f, -90f, 360f, 0x1FFFFFFF);
        VeloDraw.strokeArc(context, cx, cy, radius, 2.0f, -90f, 360f * (1f - within),
                VeloBridgeClient.serverColor());

        centered(context, MenuKit.hero(String.valueOf(seconds)), cx, cy, 1.12f - 0.12f * settle, 21, withAlpha(0xFFFFFFFF, 0.25f + 0.75f * settle));

        // The label sits in a dark pill 14px below the ring, trimmed to 220px.
        class_2561 label = MenuKit.uiBold(trim(c.label(), 220, true));
        int lw = textRenderer.method_27525(label);
        int ly = cy + radius + 14;
        VeloDraw.fillRounded(context, cx - lw / 2 - 9, ly - 5, lw + 18, 18, 6, 0xC80F1014);
        text(context, label, cx - lw / 2, ly, 0xFFEDEEF2);
    }

    // ----------------------------------------------------------------- letterbox

    private static boolean letterbox(class_332 context, int w, int h) {
        BridgeCutscene.Scene s = BridgeCutscene.scene;
        long now = System.currentTimeMillis();
        // During a scene, time is measured from its start; after it, from BridgeCutscene.endedAt,
        // using the last scene's settings.
        long since = now - (s != null ? s.start() : BridgeCutscene.endedAt);
        BridgeCutscene.Scene shown = s != null ? s : BridgeCutscene.last;
        // Once a scene has ended and 600ms have passed, nothing is drawn and the rest of the HUD
        // is allowed.
        if (shown == null || (s == null && since > 600)) {
            return false;
        }
        float in = s != null ? Math.min(1f, since / 600f) : 1f - Math.min(1f, since / 600f);
        float e = ease(in);
        if (shown.letterbox()) {
            // Each bar grows to 11% of the screen height, 53px at h=480, eased over 600ms and
            // reversed on the way out.
            int bar = Math.round(h * 0.11f * e);
            context.method_25294(0, 0, w, bar, 0xFF000000);
            context.method_25294(0, h - bar, w, h, 0xFF000000);
        }
        if (s != null && (!s.title().isEmpty() || !s.subtitle().isEmpty())) {
            float t = BridgeCutscene.progress();
            // Triangular fade over the scene's 0..1 progress: text ramps in during the first 12%
            // and out during the last 12%; at t=0.06 alpha is 0.5.
            float a = Math.min(1f, Math.min(t / 0.12f, (1f - t) / 0.12f));
            if (a > 0.02f) {
                // Removes two-character format codes led by & or §, so they don't show as literal
                // text.
                String title = s.title().replaceAll("[&§][0-9a-fk-orA-FK-OR]", "");
                String sub = s.subtitle().replaceAll("[&§][0-9a-fk-orA-FK-OR]", "");
                // Placed from the bars' full height, not the animated height, so the title doesn't
                // move while the bars ease.
                int cy = h - Math.round(h * 0.11f) - 34;
                if (!title.isEmpty()) {
                    centered(context, MenuKit.hero(title), w / 2, cy, 0.70f, 21, withAlpha(0xFFFFFFFF, a));
                }
                if (!sub.isEmpty()) {
                    class_2561 t2 = MenuKit.ui(sub);
                    int tw = class_310.method_1551().field_1772.method_27525(t2);
                    text(context, t2, w / 2 - tw / 2, cy + 16, withAlpha(0xFFD0D3DA, a));
                }
            }
        }
        return s != null;
    }

    private static void centered(class_332 context, class_2561 t, int cx, int cy, float scale, int lineHeight, int color) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        // Translate then scale makes the scale pivot on (cx, cy); each push must be matched by the
        // pop below.
        context.method_51448().pushMatrix();
        context.method_51448().translate(cx, cy);
        context.method_51448().scale(scale, scale);
        context.method_27535(textRenderer, t, -textRenderer.method_27525(t) / 2, -lineHeight / 2, color);
        context.method_51448().popMatrix();
    }

    // ---------------------------------------------------------------- progress

    private static void progressBars(class_332 context, int w, float dt) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        // Cards are up to 250px wide, keep 20px margins on narrow screens, and are centered,
        // stacking down from y=12.
        int width = Math.min(250, w - 40);
        int pad = 10;
        int x = (w - width) / 2;
        int y = 12;
        long now = System.currentTimeMillis();
        boolean first = true;
        progressBottom = 0;
        progressRight = 0;

        for (Map.Entry<String, VeloBridgeClient.Progress> e : VeloBridgeClient.PROGRESS.entrySet()) {
            VeloBridgeClient.Progress p = e.getValue();
            float shown = SHOWN_PROGRESS.getOrDefault(e.getKey(), 0f);
            // The displayed value is advanced toward the reported value with VeloAnim.step at a
            // rate tied to frame time, then stored for the next frame.
            shown = VeloAnim.step(shown, (float) p.value(), dt * 0.9f);
            SHOWN_PROGRESS.put(e.getKey(), shown);
            // computeIfAbsent records the first frame a key appears; alpha rises over 400ms while
            // the card drops 8px into place.
            float alpha = expoOut(Math.min(1f, (now - PROGRESS_SINCE.computeIfAbsent(e.getKey(), k -> now)) / 400f));

            // Only the first card carries the server tag, so it is 52px tall and the rest are
            // 39px.
            int tagH = first ? 13 : 0;
            int height = pad + tagH + 8 + 7 + 4 + pad;
            int top = y + Math.round((1f - alpha) * -8f);

            card(context, x, top, width, height, alpha);
            if (first) {
                serverTag(context, x + pad, top + pad, alpha);
            }
            int row = top + pad + tagH;
            class_2561 pct = MenuKit.ui(Math.round(shown * 100) + "%");
            text(context, MenuKit.uiBold(trim(p.label(), width - pad * 2 - 34, true)), x + pad, row, withAlpha(0xFFFFFFFF, alpha));
            text(context, pct, x + width - pad - textRenderer.method_27525(pct), row, withAlpha(0xFFB4B7C0, alpha));

            int barX = x + pad;
            int barW = width - pad * 2;
            int barY = row + 8 + 7;
            VeloDraw.fillRounded(context, barX, barY, barW, 4, 2, withAlpha(0xFFFFFFFF, 0.12f * alpha));
            // At least 4px wide, so a tracker at 0% still shows a dot matching the 2px corner
            // radius.
            int fillW = Math.max(4, Math.round(barW * shown));
            VeloDraw.fillRounded(context, barX, barY, fillW, 4, 2, withAlpha(VeloBridgeClient.serverColor(), alpha));
            // The shimmer sweep moves with wall time, so its duration is the same at any fps.
            float sweep = (now % 2400) / 2400f;
            // A 40px highlight window travels from just left of the fill to its end; pixels
            // outside the fill's inner span are skipped.
            int sx = barX + Math.round((fillW + 40) * sweep) - 40;
            for (int i = 0; i < 40; i++) {
                int px = sx + i;
                if (px < barX + 1 || px >= barX + fillW - 1) {
                    continue;
                }
                // Brightness falls off quadratically from the window's centre at i=20 to 0 at its
                // ends.
                float a = 1f - Math.abs(i - 20) / 20f;
                context.method_25294(px, barY, px + 1, barY + 4, withAlpha(0xFFFFFFFF, 0.22f * a * a * alpha));
            }

            progressBottom = top + height;
            progressRight = x + width;
            y += height + 6;
            first = false;
        }
        // Forget entries for trackers that are gone.
        SHOWN_PROGRESS.keySet().retainAll(VeloBridgeClient.PROGRESS.keySet());
        PROGRESS_SINCE.keySet().retainAll(VeloBridgeClient.PROGRESS.keySet());
    }

    // ----------------------------------------------------------------- markers

    private static void markers(class_332 context, int w, int h) {
        // Distances are measured from the local player, so nothing is drawn without one.
        double[] self = BridgeMc.self();
        if (self == null) {
            return;
        }
        for (Map.Entry<UUID, String> mate : VeloBridgeClient.teammates().entrySet()) {
            // Teammates who aren't loaded in the world get no marker.
            double[] pos = BridgeMc.playerPos(mate.getKey());
            if (pos != null) {
                marker(context, w, h, pos, mate.getValue(), VeloBridgeClient.teammateArgb(), self, false);
            }
        }
        for (VeloBridgeClient.Waypoint wp : VeloBridgeClient.WAYPOINTS.values()) {
            // Waypoints are always drawn, lifted 1.2 blocks above their stored point.
            marker(context, w, h, new double[] {wp.x(), wp.y() + 1.2, wp.z()}, wp.label(), wp.color(), self, true);
        }
    }

    private static void marker(class_332 context, int w, int h, double[] pos, String label, int color,
                               double[] self, boolean waypoint) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        // The view-space vector is kept, because it steers the off-screen arrow when the screen
        // projection is null or off the edge.
        float[] view = ClientCompat.cameraView(pos[0], pos[1], pos[2]);
        float[] screen = ClientCompat.project(view, w, h);
        double distance = Math.sqrt(Math.pow(pos[0] - self[0], 2) + Math.pow(pos[1] - self[1], 2)
                + Math.pow(pos[2] - self[2], 2));
        // Under 10m one decimal is shown, as in "7.3m"; from 10m on, whole meters, as in "42m".
        String dist = distance < 10 ? String.format(Locale.ROOT, "%.1fm", distance) : Math.round(distance) + "m";

        int margin = 28;
        // Points within 28px of an edge count as off-screen and switch to the rim chevron.
        boolean onScreen = screen != null && screen[0] > margin && screen[0] < w - margin
                && screen[1] > margin && screen[1] < h - margin;
        long now = System.currentTimeMillis();
        class_2561 name = MenuKit.uiBold(trim(label, 140, true));
        class_2561 far = MenuKit.ui(dist);
        int nameW = textRenderer.method_27525(name);
        int farW = textRenderer.method_27525(far);
        int pillW = 8 + nameW + 6 + farW + 8;
        int pillH = 16;

        if (onScreen) {
            float sx = screen[0];
            float sy = screen[1];
            if (waypoint) {
                // Every 2200ms a ring expands from radius 5 to 14 while fading out, around a
                // colored diamond with a white core.
                float pulse = expoOut((now % 2200) / 2200f);
                VeloDraw.strokeArc(context, sx, sy, 5f + pulse * 9f, 1.2f, 0f, 360f,
                        withAlpha(color, 0.55f * (1f - pulse)));
                VeloDraw.fillQuad(context, sx, sy - 5f, sx + 5f, sy, sx, sy + 5f, sx - 5f, sy, color);
                VeloDraw.fillQuad(context, sx, sy - 2.5f, sx + 2.5f, sy, sx, sy + 2.5f, sx - 2.5f, sy, 0xFFFFFFFF);
            } else {
                VeloDraw.fillCircle(context, sx, sy, 3.0f, color);
            }
            int px = Math.round(sx - pillW / 2f);
            // Waypoint pills sit 4px higher to clear the diamond.
            int py = Math.round(sy) - (waypoint ? 13 : 9) - pillH;
            // Only the pill is skipped when it would cover the countdown; the dot or diamond is
            // already drawn.
            if (underCountdown(w, h, px, py, pillW, pillH)) {
                return;
            }
            VeloDraw.fillRounded(context, px, py, pillW, pillH, pillH / 2, 0xD20F1014);
            VeloDraw.fillCircle(context, px + 5f, py + pillH / 2f, 1.5f, color);
            text(context, name, px + 9, py + 4, 0xFFFFFFFF);
            text(context, far, px + pillW - 8 - farW, py + 4, 0xFFA9ACB6);
            return;
        }

        // Off-screen: a chevron pinned to the rim, pointing where the position actually lies.
        float dx = view[0];
        // Screen y grows downward, so view y is negated before the angle is taken.
        float dy = -view[1];
        if (view[2] > 0f) { // behind the camera
            dx = -dx;
            dy = -dy;
        }
        double angle = Math.atan2(dy, dx);
        // The chevron rides an ellipse inset 28px from the edges: angle 0 lands at x = w-28 on the
        // vertical centre.
        float ex = (float) (w / 2.0 + Math.cos(angle) * (w / 2.0 - margin));
        float ey = (float) (h / 2.0 + Math.sin(angle) * (h / 2.0 - margin));
        // Bobs by ±1.2px with a period of about 2 seconds.
        float bob = (float) Math.sin(now / 320.0) * 1.2f;
        float tipX = (float) (ex + Math.cos(angle) * (7f + bob));
        float tipY = (float) (ey + Math.sin(angle) * (7f + bob));
        float backX = (float) (ex - Math.cos(angle) * 4.0);
        float backY = (float) (ey - Math.sin(angle) * 4.0);
        // Perpendicular offset for the arrowhead's two back corners, 5.5px to each side.
        float px = (float) -Math.sin(angle) * 5.5f;
        float py = (float) Math.cos(angle) * 5.5f;
        VeloDraw.fillCircle(context, ex, ey, 9.0f, 0xD20F1014);
        VeloDraw.fillQuad(context, tipX, tipY, backX + px, backY + py, ex, ey, backX - px, backY - py, color);

        // The label is kept at least 4px inside both side edges.
        int tx = Math.round(Math.max(4f, Math.min(w - pillW - 4f, ex - pillW / 2f)));
        // In the lower half the label goes above the chevron; in the upper half, below it.
        int ty = Math.round(ey + (ey > h / 2f ? -16 - pillH : 14));
        VeloDraw.fillRounded(context, tx, ty, pillW, pillH, pillH / 2, 0xD20F1014);
        text(context, name, tx + 8, ty + 4, 0xFFFFFFFF);
        text(context, far, tx + pillW - 8 - farW, ty + 4, 0xFFA9ACB6);
    }

    /** True when a marker pill would land on the big centered countdown — hide it instead. */
    private static boolean underCountdown(int w, int h, int x, int y, int rw, int rh) {
        // Only a running countdown hides pills; the "GO" phase after endsAt does not.
        if (VeloBridgeClient.countdown == null || VeloBridgeClient.countdown.endsAt() < System.currentTimeMillis()) {
            return false;
        }
        int cx = w / 2;
        int cy = Math.round(h * 0.36f);
        // Axis-aligned overlap test against a 140px-wide box spanning from 36px above the ring
        // centre to 56px below, covering the ring and its label.
        return x < cx + 70 && x + rw > cx - 70 && y < cy + 56 && y + rh > cy - 36;
    }

    // ------------------------------------------------------------------ helpers

    private static void text(class_332 context, class_2561 t, int x, int y, int color) {
        context.method_27535(class_310.method_1551().field_1772, t, x, y, color);
    }

    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Greedy word wrap over whitespace; a single word wider than the limit stays whole on its
        // own line, and null or blank text gives an empty list.
        for (String word : (text == null ? "" : text).split("\\s+")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (inter(candidate, false) > width && !line.isEmpty()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
                // At most four lines come back: after three full lines, the fourth holds only the
                // word that overflowed, and any later words are dropped.
                if (lines.size() == 3) {
                    break;
                }
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (!line.isEmpty() && lines.size() < 4) {
            lines.add(line.toString());
        }
        return lines;
    }

    private static String trim(String text, int width, boolean bold) {
        String t = text == null ? "" : text;
        if (inter(t, bold) <= width) {
            return t;
        }
        // Characters are dropped from the end until text plus the ellipsis fits; if nothing fits,
        // only "…" is returned.
        while (!t.isEmpty() && inter(t + "…", bold) > width) {
            t = t.substring(0, t.length() - 1);
        }
        return t + "…";
    }

    private static int inter(String s, boolean bold) {
        // Measured in the same ui or uiBold style used for drawing, so fit checks match the
        // rendered width.
        return class_310.method_1551().field_1772.method_27525(bold ? MenuKit.uiBold(s) : MenuKit.ui(s));
    }

    /** Scales a packed ARGB's alpha; used to fade toasts, trackers, and effect layers. */
    static int withAlpha(int argb, float alpha) {
        // Scales the color's own alpha by a factor clamped to 0..1, treating an alpha byte of 0 as
        // opaque: withAlpha(0xC80F1014, 0.5) gives 0x640F1014, and 0x00FFFFFF at 0.5 gives
        // 0x80FFFFFF.
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * (((argb >>> 24) == 0 ? 0xFF : (argb >>> 24))));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    private static float expoOut(float t) {
        // At t=0.5 this gives about 0.969; t≥1 returns exactly 1, since the formula alone would
        // stop near 0.999.
        return t >= 1f ? 1f : 1f - (float) Math.pow(2.0, -10.0f * t);
    }

    private static float cubicIn(float t) {
        return t * t * t;
    }

    private static float ease(float t) {
        // Cubic ease-out: 0.5 maps to 0.875.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }
}
