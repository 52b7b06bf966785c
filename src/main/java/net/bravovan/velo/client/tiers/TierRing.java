/*
 * Draws a radial overlay of a chosen player's tiers while the module's key is held and no screen
 * is open. Each frame, prepare runs first: it picks or keeps a target, tracks open and close
 * times, builds a Layout into current, and returns the rounded rectangles of its more opaque
 * items. renderHud must follow in the same frame, because it consumes current and clears it. A
 * header chip sits above the head and one chip per tier sits on an ellipse around the body,
 * animated from System.nanoTime.
 */
package net.bravovan.velo.client.tiers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_5250;
import net.bravovan.velo.client.gui.glass.GlassPrefs;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.modules.pvp.TierTaggerModule;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.client.util.ClientCompat;

public final class TierRing {

    private static final double RANGE = 64.0D;
    private static final double PICK_DEGREES = 10.0D;
    /**
     * Animation times are in nanoseconds: 320 ms to open and 180 ms to fade out, and each further
     * chip starts 28 ms after the one before.
     */
    private static final long OPEN_NS = 320_000_000L;
    private static final long CLOSE_NS = 180_000_000L;
    private static final long STAGGER_NS = 28_000_000L;

    private static final Map<String, String> NAMES = Map.ofEntries(
            Map.entry("sword", "Sword"), Map.entry("axe", "Axe"), Map.entry("mace", "Mace"),
            Map.entry("crystal", "Crystal"), Map.entry("pot", "Pot"), Map.entry("neth_pot", "Neth Pot"),
            Map.entry("smp", "SMP"), Map.entry("uhc", "UHC"), Map.entry("minecart", "Minecart"),
            Map.entry("dia_smp", "Dia SMP"), Map.entry("og_vanilla", "OG Vanilla"), Map.entry("bed", "Bed"),
            Map.entry("bow", "Bow"), Map.entry("speed", "Speed"), Map.entry("debuff", "Debuff"),
            Map.entry("creeper", "Creeper"), Map.entry("trident", "Trident"), Map.entry("manhunt", "Manhunt"),
            Map.entry("elytra", "Elytra"), Map.entry("dia_crystal", "Dia Crystal"));

    /**
     * lockedId is the entity id of the held target, or -1. lastTarget outlives release so the ring
     * can fade out, and current carries one frame's layout from prepare to renderHud.
     */
    private static int lockedId = -1;
    private static long openedAt;
    private static long closedAt;
    private static boolean open;
    private static Object lastTarget;
    private static Layout current;

    private TierRing() {
    }

    private record Item(int x, int y, int w, int h, class_2561 text, int accent, int alpha, boolean header) {
    }

    private record Layout(List<Item> items, float cx, float cy, float rx, float ry, float open, int alpha,
                          List<float[]> lines) {
    }

    public static List<int[]> prepare(int width, int height) {
        current = null;
        TierTaggerModule m = TierTaggerModule.active();
        long now = System.nanoTime();
        // held needs an active module, method_1434 of ALL_TIERS_KEY returning true, and no open
        // screen.
        boolean held = m != null && TierTaggerModule.ALL_TIERS_KEY.method_1434() && ClientCompat.currentScreen() == null;
        if (held) {
            Object target = lockedId >= 0 ? PvpCompat.entityById(lockedId) : null;
            // The locked target is kept only while the ring is open and its entity is still found;
            // otherwise a new one is picked. The ring opens, restarting the open animation, only
            // once a pick succeeds.
            if (target == null || !open) {
                target = pick();
                lockedId = target == null ? -1 : ((class_1297) target).method_5628();
                if (target != null && !open) {
                    open = true;
                    openedAt = now;
                }
            }
            if (target != null) lastTarget = target;
        } else if (open) {
            open = false;
            closedAt = now;
            lockedId = -1;
        }
        float fade;
        if (open) {
            fade = 1.0F;
        } else {
            long since = now - closedAt;
            // After release, fade falls linearly from 1 to 0 over CLOSE_NS, for example 0.5 at 90
            // ms. Past that point the target is dropped and nothing is drawn.
            if (lastTarget == null || since > CLOSE_NS) {
                lastTarget = null;
                return List.of();
            }
            fade = 1.0F - since / (float) CLOSE_NS;
        }
        if (lastTarget == null || m == null) return List.of();
        // While closing, the open animation counts as finished
        current = layout(width, height, (class_1297) lastTarget, m, open ? now - openedAt : Long.MAX_VALUE / 2, fade);
        if (current == null) return List.of();
        List<int[]> rects = new ArrayList<>();
        for (Item item : current.items()) {
            // Each reported rectangle is x, y, width, height and corner radius, and only items
            // with alpha above 40 are included.
            if (item.alpha() > 40)
                rects.add(new int[]{item.x(), item.y(), item.w(), item.h(), radius(item.h())});
        }
        return rects;
    }

