/*
 * Each frame, applyIfActive hands off to apply. apply reads the player's yaw, pitch and position,
 * smooths the turn rate and movement speed, and turns them into a screen-fraction blur direction
 * plus a speed-driven zoom amount. uploadParams packs these into a 4x1 texture that the post
 * effect reads, and the effect is then loaded and run with a shared pool. Tracking lives in
 * instance fields between frames, and the first frame after enabling or after leaving a world only
 * records a baseline. Any throwable sets the static broken flag, which stops every later
 * application for the rest of the session.
 */
package net.bravovan.velo.client.modules.rendering;

import java.util.List;
import java.util.function.DoubleFunction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_9920;
import net.minecraft.class_9960;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Real camera motion blur — streaks follow where you actually turn, zoom-streaks only appear when
 * you're moving fast (so standing still stays sharp), and a trail keeps earlier frames smearing
 * around.
 *
 * <p>The camera angle and position are tracked frame to frame (rotation speed is converted through
 * the real field of view; movement speed is smoothed and ignores teleports), and the result is
 * applied as a directional blur plus radial zoom blur.
 *
 * <p>The shader takes its per-frame blur state through a small runtime parameter texture.
 */
@Environment(EnvType.CLIENT)
public final class MotionBlurModule extends AbstractModule implements Configurable {
    private static final class_2960 EFFECT = class_2960.method_60655("velo-client", "motion_blur_notrail");
    /**
     * Registration id for the parameter texture, under which uploadParams registers it with the
     * texture manager on first use.
     */
    private static final class_2960 PARAMS_ID = class_2960.method_60655("velo-client", "textures/effect/motion_params.png");
    private static final List<String> QUALITY = List.of("Fast", "Balanced", "Smooth", "Ultra");
    private static final class_9920 POOL = new class_9920(3);

    private static MotionBlurModule instance;
    private static class_279 processor;
    private static class_1043 texture;
    /**
     * Static and never cleared in this class, so disabling and re-enabling the module does not
     * bring the effect back after a failure.
     */
    private static volatile boolean broken;

    private double strength = 1.0;
    private double trail = 0.45;
    private double zoomBlur = 0.6;
    private double maxBlur = 0.6;
    private String quality = "Balanced";
    private boolean whileStill = false;

    // Frame-to-frame tracking of the real camera.
    private boolean havePrevious;
    /**
     * When set, the next drawn frame uses zero trail, and the flag is then cleared.
     */
    private boolean resetTrail = true;
    private float lastYaw, lastPitch;
    private double lastX, lastY, lastZ;
    private long lastNanos, lastMoveNanos;
    private double speedEma;
    private double yawRate, pitchRate;

