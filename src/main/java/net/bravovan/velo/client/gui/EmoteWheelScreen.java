package net.bravovan.velo.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.emotes.EmoteCatalog;
import net.bravovan.velo.client.modules.cosmetics.EmotesModule;

/**
 * The B-hold emote wheel: an 8-wedge radial ring over a frosted world, with the
 * hovered emote's name in the middle. Press B to open, keep it held, aim with the
 * mouse, release on a wedge to play it.
 */
@Environment(EnvType.CLIENT)
public final class EmoteWheelScreen extends class_437 {

    /**
     * For 220 ms after opening, a released wheel key doesn't close the wheel, so a quick tap
     * leaves it open.
     */
    private static final long TAP_NANOS = 220_000_000L;

    private final EmotesModule module;

    private final int wheelKey;
    private final long openedAt = System.nanoTime();
    //! Slot under the cursor, or -1 if none.
    private int hovered = -1;
    //! Smoothed 0..1 hover values per slot, so wedges expand softly under the cursor.
    private final float[] hoverAnim = new float[8];
    private long lastNanos = -1;
    /**
     * Assumes the wheel opened on a key press, so the key starts out as held.
     */
    private boolean wheelKeyDown = true;

    // Geometry, in GUI pixels (8 slots -> 45deg each).
    private static final float OUTER = 98;
    private static final float INNER = 40;
    private static final float GAP_DEG = 1.4f;

    public EmoteWheelScreen(EmotesModule module, int wheelKey) {
        super(class_2561.method_43470("Emotes"));
        this.module = module;
        this.wheelKey = wheelKey;
    }

    public boolean method_25421() {
        // Returning false keeps the game running behind the wheel.
        return false;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Nothing - the dim and blur are drawn in render().
    }

    //! Preview hook for screenshots: force a hovered slot (-1 = none) for this open.
    private static final int TOUR_HOVER = Integer.getInteger("velo.tourWheelHover", -1);

