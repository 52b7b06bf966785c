package net.bravovan.velo.devbuild.rewind;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_12079;
import net.minecraft.class_12180;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_640;
import net.minecraft.class_7920;
import net.minecraft.class_8113;
import net.minecraft.class_8685;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hooks that show the rewind to the world. Each runs once per frame or tick and
 * asks the current editor state what it should look like right now – a moving
 * camera, a fixed time of day, a fog, a skin.
 */
@Environment(EnvType.CLIENT)
public final class RewindApply {
    private RewindApply() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("Velo Rewind");

    /**
     * A time to preview at, or -1 to follow the playhead.
     */
    static volatile double previewTick = -1;

    /**
     * Lets the camera path drive the view even while the clip is paused.
     */
    static volatile boolean previewCamera = false;

    /**
     * The entity the follow camera rides along with, or null for none.
     */
    public static volatile UUID followTarget = null;

    /** The clip time to sample: the preview time if one is set, else the playhead plus the frame's partial tick. */
    private static double tickNow(RewindPlayer p, float partial) {
        if (previewTick >= 0) {
            return previewTick;
        }
        // While paused, the partial tick is ignored so the sampled time does not jitter within the
        // frame.
        return p.clipPosition() + (p.paused() ? 0f : partial);
    }

    /**
     * Whether the camera tracks take over the view: there has to be a path, and
     * the clip has to be playing, previewed, or set to preview the camera.
     */
    private static boolean cameraDriven(RewindPlayer p) {
        var c = p.edits.clip();
        boolean hasPath = has(c, "cam_x") || has(c, "cam_y") || has(c, "cam_z") || has(c, "cam_yaw")
            || has(c, "cam_pitch");
        // Any one active position or angle track counts as a path.
        return hasPath && (!p.paused() || previewTick >= 0 || previewCamera);
    }

    private static boolean has(RewindEdits.Clip c, String id) {
        var t = c.tracks.get(id);
        return t != null && t.active();
    }

    public static double[] camera(float partial) {
        RewindPlayer p = RewindPlayer.current();
        class_310 mc = class_310.method_1551();
        // The follow camera takes priority over a keyframed path. If the target is not loaded, the
        // path or the normal view applies instead.
        if (p != null && mc.field_1724 != null && followTarget != null) {
            double[] f = followPose(mc, partial);
            if (f != null) {
                syncViewer(mc, f);
                return f;
            }
        }
        if (p == null || mc.field_1724 == null) {
            return null;
        }
        if (!cameraDriven(p)) {
            return null;
        }
        var c = p.edits.clip();
        double t = tickNow(p, partial);
        class_243 eye = mc.field_1724.method_5836(partial);
        // Each missing track falls back to the player's own eye position or angle, so a path with
        // only some axes still works.
        double[] out = {
            or(c.value("cam_x", t), eye.field_1352),
            or(c.value("cam_y", t), eye.field_1351),
            or(c.value("cam_z", t), eye.field_1350),
            or(c.value("cam_yaw", t), mc.field_1724.method_5705(partial)),
            or(c.value("cam_pitch", t), mc.field_1724.method_5695(partial)),
        };
        syncViewer(mc, out);
        return out;
    }

    /**
     * Setting both the current and the previous rotation, and the head yaw, stops interpolation
     * from blending back toward the old view between ticks.
     */
    private static void syncViewer(class_310 mc, double[] out) {
        mc.field_1724.method_36456((float) out[3]);
        mc.field_1724.method_36457((float) out[4]);
        mc.field_1724.field_5982 = (float) out[3];
        mc.field_1724.field_6004 = (float) out[4];
        mc.field_1724.method_5847((float) out[3]);
    }

    /** Follow camera modes. "behind" tails the body, "orbit" spins, "fixed" keeps the starting offset. */
    public static volatile String followMode = "behind";
    public static volatile double followDistance = 4.5;
    public static volatile double followHeight = 1.2;
    public static volatile double followSpeed = 20;

    private static double[] followCam;
    private static class_243 followOffset;
    private static long followLast;
    private static double followAngle;