    public MotionBlurModule() {
        super("motion-blur", "Motion Blur",
                "Real camera motion blur: streaks when you turn, zoom streaks when you go fast, and a trail - scales with your speed.",
                ModuleCategory.RENDERING, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
    }

    public static void applyIfActive() {
        MotionBlurModule m = instance;
        if (m == null || !m.isEnabled() || broken) return;
        m.apply();
    }

    private void apply() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        // Without a player or world the baseline is dropped, so rejoining does not produce one
        // huge delta from the old position.
        if (player == null || client.field_1687 == null) {
            havePrevious = false;
            return;
        }
        long now = System.nanoTime();
        float yaw = player.method_36454();
        float pitch = player.method_36455();
        double x = player.method_23317(), y = player.method_23318(), z = player.method_23321();

        // The first sample only seeds the previous values and resets the rates, so no blur is
        // drawn on that frame.
        if (!havePrevious) {
            lastYaw = yaw; lastPitch = pitch; lastX = x; lastY = y; lastZ = z;
            lastNanos = lastMoveNanos = now;
            speedEma = yawRate = pitchRate = 0;
            havePrevious = true;
            resetTrail = true;
            return;
        }
        // The frame time is clamped to 0.0001–0.1 s. This avoids division by zero, and a 500 ms
        // hitch counts as 0.1 s instead of producing a tiny rate.
        double dt = Math.max(0.0001, Math.min(0.1, (now - lastNanos) / 1e9));
        lastNanos = now;

        // Wrapping keeps a turn across the seam small: going from 179 to -179 gives -358, which
        // wraps to +2 degrees.
        double dYaw = wrapDegrees(yaw - lastYaw);
        double dPitch = pitch - lastPitch;
        lastYaw = yaw;
        lastPitch = pitch;
        // At 60 fps (dt ≈ 0.0167) k is about 0.67. At 25 fps or slower, k reaches 1 and the new
        // rate replaces the old one outright.
        double k = Math.min(1.0, dt * 40.0); // smooth the rate so single-frame spikes don't snap
        yawRate += (dYaw / dt - yawRate) * k;
        pitchRate += (dPitch / dt - pitchRate) * k;

        double moved = Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY) + (z - lastZ) * (z - lastZ));
        // Position is sampled only when it changed or 120 ms have passed. Frames with no new
        // position therefore don't pull speed to zero, while standing still for longer does.
        if (moved > 0 || now - lastMoveNanos > 120_000_000L) {
            // The span covers the time since the last sample, clamped to 0.01–0.25 s. For example,
            // 0.5 blocks moved over 50 ms gives 10 blocks/s, and the average then moves halfway
            // toward that value.
            double span = Math.max(0.01, Math.min(0.25, (now - lastMoveNanos) / 1e9));
            double speed = moved > 20 ? 0 : moved / span; // teleports don't count as speed
            speedEma += (speed - speedEma) * 0.5;
            lastMoveNanos = now;
            lastX = x; lastY = y; lastZ = z;
        }

        // Shutter ~20 ms of real camera motion, in screen fractions.
        double shutter = 0.02 * strength;
        // The vertical field of view is read from the options and floored at 30 degrees. The
        // aspect ratio uses a height of at least 1 to avoid dividing by zero.
        double vfovDeg = Math.max(30, client.field_1690.method_41808().method_41753());
        double aspect = (double) client.method_22683().method_4480() / Math.max(1, client.method_22683().method_4507());
        // The horizontal FOV is derived from the vertical one. A 70° vertical FOV at 16:9 gives
        // 2·atan(tan 35° · 1.778) ≈ 102.4°.
        double hfovDeg = Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(vfovDeg) / 2.0) * aspect));
        // Degrees per second × shutter seconds ÷ FOV degrees gives a screen fraction. Turning
        // 180°/s at strength 1 with a 102.4° FOV gives 180 × 0.02 / 102.4 ≈ 0.035, negated for x.
        double dirX = -yawRate * shutter / hfovDeg;
        double dirY = pitchRate * shutter / vfovDeg;
        double len = Math.sqrt(dirX * dirX + dirY * dirY);
        // The streak length is capped at 0.25 × maxBlur (0.15 by default). Both components are
        // scaled together, so the direction is kept.
        double cap = 0.25 * maxBlur;
        if (len > cap) {
            dirX *= cap / len;
            dirY *= cap / len;
            len = cap;
        }
        // Zoom ramps from 0 at 6 blocks/s to full at 30 blocks/s. At 18 blocks/s with the
        // defaults, this gives 0.6 × 1 × 0.5 × 0.6 = 0.18.
        double zoom = zoomBlur * strength * clamp((speedEma - 6.0) / 24.0, 0, 1) * maxBlur;

        double motion = len * 40.0 + zoom * 4.0;
        // Below this combined motion score, the effect is skipped entirely unless the trail is
        // kept while still.
        if (motion < 0.02 && !whileStill) {
            resetTrail = true; // so old streaks can't reappear the instant motion returns
            return;
        }
        // The trail fades with motion and has a floor of 0.3 when kept while still. Motion 0.4
        // gives 0.45 × clamp(0.6) = 0.27.
        double trailNow = resetTrail ? 0 : trail * clamp(motion * 1.5, whileStill ? 0.3 : 0, 1);
        resetTrail = false;

        // Unknown quality strings fall back to the 14-sample "Balanced" count.
        int samples = switch (quality) {
            case "Fast" -> 8;
            case "Smooth" -> 24;
            case "Ultra" -> 40;
            default -> 14;
        };

        try {
            // Dividing by 0.25 maps the capped direction to the -1..1 range that s16 accepts. The
            // parameters are uploaded before the reload check.
            uploadParams(client, dirX / 0.25, dirY / 0.25, zoom, trailNow / 0.95, samples);
            // Don't build or run the post chain while resources are reloading.
            if (ClientCompat.reloadingResources()) {
                return;
            }
            // The post effect is fetched through the client's shader loader on every drawn frame,
            // and a null result skips the run.
            processor = load(client, EFFECT);
            if (processor == null) return;
            processor.method_1258(client.method_1522(), POOL);
            POOL.method_61947();
        } catch (Throwable t) {
            broken = true;
            BravoVan.LOGGER.error("Motion Blur failed to render - disabling it for this session", t);
        }
    }

    private static class_279 load(class_310 client, class_2960 id) {
        return client.method_62887().method_62941(id, class_9960.field_53902);
    }

    private static void uploadParams(class_310 client, double dirX, double dirY, double zoom, double trail, int samples) {
        // The texture is created and registered once, then reused and rewritten on later calls.
        if (texture == null) {
            texture = new class_1043(() -> "velo-motion-blur", new class_1011(4, 1, false));
            client.method_1531().method_4616(PARAMS_ID, texture);
        }
        // s16 maps -1..1 onto 0..65535, so 0 becomes round(32767.5) = 32768.
        int sx = s16(dirX);
        int sy = s16(dirY);
        class_1011 image = texture.method_4525();
        // Pixel (0,0): direction x/y as 16-bit values split across the channels.
        image.method_61941(0, 0, (sy & 0xFF) << 24 | ((sx >> 8) & 0xFF) << 16 | (sx & 0xFF) << 8 | ((sy >> 8) & 0xFF));
        // Pixel (1,0): zoom, trail, samples normalized to byte range 0..255.
        image.method_61941(1, 0, 0xFF000000 | (byteOf(zoom / 0.25) << 16) | (byteOf(trail) << 8) | byteOf(samples / 64.0));
        texture.method_4524();
    }

    private static int s16(double v) {
        // Input is clamped to -1..1 first, and the outer clamp keeps the result within 16 bits.
        return Math.max(0, Math.min(65535, (int) Math.round((clamp(v, -1, 1) + 1) / 2 * 65535)));
    }

    private static int byteOf(double v) {
        // Values outside 0..1 saturate to 0 or 255.
        return Math.max(0, Math.min(255, (int) Math.round(v * 255)));
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static double wrapDegrees(double degrees) {
        // Java's % keeps the dividend's sign, so both corrections are needed to bring the result
        // into -180..180.
        double d = degrees % 360.0;
        if (d < -180) d += 360;
        if (d > 180) d -= 360;
        return d;
    }

    @Override
    public void onEnable() {
        // Clearing the baseline makes the first frame after enabling re-seed instead of comparing
        // against stale angles.
        havePrevious = false;
        resetTrail = true;
    }

    @Override
    public void onDisable() {
        havePrevious = false;
        POOL.method_61950();
    }

    @Override
    public List<ConfigField> configFields() {
        // Shared percent label, so 0.45 shows as "45%".
        DoubleFunction<String> pct = v -> (int) Math.round(v * 100) + "%";
        return List.of(
                new ConfigField.SliderField("Strength", 0.2, 3.0, () -> strength, v -> strength = Math.round(v * 20) / 20.0, pct),
                new ConfigField.SliderField("Trail", 0.0, 0.9, () -> trail, v -> trail = Math.round(v * 100) / 100.0, pct),
                new ConfigField.SliderField("Speed Zoom Blur", 0.0, 1.5, () -> zoomBlur, v -> zoomBlur = Math.round(v * 100) / 100.0, pct),
                new ConfigField.SliderField("Max Blur", 0.1, 1.0, () -> maxBlur, v -> maxBlur = Math.round(v * 100) / 100.0, pct),
                new ConfigField.ChoiceField("Quality", QUALITY, () -> quality, v -> quality = v),
                new ConfigField.ToggleField("Keep Trail When Still", () -> whileStill, v -> whileStill = v));
    }
}