    public static void renderHud(class_332 context, int width, int height) {
        Layout l = current;
        current = null;
        if (l == null) return;
        int accent = GlassPrefs.accent();
        // An inner accent ellipse and a slightly larger faint white one are drawn, both scaled by
        // open progress, then connector lines, then chips, so chips end up on top.
        ellipse(context, l.cx(), l.cy(), l.rx() * 0.42F * l.open(), l.ry() * 0.62F * l.open(),
                withAlpha(accent, (int) (l.alpha() * 0.60F)), 1.5F);
        ellipse(context, l.cx(), l.cy(), l.rx() * 0.47F * l.open(), l.ry() * 0.68F * l.open(),
                withAlpha(0xFFFFFF, (int) (l.alpha() * 0.16F)), 1.0F);
        for (float[] line : l.lines())
            VeloDraw.line(context, line[0], line[1], line[2], line[3], 1.0F, withAlpha((int) line[4], (int) line[5]));
        for (Item item : l.items()) glassChip(context, item);
    }


    private static int radius(int h) {
        // GlassPrefs' radius for half the height is capped at h/2 and then raised to at least 3;
        // for h = 20 the result lies between 3 and 10.
        return Math.max(3, Math.min(h / 2, Math.round(GlassPrefs.radius(h / 2.0F))));
    }