    public static void follow(UUID target, String mode) {
        followTarget = target;
        if (mode != null) {
            followMode = mode;
        }
        followCam = null;
        followOffset = null;
        followLast = 0;
    }

    /**
     * The followed entity itself, or null when it is not loaded.
     */
    static class_1297 followed() {
        class_310 mc = class_310.method_1551();
        UUID id = followTarget;
        if (id == null || mc.field_1687 == null) {
            return null;
        }
        for (var e : mc.field_1687.method_18112()) {
            if (id.equals(e.method_5667())) {
                return e;
            }
        }
        return null;
    }

    /**
     * An editor camera that rides along with someone rather than standing still.
     * Follows the entity at whatever fps is playing, with a spring behind it so
     * starts and stops do not snap, and a ray back to the body so a wall never
     * ends up between the lens and the person it is watching.
     */
    private static double[] followPose(class_310 mc, float partial) {
        class_1297 e = followed();
        if (e == null) {
            return null;
        }
        // Aims at a point 70% of the entity's height up, capped at 1.6 blocks, so tall entities
        // aim near head height.
        class_243 at = e.method_30950(partial).method_1031(0, Math.min(1.6, e.method_17682() * 0.7), 0);
        long now = System.nanoTime();
        // Clamped seconds since the last frame, so a hitch cannot fling the camera.
        double dt = followLast == 0 ? 0 : Math.min(0.1, (now - followLast) / 1e9);
        followLast = now;

        class_243 want;
        switch (followMode) {
            case "orbit" -> {
                // followSpeed is in degrees per second: at 20, one orbit takes 18 seconds.
                followAngle += Math.toRadians(followSpeed) * dt;
                want = at.method_1031(
                    Math.sin(followAngle) * followDistance,
                    followHeight,
                    Math.cos(followAngle) * followDistance);
            }
            case "fixed" -> {
                // Keep whatever angle you framed the shot at. Held until the mode
                // or target changes.
                if (followOffset == null) {
                    // The offset is captured from the current game camera the first time only.
                    // follow() clears it, and the sign conventions match the yaw computed below.
                    class_243 cam = mc.field_1773.method_19418().method_71156();
                    followOffset = cam.method_1020(at);
                }
                want = at.method_1019(followOffset);
            }
            default -> {
                // Behind: trail the body's heading, so the lens follows the player
                // round a corner rather than staying on its starting side.
                double yaw;
                if (e instanceof class_1309 living) {
                    yaw = Math.toRadians(living.method_5705(partial));
                } else {
                    class_243 v = e.method_18798();
                    // A non-living entity uses its movement direction. Below a small speed it
                    // keeps the last camera yaw so the lens does not spin while it is still.
                    yaw = v.method_37268() > 1e-4
                        ? Math.atan2(-v.field_1352, v.field_1350)
                        : Math.toRadians(followCam != null ? followCam[3] : 0);
                }
                want = at.method_1031(
                    Math.sin(yaw) * followDistance,
                    followHeight,
                    -Math.cos(yaw) * followDistance);
            }
        }

        // A wall between the lens and the person: pull the camera back to stand
        // in front of it, and keep facing them.
        var hit = mc.field_1687.method_17742(new class_3959(
            at, want, class_3959.class_3960.field_23142,
            class_3959.class_242.field_1348, mc.field_1724));
        if (hit.method_17783() == class_239.class_240.field_1332) {
            class_243 back = at.method_1020(hit.method_17784());
            // The camera is pulled 0.35 blocks back toward the body from the hit point. For a
            // near-zero distance the hit point is used as it is, which avoids normalising a zero
            // vector.
            want = hit.method_17784().method_1019(back.method_1027() > 1e-6 ? back.method_1029().method_1021(0.35) : back);
        }

        // Spring towards it. Seed on first use so the camera does not sweep in
        // from wherever it last was.
        double[] cam = followCam;
        if (cam == null) {
            cam = new double[] { want.field_1352, want.field_1351, want.field_1350, 0, 0 };
        } else {
            // Exponential smoothing independent of frame rate: at dt = 1/60, k ≈ 0.095, and at the
            // 0.1 s cap, k ≈ 0.45.
            double k = 1 - Math.exp(-dt * 6.0);
            cam[0] += (want.field_1352 - cam[0]) * k;
            cam[1] += (want.field_1351 - cam[1]) * k;
            cam[2] += (want.field_1350 - cam[2]) * k;
        }
        double dx = at.field_1352 - cam[0];
        double dy = at.field_1351 - cam[1];
        double dz = at.field_1350 - cam[2];
        // Yaw and pitch are recomputed from the smoothed position every frame, so the lens always
        // points at the body even while it lags behind.
        cam[3] = Math.toDegrees(Math.atan2(-dx, dz));
        cam[4] = -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        followCam = cam;
        // A copy is returned so callers cannot change the spring state.
        return cam.clone();
    }