    private int slotAt(double mouseX, double mouseY) {
        double dx = mouseX - this.field_22789 / 2.0;
        double dy = mouseY - this.field_22790 / 2.0;
        double dist = Math.sqrt(dx * dx + dy * dy);
        // Within 10 px of the centre no slot is picked, so releasing there just closes the wheel.
        if (dist < 10) return -1; // deadzone: release here to close
        // 0deg = top, clockwise.
        double deg = Math.toDegrees(Math.atan2(dx, -dy));
        // Shifted by half a wedge (22.5 degrees) so slot 0 is centred on the top. For example, 350
        // degrees becomes 12.5, which is slot 0.
        deg = (deg + 360 + 360.0 / 8 / 2) % 360;
        int slot = (int) (deg / (360.0 / 8));
        // An empty slot counts as no hover, so it can't be committed.
        return module.slot(slot) == null ? -1 : slot;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        long now = System.nanoTime();
        // The frame delta is capped at 0.1 s so a stall doesn't snap the hover animation. The
        // first frame uses 0.
        float dt = lastNanos < 0 ? 0 : Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;
        // TOUR_HOVER only takes effect when it names a filled slot. Otherwise the hover follows
        // the mouse.
        hovered = TOUR_HOVER >= 0 && module.slot(TOUR_HOVER) != null ? TOUR_HOVER : slotAt(mouseX, mouseY);
        // Once the held wheel key is up (after the tap window), close the wheel.
        if (TOUR_HOVER < 0 && wheelKey > 0 && now - openedAt > TAP_NANOS
                && !net.bravovan.velo.client.util.Keys.isKeyDown(wheelKey)
                && this.field_22787 != null
                && net.bravovan.velo.client.util.ClientCompat.currentScreen() == this) {
            method_25419();
        }

        // The open animation lasts 160 ms. Easing is cubic ease-out, so it is 87.5% complete
        // halfway through.
        float open = Math.min(1, (now - openedAt) / 160_000_000f);
        float ease = 1 - (1 - open) * (1 - open) * (1 - open); // easeOutCubic
        float cx = this.field_22789 / 2f, cy = this.field_22790 / 2f;
        int accent = net.bravovan.velo.client.gui.glass.GlassPrefs.accent() | 0xFF000000;
        int slots = 8;
        // The ring grows from 86% to 100% of its size.
        float scale = 0.86f + 0.14f * ease; // pops out slightly
        float outer = OUTER * scale, inner = INNER * scale;

        // Hover springs toward the wedge under the cursor.
        for (int i = 0; i < slots; i++)
            hoverAnim[i] += (((i == hovered ? 1f : 0f) - hoverAnim[i]) * Math.min(1, dt * 14f));

        // Backdrop dim that eases in, then the world behind the ring is blurred.
        context.method_25294(0, 0, this.field_22789, this.field_22790,
            net.bravovan.velo.client.gui.widget.VeloUi.withAlpha(0xFF000000, Math.round(48 * ease)));
        // Blur starts once the open animation is past 20%, and only if both frame buffers could be
        // prepared.
        if (ease > 0.2f
                && net.bravovan.velo.client.gui.glass.SharpFrame.prepareBoth()) {
            // Blur only the disc under the ring; everything else is re-stamped sharp.
            int r = Math.round(outer + 4);
            java.util.List<int[]> rects = new java.util.ArrayList<>();
            // Each entry is x, y, w, h, radius for one kept-blurred area: here, the disc under the
            // ring plus a 4 px margin.
            rects.add(new int[] { Math.round(cx) - r, Math.round(cy) - r, r * 2, r * 2, r });
            net.bravovan.velo.client.gui.glass.SharpFrame.blurHere(context);
            net.bravovan.velo.client.gui.glass.SharpFrame.drawSharpExcept(context,
                this.field_22789, this.field_22790, rects);
        }
        int alpha = Math.round(255 * ease);

        // --- The ring: 8 glass wedges in the GUI tint, separated by a small gap; the
        // accent only shows on the hovered wedge. ---
        int tint = net.bravovan.velo.client.gui.glass.GlassPrefs.tint(0xB0101014);
        int tintA = tint >>> 24 & 0xFF;
        float sweep = 360f / slots;
        float mid = (inner + outer) / 2, thick = outer - inner;
        for (int i = 0; i < slots; i++) {
            String id = module.slot(i);
            float h = hoverAnim[i];
            float start = i * sweep - sweep / 2 + GAP_DEG, arc = sweep - GAP_DEG * 2;
            // Hover only thickens the wedge outward: the centre moves out by grow/2 while the
            // thickness grows by grow.
            float grow = h * 4; // outward thickness only, so the tops stay a clean ring
            // Glass base wedge - empty slots read as recessed (more transparent).
            net.bravovan.velo.client.gui.widget.VeloDraw.strokeArc(context, cx, cy,
                mid + grow / 2, thick + grow, start, arc,
                net.bravovan.velo.client.gui.widget.VeloUi.withAlpha(
                    tint, Math.round(tintA * ease * (id == null ? 0.7f : 1f))));
            if (h > 0.01f) {
                // Selection: a dimmed accent fill plus a bright accent rim on the outer edge.
                net.bravovan.velo.client.gui.widget.VeloDraw.strokeArc(context, cx, cy,
                    mid + grow / 2, thick + grow, start, arc,
                    net.bravovan.velo.client.gui.widget.VeloUi.withAlpha(accent, Math.round(80 * h * ease)));
                net.bravovan.velo.client.gui.widget.VeloDraw.strokeArc(context, cx, cy,
                    outer + grow - 1.0f, 2.0f, start, arc,
                    net.bravovan.velo.client.gui.widget.VeloUi.withAlpha(accent, Math.round(255 * h * ease)));
            }

            double a = Math.toRadians(i * sweep - 90);
            float fx = cx + (float) Math.cos(a) * (mid + grow / 2);
            float fy = cy + (float) Math.sin(a) * (mid + grow / 2);
            if (id != null) {
                // A small looping figure of the emote, centered on the segment.
                float tileH = 34;
                // The figure is scaled so a 34 px figure fits the ring thickness minus 16 px, and
                // grows up to 8% on hover.
                float figScale = (thick - 16) / tileH * (1f + 0.08f * h);
                net.bravovan.velo.client.gui.widget.EmoteFigure.draw(context, slotFigures[i], id,
                    fx, fy + tileH * figScale / 2, figScale, net.bravovan.velo.client.emotes.EmoteCatalog.accent(id));
            } else {
                class_2561 plus = class_2561.method_43470("+");
                net.bravovan.velo.client.gui.title.MenuKit.text(context, this.field_22793, plus,
                    Math.round(fx - this.field_22793.method_27525(plus) / 2f), Math.round(fy - 4),
                    net.bravovan.velo.client.gui.widget.VeloUi.withAlpha(0xFFFFFFFF, Math.round(64 * ease)));
            }
        }

        // --- Center medallion: deeper glass tone with a faint white rim and the
        // hovered emote's name in place ---
        net.bravovan.velo.client.gui.widget.VeloDraw.fillCircle(context, cx, cy, inner - 3,
            net.bravovan.velo.client.gui.widget.VeloUi.withAlpha(tint,
                Math.round(Math.min(255, tintA * 1.15f) * ease)));
        net.bravovan.velo.client.gui.widget.VeloDraw.strokeArc(context, cx, cy,
            inner - 3.5f, 1.0f, 0, 360,
            net.bravovan.velo.client.gui.widget.VeloUi.withAlpha(0xFFFFFFFF, Math.round(46 * ease)));
        String label = hovered >= 0 ? EmoteCatalog.name(module.slot(hovered)) : "Emotes";
        int maxW = Math.round((inner - 6) * 2);
        String shown = label;
        if (net.bravovan.velo.client.gui.title.MenuKit.width(this.field_22793,
                net.bravovan.velo.client.gui.title.MenuKit.uiBold(shown)) > maxW) {
            // Drops one character at a time until the text plus an ellipsis fits, keeping at least
            // one character.
            while (shown.length() > 1 && net.bravovan.velo.client.gui.title.MenuKit.width(this.field_22793,
                    net.bravovan.velo.client.gui.title.MenuKit.uiBold(shown + "…")) > maxW)
                shown = shown.substring(0, shown.length() - 1);
            shown = shown.trim() + "…";
        }
        class_2561 title = net.bravovan.velo.client.gui.title.MenuKit.uiBold(shown);
        net.bravovan.velo.client.gui.title.MenuKit.text(context, this.field_22793, title,
            Math.round(cx - net.bravovan.velo.client.gui.title.MenuKit.width(this.field_22793, title) / 2f),
            Math.round(cy) - 4, net.bravovan.velo.client.gui.widget.VeloUi.withAlpha(
                hovered >= 0 ? 0xFFFFFFFF : 0xFFEDEDF2, alpha));

        // Empty wheel: one click opens the Store's emotes.
        if (empty()) {
            context.method_27534(this.field_22793,
                class_2561.method_43470("No emotes yet - click here to get some in the Store"),
                Math.round(cx), Math.round(cy + outer + 12), net.bravovan.velo.client.gui.widget.VeloUi.withAlpha(0xFFFFD24A, alpha));
        }

        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * One key object per slot, passed to EmoteFigure.draw, so each wedge's figure is tracked
     * separately.
     */
    private final Object[] slotFigures = new Object[8];
    {
        for (int i = 0; i < slotFigures.length; i++) slotFigures[i] = new Object();
    }

    private boolean empty() {
        for (int i = 0; i < 8; i++)
            if (module.slot(i) != null) return false;
        return true;
    }

    private void play(int slot) {
        String id = slot >= 0 ? module.slot(slot) : null;
        // The wheel closes before the emote plays, even when the slot is empty.
        method_25419();
        if (id != null) module.play(id);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Number keys 1 to 8 play slots 0 to 7 straight away, without aiming.
        for (int n = 1; n <= 8; n++) {
            if (input.comp_4795() == net.bravovan.velo.client.util.Keys.digit(n)) {
                play(n - 1);
                return true;
            }
        }
        if (input.comp_4795() == wheelKey) { wheelKeyDown = true; return true; }
        return super.method_25404(input);
    }

    @Override
    public boolean method_16803(class_11908 input) {
        if (input.comp_4795() == wheelKey) {
            wheelKeyDown = false;
            // Inside the tap window a release leaves the wheel open.
            if (System.nanoTime() - openedAt <= TAP_NANOS) return true;
            // Releasing the wheel key commits the hovered emote.
            if (hovered >= 0) play(hovered);
            else method_25419(); // nothing hovered: just close
            return true;
        }
        return super.method_16803(input);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        int slot = slotAt(click.comp_4798(), click.comp_4799());
        if (slot >= 0) { play(slot); return true; }
        // With no emotes equipped, a click anywhere off a slot opens the Store's emote page.
        if (empty()) {
            net.bravovan.velo.client.gui.store.StoreScreen.showEmotes();
            this.field_22787.method_1507(
                new net.bravovan.velo.client.gui.store.StoreScreen(null));
            return true;
        }
        return super.method_25402(click, doubled);
    }
}