    private static Object pick() {
        // A player under the crosshair wins outright; otherwise the player closest in angle to the
        // view direction is chosen.
        class_1309 crosshair = PvpCompat.crosshairPlayer();
        if (crosshair != null) return crosshair;
        double[] cam = PvpCompat.cameraPos();
        float[] rot = PvpCompat.cameraRotation();
        double yaw = Math.toRadians(rot[0]), pitch = Math.toRadians(rot[1]);
        // Forward unit vector from yaw and pitch; yaw 0 with pitch 0 gives (0, 0, 1).
        double fx = -Math.sin(yaw) * Math.cos(pitch), fy = -Math.sin(pitch), fz = Math.cos(yaw) * Math.cos(pitch);
        Object best = null;
        double bestAngle = PICK_DEGREES;
        for (class_1309 player : PvpCompat.otherPlayers()) {
            double[] p = PvpCompat.renderPos(player);
            // Aim at a point one block above the render position, and skip players closer than 0.5
            // or farther than RANGE.
            double dx = p[0] - cam[0], dy = p[1] + 1.0 - cam[1], dz = p[2] - cam[2];
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist < 0.5 || dist > RANGE) continue;
            double cos = (dx * fx + dy * fy + dz * fz) / dist;
            // The cosine is clamped to [-1, 1] because rounding can push it just outside that
            // range, where acos returns NaN.
            double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
            // The strict comparison starts at PICK_DEGREES, so only players less than 10 degrees
            // off-axis qualify; null is returned when none do.
            if (angle < bestAngle) {
                bestAngle = angle;
                best = player;
            }
        }
        return best;
    }

    private record Chip(class_2561 text, int width, int accent) {
    }


    private static Layout layout(int width, int height, class_1297 target, TierTaggerModule m, long sinceOpen, float fade) {
        double[] p = PvpCompat.renderPos(target);
        float[] feet = ClientCompat.project(ClientCompat.cameraView(p[0], p[1], p[2]), width, height);
        // The feet and a point 1.95 higher are projected; if either projection is null, no layout
        // is built.
        float[] head = ClientCompat.project(ClientCompat.cameraView(p[0], p[1] + 1.95, p[2]), width, height);
        if (feet == null || head == null) return null;
        float cx = (feet[0] + head[0]) / 2.0F, cy = (feet[1] + head[1]) / 2.0F;
        float body = Math.max(24.0F, feet[1] - head[1]);
        // Radii follow on-screen body height within fixed bounds. A 100 px body gives rx 110 and
        // ry 74, and bodies up to about 72 px get the 80 by 54 minimum.
        float rx = Math.max(80.0F, Math.min(240.0F, body * 1.10F));
        float ry = Math.max(54.0F, Math.min(150.0F, body * 0.74F));
        UUID uuid = PvpCompat.uuid(target);
        TierData.Player data = uuid == null ? null : TierData.get(uuid);
        Map<String, TierData.Tier> list = data == null ? null : (m.subTiers() ? data.subtiers() : data.pvptiers());
        List<TierData.Tier> tiers = new ArrayList<>();
        // Retired tiers are dropped unless the module shows them, and the rest are sorted by
        // ascending score; the header shows the first one.
        if (list != null) list.values().stream().filter(candidate -> m.retired() || !candidate.retired())
                .sorted(Comparator.comparingInt(TierData.Tier::score)).forEach(tiers::add);
        // ease overshoots 1 before settling, so the ellipses briefly grow past their final size.
        // Multiplying by fade shrinks everything toward the centre while closing.
        float open = ease(clamp01(sinceOpen / (float) OPEN_NS)) * fade;
        int alpha = Math.round(255.0F * clamp01(fade));
        int accent = GlassPrefs.accent();
        List<Item> items = new ArrayList<>();
        List<float[]> lines = new ArrayList<>();

        class_5250 header = class_2561.method_43473()
                .method_10852(class_2561.method_43470(PvpCompat.name(target)).method_10862(class_2583.field_24360.method_10982(true)));
        if (!tiers.isEmpty()) header.method_10852(class_2561.method_43470("  ")).method_10852(TierTags.label(tiers.getFirst()));
        header.method_10852(class_2561.method_43470("  " + (m.subTiers() ? "SubTiers" : "PvPTiers"))
                .method_10862(class_2583.field_24360.method_36139(0x9A9AA2)));
        int hw = HudLook.width(header) + 22;
        // The header rises 10 px as the ring opens and reaches full opacity once open passes about
        // 0.77.
        float hy = head[1] - 34 - 10 * open;
        items.add(new Item(Math.round(cx - hw / 2.0F), Math.round(hy), hw, 22, header, accent,
                (int) (alpha * clamp01(open * 1.3F)), true));

        if (tiers.isEmpty()) {
            // Null data means TierData has nothing cached yet and has queued a fetch. An empty
            // list after data arrived means there are no tiers of the chosen kind, or only hidden
            // retired ones.
            class_2561 none = class_2561.method_43470(data == null ? "Loading tiers..."
                            : "Not on " + (m.subTiers() ? "SubTiers" : "PvPTiers"))
                    .method_10862(class_2583.field_24360.method_36139(0xC9C9D1));
            int w = HudLook.width(none) + 18;
            items.add(new Item(Math.round(cx - w / 2.0F), Math.round(cy + ry * 0.75F * open), w, 20,
                    none, 0x8A8A90, alpha, false));
            return new Layout(items, cx, cy, rx, ry, open, alpha, lines);
        }

        List<Chip> chips = new ArrayList<>();
        for (TierData.Tier tier : tiers) {
            class_5250 text = class_2561.method_43473();
            if (m.icon()) text.method_10852(TierTags.icon(tier.mode())).method_10852(class_2561.method_43470(" "));
            text.method_10852(class_2561.method_43470(NAMES.getOrDefault(tier.mode(), tier.mode()) + "  ")
                    .method_10862(class_2583.field_24360.method_36139(0xE4E4E8)));
            text.method_10852(TierTags.label(tier));
            chips.add(new Chip(text, HudLook.width(text) + 18, TierTags.color(tier)));
        }
        int n = chips.size();
        // With k = max(4, n + 1), chips share an arc that leaves a gap of 2π/k centred straight
        // up, since screen y grows downward, for the header. For n = 3 the angles are -45°, 90°
        // and 225°: upper right, bottom and upper left.
        double startAngle = -Math.PI / 2 + Math.PI / Math.max(4, n + 1);
        double span = Math.PI * 2 - Math.PI * 2 / Math.max(4, n + 1);
        for (int i = 0; i < n; i++) {
            Chip chip = chips.get(i);
            // A single chip sits straight below the centre, which also avoids dividing by n - 1 =
            // 0.
            double angle = n == 1 ? Math.PI / 2 : startAngle + span * i / (n - 1);
            // Chip i starts STAGGER_NS * i later; until then the clamp holds it at the centre.
            float own = ease(clamp01((sinceOpen - STAGGER_NS * i) / (float) OPEN_NS)) * fade;
            float tx = (float) (cx + Math.cos(angle) * rx * own);
            float ty = (float) (cy + Math.sin(angle) * ry * own);
            // The connector runs from halfway out to the chip centre, in the chip's accent at 40%
            // of the current alpha; the float entries are cast back to int when drawn.
            lines.add(new float[]{
                    cx + (tx - cx) * 0.5F, cy + (ty - cy) * 0.5F, tx, ty, chip.accent(), alpha * 0.40F * own});
            items.add(new Item(Math.round(tx - chip.width() / 2.0F), Math.round(ty - 10),
                    chip.width(), 20, chip.text(), chip.accent(), (int) (alpha * clamp01(own * 1.4F)), false));
        }
        return new Layout(items, cx, cy, rx, ry, open, alpha, lines);
    }

    private static void glassChip(class_332 context, Item item) {
        int a = item.alpha();
        // Nearly transparent items are skipped. Otherwise the glass tint's own alpha is scaled by
        // the item's alpha, so 140 at alpha 128 becomes 70.
        if (a <= 4) return;
        int r = radius(item.h());
        int tint = GlassPrefs.tint(0x8C0C0C10);
        VeloDraw.fillRounded(context, item.x(), item.y(), item.w(), item.h(), r,
                withAlpha(tint, (int) (((tint >>> 24) & 255) * a / 255.0F)));
        VeloDraw.fillRounded(context, item.x() + 1, item.y() + 1, item.w() - 2, item.h() / 2 - 1, Math.max(2, r - 1),
                withAlpha(0xFFFFFF, (int) (a * 0.05F)));
        VeloDraw.strokeRounded(context, item.x(), item.y(), item.w(), item.h(), r,
                withAlpha(0xFFFFFF, (int) (a * 0.22F)));
        // Headers get a 20 px accent bar centred on the bottom edge, and tier chips get a 4 px
        // accent dot near the right edge.
        if (item.header())
            VeloDraw.fillRounded(context, item.x() + item.w() / 2 - 10, item.y() + item.h() - 2, 20, 2, 1,
                    withAlpha(item.accent(), a));
        else
            VeloDraw.fillRounded(context, item.x() + item.w() - 7, item.y() + item.h() / 2 - 2, 4, 4, 2,
                    withAlpha(item.accent(), a));
        HudLook.text(context, item.text(), item.x() + 9,
                item.y() + (item.h() - 8) / 2, withAlpha(0xFFFFFF, a));
    }

    private static void ellipse(class_332 context, float cx, float cy, float rx, float ry, int color,
                                float thickness) {
        // Radii under 2 px or alpha below 4 draw nothing; otherwise the ellipse is a closed
        // 48-segment polyline starting at angle 0.
        if (rx < 2 || ry < 2 || color >>> 24 < 4) return;
        int segments = 48;
        float px = cx + rx, py = cy;
        for (int i = 1; i <= segments; i++) {
            double angle = Math.PI * 2 * i / segments;
            float x = (float) (cx + Math.cos(angle) * rx), y = (float) (cy + Math.sin(angle) * ry);
            VeloDraw.line(context, px, py, x, y, thickness, color);
            px = x;
            py = y;
        }
    }

    /**
     * Back-out easing gives 0 at t = 0 and 1 at t = 1, with values above 1 in between, about 1.04
     * at t = 0.8.
     */
    private static float ease(float t) {
        float c1 = 1.5F, c3 = c1 + 1;
        return (float) (1 + c3 * Math.pow(t - 1, 3) + c1 * Math.pow(t - 1, 2));
    }

    private static float clamp01(float v) {
        return Math.max(0.0F, Math.min(1.0F, v));
    }

    private static int withAlpha(int rgb, int alpha) {
        // Alpha is clamped to 0..255 and replaces the top byte, so the colour's own alpha is
        // discarded.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }
}