    /**
     * Camera roll in radians, or 0, with the keyframed sign flipped.
     */
    public static float rollRadians() {
        RewindPlayer p = RewindPlayer.current();
        if (p == null) {
            return 0f;
        }
        Double roll = p.edits.clip().value("cam_roll",
            tickNow(p, class_310.method_1551().method_61966().method_60637(false)));
        // Radians, negated against the keyframed sign. No roll track gives 0.
        return roll == null ? 0f : (float) Math.toRadians(-roll);
    }

    /** The FOV override, or null to leave the game's own value alone. */
    public static Float fov() {
        RewindPlayer p = RewindPlayer.current();
        if (p == null) {
            return null;
        }
        Double f = p.edits.clip().value("fov",
            tickNow(p, class_310.method_1551().method_61966().method_60637(false)));
        return f == null ? null : f.floatValue();
    }

    private static double or(Double v, double fallback) {
        return v == null ? fallback : v;
    }

    /** Draws the camera path and the frame it films as a wireframe in world space. */
    static void registerGizmo() {
        net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents.BEFORE_DEBUG_RENDER.register(context -> drawCamera());
    }

    private static void drawCamera() {
        RewindPlayer p = RewindPlayer.current();
        class_310 mc = class_310.method_1551();
        // The lens only means something while the view is not riding the path.
        // Playing back, the viewer is travelling along that same line and would
        // be drawing you riding your own dolly.
        if (p == null || mc.field_1724 == null || cameraDriven(p) || RewindExport.busy()) {
            return;
        }
        var c = p.edits.clip();
        // The path is drawn only when at least one position track is active. pos still needs all
        // three tracks for a point.
        if (!has(c, "cam_x") && !has(c, "cam_y") && !has(c, "cam_z")) {
            return;
        }
        double t = previewTick >= 0 ? previewTick : p.clipPosition();
        // The whole travelled path, not just the handles: without it the viewer
        // could be mid-way between two keyframes and nothing on screen would say
        // so. Sampled every two ticks.
        class_243 prev = null;
        // The walk stops at the first time some axis has no value, so the path is cut short there.
        for (int k = 0; k <= c.length; k += 2) {
            class_243 at = pos(c, k);
            if (at == null) {
                break;
            }
            if (prev != null) {
                class_12180.method_75546(prev, at, 0xB0F7C04A, 1.5f);
            }
            prev = at;
        }
        // The handles: one small cross per key, so the timeline's marks have
        // something on screen to match.
        java.util.Set<Integer> keys = new java.util.TreeSet<>();
        for (String id : new String[] { "cam_x", "cam_y", "cam_z" }) {
            var tr = c.tracks.get(id);
            if (tr != null) {
                keys.addAll(tr.keys.keySet());
            }
        }
        for (int k : keys) {
            class_243 at = pos(c, k);
            if (at == null) {
                continue;
            }
            double r = 0.12;
            class_12180.method_75546(at.method_1031(-r, 0, 0), at.method_1031(r, 0, 0), 0xFFF7C04A, 3f);
            class_12180.method_75546(at.method_1031(0, -r, 0), at.method_1031(0, r, 0), 0xFFF7C04A, 3f);
            class_12180.method_75546(at.method_1031(0, 0, -r), at.method_1031(0, 0, r), 0xFFF7C04A, 3f);
        }
        class_243 eye = pos(c, t);
        if (eye == null) {
            return;
        }
        double yaw = Math.toRadians(or(c.value("cam_yaw", t), 0.0)), pitch = Math.toRadians(or(c.value("cam_pitch", t), 0.0));
        double roll = Math.toRadians(or(c.value("cam_roll", t), 0.0));

        // The forward vector follows the game's yaw and pitch signs: yaw 0 and pitch 0 point along
        // +z.
        class_243 fwd = new class_243(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        // Unrolled basis, then the viewer's own roll turns it about the lens axis, so
        // a tilted camera draws a rotated frame.
        class_243 right = new class_243(-Math.cos(yaw), 0, -Math.sin(yaw));
        class_243 up = right.method_1036(fwd).method_1029();
        // Rotates right and up by the roll angle about the lens axis.
        class_243 r2 = right.method_1021(Math.cos(roll)).method_1019(up.method_1021(Math.sin(roll)));
        class_243 u2 = up.method_1021(Math.cos(roll)).method_1020(right.method_1021(Math.sin(roll)));
        // An image plane a fixed distance in front of the lens, sized by the field
        // of view and the frame's aspect.
        double aspect = net.bravovan.velo.devbuild.rewind.RewindEditorScreen.frameAspect();
        double fovV = Math.toRadians(or(c.value("fov", t),
            mc.field_1690.method_41808().method_41753()));
        // The frame sits 1.4 blocks ahead of the lens. Its half-height is 0.6 × tan(fov/2) × 1.4,
        // about 0.48 at a 60° fov, and the half-width is that times the aspect.
        double d = 1.4, hh = Math.tan(fovV / 2) * d * 0.6, hw = hh * aspect;
        class_243 centre = eye.method_1019(fwd.method_1021(d));
        class_243[] corner = {
            centre.method_1019(r2.method_1021(-hw)).method_1019(u2.method_1021(hh)),
            centre.method_1019(r2.method_1021(hw)).method_1019(u2.method_1021(hh)),
            centre.method_1019(r2.method_1021(hw)).method_1019(u2.method_1021(-hh)),
            centre.method_1019(r2.method_1021(-hw)).method_1019(u2.method_1021(-hh)),
        };
        int col = 0xFFFFFFFF;
        for (int i = 0; i < 4; i++) {
            class_12180.method_75546(eye, corner[i], col, 2f);
            // Index (i + 1) % 4 joins the last corner back to the first.
            class_12180.method_75546(corner[i], corner[(i + 1) % 4], col, 2.5f);
        }
        // A roof that says which way is up, since the frame doubles as a level.
        class_243 topMid = centre.method_1019(u2.method_1021(hh)), tip = topMid.method_1019(u2.method_1021(hh * 0.55));
        class_12180.method_75546(topMid.method_1019(r2.method_1021(-hw * 0.35)), tip, 0xFFFF5A5F, 2.5f);
        class_12180.method_75546(tip, topMid.method_1019(r2.method_1021(hw * 0.35)), 0xFFFF5A5F, 2.5f);
        class_12180.method_75546(topMid.method_1019(r2.method_1021(hw * 0.35)), topMid.method_1019(r2.method_1021(-hw * 0.35)), 0xFFFF5A5F, 2.5f);
        // And the sight line, because pitch is otherwise a number in the palette
        // rather than a direction on screen.
        class_12180.method_75546(centre, eye.method_1019(fwd.method_1021(6)), 0x60FFFFFF, 1f);
    }

    /** A point on the camera path at that time, or null unless all three position tracks give a value. */
    private static class_243 pos(net.bravovan.velo.devbuild.rewind.RewindEdits.Clip c, double t) {
        Double x = c.value("cam_x", t), y = c.value("cam_y", t), z = c.value("cam_z", t);
        return x == null || y == null || z == null ? null : new class_243(x, y, z);
    }

    /** The clip's backdrop mode, "World" when none is set. */
    private static String background() {
        RewindPlayer p = RewindPlayer.current();
        if (p == null) {
            return "World";
        }
        String b = p.edits.clip().background;
        return b == null ? "World" : b;
    }

    public static boolean hideTerrain() {
        return !"World".equals(background());
    }

    /**
     * The matte behind the world, as an RGB colour, or -1 for "leave it alone".
     */
    public static int backgroundColor() {
        return switch (background()) {
            case "Black" -> 0;
            case "Green screen" -> 0x00B140;
            case "Blue screen" -> 0x0047BB;
            default -> -1;
        };
    }

    private static boolean editorShown() {
        // The export is not the editor either – it records the actual game, so the
        // guide boxes have to be gone from it or they end up in your export.
        return !net.bravovan.velo.devbuild.rewind.RewindExport.busy();
    }

    private static boolean hiddenInClip(class_1297 e) {
        // The clip stores hidden entities by UUID string, not by the per-session int id.
        RewindPlayer p = RewindPlayer.current();
        return p != null && p.edits.clip().hidden.contains(e.method_5667().toString());
    }

    /**
     * Whether to draw an entity: hidden holograms never, and entities hidden in
     * the clip only while the editor is shown.
     */
    public static boolean renderEntity(class_1297 e) {
        if (!net.bravovan.velo.devbuild.rewind.RewindPlayer.active()) {
            return true;
        }
        // Hidden holograms are never drawn. Clip-hidden entities stay visible while the editor is
        // shown, so they can still be picked, and vanish during export.
        return !HOLOGRAMS_HIDDEN.contains(e.method_5628()) && (!hiddenInClip(e) || editorShown());
    }

    /**
     * Forced glow for the selected or hidden entities in the editor, no glow when
     * the glow cosmetic is hidden, or null to leave it alone.
     */
    public static Boolean glowing(class_1297 e) {
        if (!net.bravovan.velo.devbuild.rewind.RewindPlayer.active()) {
            return null;
        }
        if (editorShown() && (e == RewindEditorScreen.selectedEntity() || hiddenInClip(e))) {
            return true;
        }
        // Returns false only for a hidden glow cosmetic. Otherwise null leaves the game's glow as
        // it is.
        return net.bravovan.velo.client.cosmetics.CosmeticHide.hidden(e.method_5667(), "glow") ? false : null;
    }

    /** The editor's outline colours: red for hidden entities, white for the selected one, -1 for none. */
    public static int outlineColor(class_1297 e) {
        if (!RewindPlayer.active() || !editorShown()) {
            return -1;
        }
        // Hidden beats selected, so a selected hidden entity is outlined red.
        return hiddenInClip(e) ? 0xFF4D57 : (e == RewindEditorScreen.selectedEntity() ? 0xFFFFFF : -1);
    }

    /** Entities whose names are hidden this tick, by id. */
    private static final it.unimi.dsi.fastutil.ints.IntOpenHashSet NAME_HIDDEN = new it.unimi.dsi.fastutil.ints.IntOpenHashSet(),
        /** Holograms hidden this tick, by id. */
        HOLOGRAMS_HIDDEN = new it.unimi.dsi.fastutil.ints.IntOpenHashSet();

    static {
        // Lets the name tag code ask which names are hidden.
        net.bravovan.velo.client.pvp.NameTagLines.hidden =
            id -> RewindPlayer.active() && NAME_HIDDEN.contains(id);
    }

    /**
     * The cosmetic layers ask here whether a part is hidden for a UUID in the
     * current clip.
     */
    static {
        net.bravovan.velo.client.cosmetics.CosmeticHide.test = (uuid, part) -> {
            RewindPlayer p = RewindPlayer.current();
            if (p == null) {
                return false;
            }
            java.util.Map<String, java.util.List<String>> all = p.edits.clip().hideParts;
            java.util.List<String> parts = all == null ? null : all.get(uuid);
            return parts != null && parts.contains(part);
        };
    }

    public static boolean showName(class_1297 e) {
        return !RewindPlayer.active() || !NAME_HIDDEN.contains(e.method_5628());
    }

    /** Whether this entity's name is hidden right now: a scene-wide hide, or their own. */
    public static boolean nameHidden(class_1297 e) {
        return RewindPlayer.active() && NAME_HIDDEN.contains(e.method_5628());
    }

    private static boolean playerNameHidden(RewindEdits.Clip c, class_1297 e) {
        if (c.hideNames) {
            return true;
        }
        var parts = c.hideParts == null ? null : c.hideParts.get(e.method_5667().toString());
        return parts != null && parts.contains("nametag");
    }

    /** A floating name: a text display, or an invisible stand showing its custom name. */
    private static boolean hologram(class_1297 e) {
        return e instanceof class_8113.class_8123
            || e instanceof class_1531 stand
                && stand.method_5767() && stand.method_5807();
    }

    /**
     * Recomputed rather than held, because the entities it hides move with the
     * replay, and only asking again each tick can see that.
     */
    private static void updateNames(class_310 mc, RewindEdits.Clip c) {
        // Both sets are rebuilt from empty each tick, so an entity that leaves or moves out of
        // range is never left hidden.
        NAME_HIDDEN.clear();
        HOLOGRAMS_HIDDEN.clear();
        java.util.List<class_1297> heads = new java.util.ArrayList<>();
        for (var e : mc.field_1687.method_18112()) {
            // The local player is never hidden. A scene-wide hide also covers players, and a
            // per-player nametag hide covers only that player.
            if (e instanceof class_1657 && e != mc.field_1724 && playerNameHidden(c, e)) {
                NAME_HIDDEN.add(e.method_5628());
                heads.add(e);
            } else if (c.hideNames && e != mc.field_1724) {
                // A scene-wide hide covers every other entity's name too.
                NAME_HIDDEN.add(e.method_5628());
            }
        }
        // A second pass, once every hidden player is known.
        for (var e : mc.field_1687.method_18112()) {
            if (!hologram(e)) {
                continue;
            }
            // A hologram riding a hidden player, or floating just over one, goes
            // with their name.
            boolean hide = c.hideNames;
            // Walks up the whole vehicle chain. Only a hidden player as a vehicle counts, because
            // NAME_HIDDEN also holds non-players under a scene-wide hide.
            for (var v = e.method_5854(); !hide && v != null; v = v.method_5854()) {
                hide = NAME_HIDDEN.contains(v.method_5628()) && v instanceof class_1657;
            }
            for (int i = 0; !hide && i < heads.size(); i++) {
                var h = heads.get(i);
                // dy is measured from the player's eye height. A hologram within 0.8 blocks
                // horizontally, from 0.6 below the eye to 2.8 above it, is treated as that
                // player's tag.
                double dx = e.method_23317() - h.method_23317(), dz = e.method_23321() - h.method_23321(), dy = e.method_23318() - h.method_23320();
                hide = dx * dx + dz * dz < 0.8 * 0.8 && dy > -0.6 && dy < 2.8;
            }
            if (hide) {
                HOLOGRAMS_HIDDEN.add(e.method_5628());
            }
        }
    }

    /** The speed last applied, so it is only set again when it changes. */
    private static float lastSpeed = -1f;

    /** Applies the clip's keyframed speed, time, weather, fog, camera, names and skins. */
    static void tick() {
        RewindPlayer p = RewindPlayer.current();
        class_310 mc = class_310.method_1551();
        if (p == null || mc.field_1687 == null || mc.field_1724 == null) {
            // Clears the fog override so the fog module returns to its own value when no clip is
            // playing.
            net.bravovan.velo.client.modules.rendering.TimeWeatherFogModule.externalFogThickness = null;
            // Resetting to -1 makes the speed apply again once a clip comes back.
            lastSpeed = -1f;
            return;
        }
        var c = p.edits.clip();
        double t = tickNow(p, 0f);
        // A keyframed speed changes how the replay *plays*, so it drives the
        // player directly. Skipped while previewing, because then the speed
        // field is showing you something, not describing what is playing.
        Double speed = c.value("speed", t);
        // Applied only when it differs by more than 0.01 from the last applied speed, and never
        // while previewing. lastSpeed starts at -1, so the first real value always goes through.
        if (speed != null && Math.abs(speed - lastSpeed) > 1e-2 && previewTick < 0) {
            // Throttled to actual changes: this runs every tick.
            lastSpeed = speed.floatValue();
            p.setSpeed(lastSpeed);
        }
        Double time = c.value("time", t);
        if (time != null) {
            setTime(mc, Math.round(time));
        }
        Double rain = c.value("rain", t);
        // A background colour has to read cleanly, so rain is held off.
        if (backgroundColor() >= 0) {
            rain = 0.0;
        }
        if (rain != null) {
            mc.field_1687.method_8519(rain.floatValue());
        }
        Double thunder = c.value("thunder", t);
        if (thunder != null) {
            mc.field_1687.method_8496(thunder.floatValue());
        }
        net.bravovan.velo.client.modules.rendering.TimeWeatherFogModule.externalFogThickness = c.value("fog", t);
        // A camera path is the one thing that has to land in the position too, not
        // just the view: the view alone would leave the player standing where they
        // were standing before the rewind took hold.
        double[] cam = camera(0f);
        if (cam != null) {
            // The camera position is the eye, so the eye height is subtracted to place the feet.
            mc.field_1724.method_5814(cam[0], cam[1] - mc.field_1724.method_5751(), cam[2]);
        }
        updateNames(mc, c);
        applySkins(mc, c);
    }

    /** Sets the time of day, keeping the world's current day count. */
    private static void setTime(class_310 mc, long ticks) {
        long day = mc.field_1687.method_8532();
        // Keeps the day count and replaces only the time within the day. floorMod keeps negative
        // keys in range: day 50000 with a key of -1000 gives 48000 + 23000 = 71000.
        long target = Math.floorDiv(day, 24000L) * 24000L + Math.floorMod(ticks, 24000L);
        mc.field_1687.method_29089(mc.field_1687.method_75260(), target, false);
    }

    // ---------------------------------------------------------------------------
    // Skin swap

    /**
     * Resolved skins by source, or a status text while loading or after a
     * failure.
     */
    private static final java.util.Map<String, Object> SKINS = new java.util.concurrent.ConcurrentHashMap<>();

    private static java.lang.reflect.Field skinLookup;

    private static void applySkins(class_310 mc, RewindEdits.Clip c) {
        // Skins need a live connection, because they are applied through that connection's player
        // list.
        if (c.skins.isEmpty() || mc.method_1562() == null) {
            return;
        }
        for (var e : c.skins.entrySet()) {
            Object skin = SKINS.computeIfAbsent(e.getValue(), RewindApply::load);
            if (!(skin instanceof class_8685 ps)) {
                // The fetch has not landed, or it failed, and SKINS says which.
                continue;
            }
            // Skin keys must be UUID strings. A malformed key throws here and ends the tick.
            java.util.UUID id = java.util.UUID.fromString(e.getKey());
            class_640 info = mc.method_1562().method_2871(id);
            if (info == null) {
                continue;
            }
            try {
                // The field is looked up once, by either of two names, and then reused.
                if (skinLookup == null) {
                    skinLookup = RewindCompat.field(
                        class_640.class, "texturesSupplier", "field_45607");
                    skinLookup.setAccessible(true);
                }
                @SuppressWarnings("unchecked")
                java.util.function.Supplier<class_8685> current =
                    (java.util.function.Supplier) skinLookup.get(info);
                // The skin is set again only when the current supplier does not already return
                // this exact object, so an applied swap is not redone each tick.
                if (current != null && current.get() == ps) {
                    continue;
                }
                // Swaps the entry's texture supplier for one that always returns the loaded skin.
                // The change stays on that list entry after the clip ends.
                skinLookup.set(info, (java.util.function.Supplier<class_8685>) (() -> ps));
            } catch (ReflectiveOperationException ex) {
                // One reflective failure stops the whole pass for this tick. The field lookup is
                // not cached, so it is tried again next tick.
                LOG.warn("Velo Rewind: can't swap a skin", ex);
                return;
            }
        }
    }

    /** The skin's status text while loading or after a failure, else null. */
    static String skinStatus(String source) {
        Object s = SKINS.get(source);
        return s instanceof String text ? text : null;
    }

    static void forgetSkin(String source) {
        SKINS.remove(source);
    }

    /**
     * Resolve a skin off the frame thread and publish the result as a texture.
     * Until it lands the player keeps their own skin rather than going faceless.
     */
    private static Object load(String source) {
        Thread.ofVirtual().start(() -> {
            try {
                byte[] png;
                boolean slim = false;
                // A source ending in ".png", in any case, is read as a local file path. Anything
                // else is treated as a player name and resolved through the public profile and
                // session services.
                if (source.toLowerCase().endsWith(".png")) {
                    png = java.nio.file.Files.readAllBytes(java.nio.file.Path.of(source));
                } else {
                    var http = java.net.http.HttpClient.newHttpClient();
                    var r1 = http.send(
                        java.net.http.HttpRequest.newBuilder(java.net.URI.create("https://api.mojang.com/users/profiles/minecraft/" + source)).build(),
                        java.net.http.HttpResponse.BodyHandlers.ofString()
                    );
                    // Any status other than 200 counts as no such player. The entry then holds
                    // that message instead of "loading".
                    if (r1.statusCode() != 200) {
                        SKINS.put(source, "No player called " + source);
                        return;
                    }
                    String id = com.google.gson.JsonParser.parseString(r1.body()).getAsJsonObject().get("id").getAsString();
                    var r2 = http.send(
                        java.net.http.HttpRequest.newBuilder(java.net.URI.create("https://sessionserver.mojang.com/session/minecraft/profile/" + id)).build(),
                        java.net.http.HttpResponse.BodyHandlers.ofString()
                    );
                    String textures = null;
                    // The profile's properties are scanned for the one named "textures". Its value
                    // is Base64 JSON. If it is absent, textures stays null and the parse below
                    // throws into the outer catch.
                    for (var prop : com.google.gson.JsonParser.parseString(r2.body()).getAsJsonObject().getAsJsonArray("properties")) {
                        if (prop.getAsJsonObject().get("name").getAsString().equals("textures")) {
                            textures = new String(
                                java.util.Base64.getDecoder().decode(prop.getAsJsonObject().get("value").getAsString()),
                                java.nio.charset.StandardCharsets.UTF_8
                            );
                        }
                    }
                    var skinJson = com.google.gson.JsonParser.parseString(textures)
                        .getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN");
                    // The slim arm model is used only when the skin's metadata says "slim".
                    // Otherwise the wide model applies.
                    slim = skinJson.has("metadata") && "slim".equals(skinJson.getAsJsonObject("metadata").get("model").getAsString());
                    png = http.send(
                        java.net.http.HttpRequest.newBuilder(java.net.URI.create(skinJson.get("url").getAsString())).build(),
                        java.net.http.HttpResponse.BodyHandlers.ofByteArray()
                    ).body();
                }
                boolean slimArms = slim;
                byte[] bytes = png;
                // Decoding the image and registering the texture run on the client thread through
                // execute. The virtual thread only fetches bytes.
                class_310.method_1551().execute(() -> {
                    try {
                        var image = class_1011.method_49277(bytes);
                        var id = class_2960.method_60655("velo-client",
                            "rewind/skin_" + Integer.toHexString(source.hashCode()));
                        class_310.method_1551().method_1531().method_4616(id,
                            new class_1043(() -> "rewind skin", image));
                        var texture = new class_12079.class_10726(id, id);
                        SKINS.put(source, class_8685.method_74884(
                            texture, null, null, slimArms ? class_7920.field_41122 : class_7920.field_41123));
                    } catch (Exception ex) {
                        // Failures are stored as text, not removed. The source is not retried
                        // until forgetSkin clears the entry.
                        SKINS.put(source, "Not a skin picture");
                    }
                });
            } catch (Exception ex) {
                SKINS.put(source, "Couldn't load the skin");
            }
        });
        // Returned at once and stored by computeIfAbsent, so the map holds "loading" until the
        // background thread overwrites the entry. Later ticks see a String and skip the swap, and
        // the fetch is not started twice for the same source.
        return "loading";
    }
}
