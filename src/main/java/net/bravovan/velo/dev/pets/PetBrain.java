package net.bravovan.velo.dev.pets;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The pet's behaviour: where it wants to be, how it steers there, and which
 * clip its body is playing.
 *
 * <h3>Following is a loop of two clips</h3>
 * "idle" and "move" are looping clips. The brain blends between them by speed,
 * and one blend weight drives the body pose and its effects alike.
 *
 * <h3>Scenes</h3>
 * One-shot and resting clips ("special", "perch", "sleep", "wake", ...) take
 * over the body. Every switch glides from the current pose; moves onto and off
 * the shoulder add a small hop arc.
 */
final class PetBrain {

    /** A model pixel in world units. */
    static final float PIXEL = 0.05859375f;

    /** How long every scene transition glides. */
    private static final float FADE = 0.35f;

    /** The overlap blended at a loop clip's seam. */
    private static final float SEAM = 0.5f;

    final PetModel model;

    /** The composed pose. */
    final PetPose out;

    /** Scratch space for the renderer. */
    Object renderScratch;

    /**
     * Pose buffers. from holds the pose a transition glides away from, current holds this frame's
     * target, and other holds the second loop for the idle/move blend.
     */
    private final PetPose from, current, other;

    // ---- Scenes and loops ----
    private String scene;  // null = following, otherwise a clip name
    private float sceneT;  // local time in that clip
    private float fade = 1f, fadeTime = FADE, arc;
    private float loopT;   // drives the idle/move loops

    // ---- Where the cube wants to be ----
    private double x, y, z, vx, vy, vz;
    /**
     * NaN means the pet has not been placed yet. position() and groundVelocity() check this, and
     * update() snaps the pet to its goal while it holds.
     */
    private double goalX = Double.NaN, goalY, goalZ;
    private float yaw, yawRate, roll;

    /** Watching the player, not the pet. */
    private double lastPx = Double.NaN, lastPy, lastPz, speed;
    /**
     * Starts high, so a trick can fire on the first long stillness without waiting 25 seconds.
     */
    private float lastYaw, still, afk, sinceSpecial = 999;
    private boolean riding;

    // ---- Ground, for the walkers ----
    // Walkers reach a new height by hopping or dropping under their own gravity
    // rather than snapping to it.
    private static final double GRAVITY = 26;
    /**
     * NaN until the first walker update, which then starts the pet on the floor instead of
     * hopping.
     */
    private double groundY = Double.NaN;
    private double hopVy;
    private boolean airborne;

    // ---- Vehicles ----
    // Where the cube sits relative to the player while riding, set before update().
    private float rideX, rideLift, rideZ;

    // ---- Staying put ----
    private boolean staying;
    /**
     * NaN means the stay spot has not been latched yet. update() fills it from the current
     * position.
     */
    private double stayX = Double.NaN, stayY, stayZ;

    /** While set, the pet plays its kill/special clip whenever it is free. */
    private boolean emoting;

    /**
     * Reused each frame to avoid allocation. addFx copies frame, because this one is overwritten
     * every update.
     */
    private final Matrix4f frame = new Matrix4f(), rel = new Matrix4f();
    private final Vector3f vt = new Vector3f();
    private final Quaternionf qt = new Quaternionf();
    private final Vector3f st = new Vector3f();

    /** Moves the follow spot out in front of the player. */
    private boolean front;

    PetBrain(PetModel model) {
        this.model = model;
        out = new PetPose(model);
        from = new PetPose(model);
        current = new PetPose(model);
        other = new PetPose(model);
    }

    /** Where the pet sits over the player while riding. */
    void ride(float x, float lift, float z) {
        rideX = x;
        rideLift = lift;
        rideZ = z;
    }

    /** Sit here until told otherwise - drops any clip it's in. */
    void stay(boolean on) {
        if (on == staying) {
            return;
        }
        staying = on;
        stayX = Double.NaN; // the next update latches wherever it is NOW
    }

    boolean staying() {
        return staying;
    }

    /** One-shot: plays the "kill" clip, or "special" when there is none. */
    void act(String what) {
        // Picks the clip the same way as the emote path in update(), so act() and emoting agree on
        // which clip plays.
        String clip = model.clips.containsKey("kill") ? "kill" : "special";
        if (riding || staying || !model.clips.containsKey(clip)) {
            return;
        }
        // Never interrupt a resting scene.
        if ("sleep".equals(scene) || "perch".equals(scene)) {
            return;
        }
        startScene(clip);
        sinceSpecial = 0;
    }

    /** Whether the follow spot is in front of the player. */
    void front(boolean on) {
        front = on;
    }

    void emoting(boolean on) {
        emoting = on;
    }

    /**
     * Clamped to 1, so hop height stops growing once scale*16 passes 1. For example, a unit of
     * 0.05 gives 0.8.
     */
    private static double size(float scale) {
        return Math.min(1f, scale * 16f);
    }

    // ---- What the tracker reports ----

    /** {x, y, z} once the pet has been placed, else null. */
    double[] position() {
        return Double.isNaN(goalX) ? null : new double[] {x, y, z};
    }

    /** Motion on the ground plane, {x, z}; zeros before the pet is placed. */
    double[] groundVelocity() {
        return Double.isNaN(goalX) ? new double[2] : new double[] {vx, vz};
    }

    float facing() {
        return yaw;
    }

    /**
     * @param dt          seconds
     * @param px,py,pz    the player's feet
     * @param bodyYaw     where their body points
     * @param headYaw     where their head points
     * @param scale       the pet's size multiplier
     * @param ground      where the pet should stand, absolute Y ({@link Double#NaN} = unknown)
     * @param settings    per-pet behaviour
     * @param ride        riding scale, 0 when not riding
     */
    void update(float dt, double px, double py, double pz, float bodyYaw, float headYaw, float scale,
            double ground, PetsSettings settings, float ride) {
        // Clamped to 0.5 ms to 100 ms. A 2-second hitch advances the pet only 0.1 s, and the lower
        // bound keeps the divisions by dt finite.
        dt = Math.max(0.0005f, Math.min(0.1f, dt)); // a hitch can't teleport it
        float playerA = (float) -Math.toRadians(bodyYaw);

        trackPlayer(dt, px, py, pz, headYaw);
        float unit = PIXEL * scale;

        // Mounting or dismounting glides from the current pose.
        if (ride > 0 != riding) {
            riding = ride > 0;
            from.copyFrom(out);
            fade = 0;
        }

        if (ride > 0) {
            scene = null; // never inherit a scene into the saddle
            goalX = Double.NaN; // and re-latch when it gets off
            yaw = playerA;
            roll = 0;
            loopT += dt;
            sampleLoop(current, "idle", loopT);
            sampleLoop(other, "move", loopT);
            // Blends by player speed: at 1 b/s or less it is all idle, at 5 b/s or more it is all
            // move.
            float t = smooth(((float) speed - 1f) / 4f);
            current.blendTowards(other, t);
            // Placed at the ride offset in the player's frame.
            frame.identity().rotateY(playerA).translate(rideX, rideLift, rideZ).scale(unit * ride);
            fx.clear();
            addFx("idle", loopFrame("idle"), 1f - t);
            addFx("move", loopFrame("move"), t);
            finishPose(dt);
            return;
        }

        // A staying pet never counts as moving with the player.
        boolean moving = speed > 0.6 && !staying;
        // Staying ends any scene and latches the current spot once.
        if (staying) {
            if (scene != null) {
                startFollow(px, py, pz);
            }
            // Latches once the pet has been placed, and only once per stay() call, because stay()
            // clears stayX back to NaN.
            if (Double.isNaN(stayX) && !Double.isNaN(goalX)) {
                stayX = x;
                stayY = y;
                stayZ = z;
            }
        }

        // ---- Emoting: play "kill" (or "special") whenever no scene is running ----
        String emoteClip = model.clips.containsKey("kill") ? "kill" : "special";
        if (emoting && scene == null && !staying && model.clips.containsKey(emoteClip)) {
            startScene(emoteClip);
        }

        // ---- A scene owns the body ----
        if (scene != null) {
            sceneT += dt;
            PetModel.Clip sc = model.clips.get(scene);
            float end = sc.seconds(model.fps);
            boolean rests = "perch".equals(scene) || "sleep".equals(scene);

            // Kill and hit clips finish even while the player moves. Every other scene yields at
            // once.
            if (moving && !"kill".equals(scene) && !"hit".equals(scene)) {
                startFollow(px, py, pz); // any movement snaps back
            } else if (!rests && sceneT >= end) {
                startFollow(px, py, pz);
            } else if ("perch".equals(scene) && afk > settings.sleepAfter() && model.clips.containsKey("sleep")) {
                startScene("sleep");
            } else if ("sleep".equals(scene) && afk < 0.05f && !staying && model.clips.containsKey("wake")) {
                startScene("wake");
            }
        } else {
            sinceSpecial += dt;
            if (!staying) {
                // The trick needs 5 s of stillness and at least 25 s since the last special.
                // Perching needs 14 s of stillness.
                if (settings.tricks() && still > 5 && sinceSpecial > 25 && model.clips.containsKey("special")) {
                    startScene("special");
                    sinceSpecial = 0;
                } else if (settings.tricks() && still > 14 && model.clips.containsKey("perch")) {
                    startScene("perch");
                }
            }
        }

        // ---- Where this cube should be standing/flying ----
        double gx = px, gy = py, gz = pz;
        // Facing front puts the follow spot ahead of the player.
        float dx = model.follow[0] * unit;
        // In front mode the pet always sits ahead of the player at 1.6 times the model's offset
        // depth, whatever the sign of that depth.
        float dz = (front ? Math.abs(model.follow[2]) * 1.6f : model.follow[2]) * unit;
        // Rotates the model-space offset by the player's body yaw into world x/z.
        gx += dx * Math.cos(playerA) + dz * Math.sin(playerA);
        gz += -dx * Math.sin(playerA) + dz * Math.cos(playerA);
        if (model.flies()) {
            gy = py + model.follow[1] * unit;
        } else {
            // Prefers the reported ground, then the last known ground, then the player's feet.
            gy = !Double.isNaN(ground) ? ground : !Double.isNaN(groundY) ? groundY : py;
        }
        if (staying && !Double.isNaN(stayX)) {
            gx = stayX;
            gz = stayZ;
            if (model.flies()) {
                gy = stayY;
            }
        }

        // Left behind: measured in 3D for flyers, and in the horizontal plus any
        // big height difference for walkers.
        boolean lost = !staying && (model.flies()
                ? dist(x, y, z, gx, gy, gz) > 24
                : dist(x, 0, z, gx, 0, gz) > 28 || Math.abs(gy - y) > 40);
        // Snaps instead of flying across when the pet is unplaced or has fallen 24 to 28 blocks
        // behind (40 vertically for walkers).
        if (Double.isNaN(goalX) || Double.isNaN(x) || lost) {
            x = gx; y = gy; z = gz; vx = vy = vz = 0;
            goalX = gx; goalY = gy; goalZ = gz;
        }

        // Chase the goal with a critically damped spring that also matches the
        // goal's own velocity. A teleport is not a velocity to chase.
        double stiffness = 3.4;
        // The goal's own velocity. Above 400 (20 b/s squared) it is treated as a teleport and
        // ignored.
        double wvx = (gx - goalX) / dt, wvy = (gy - goalY) / dt, wvz = (gz - goalZ) / dt;
        if (wvx * wvx + wvy * wvy + wvz * wvz > 400) { // > 20 b/s
            wvx = 0; wvy = 0; wvz = 0;
        }
        goalX = gx; goalY = gy; goalZ = gz;
        // Damping of 2*stiffness with spring stiffness^2 is critical, so the pet settles without
        // overshoot.
        vx += ((gx - x) * stiffness * stiffness + (wvx - vx) * 2 * stiffness) * dt;
        vy += ((gy - y) * stiffness * stiffness + (wvy - vy) * 2 * stiffness) * dt;
        vz += ((gz - z) * stiffness * stiffness + (wvz - vz) * 2 * stiffness) * dt;
        x += vx * dt;
        y += vy * dt;
        z += vz * dt;

        // Walkers don't float to a new height: they hop up and drop down. Flyers
        // keep the Y spring.
        if (!model.flies()) {
            // A climb of more than 6 blocks snaps instead of hopping.
            if (Double.isNaN(groundY) || gy - y > 6) {
                // No ground yet or a big climb: begin there, on the floor.
                y = gy;
                hopVy = 0;
                airborne = false;
            } else if (!airborne && gy > y + 0.05) {
                // A small rise is a jump whose apex just clears it.
                double apex = (gy - y) + 0.25 * size(unit);
                // Launch speed from v = sqrt(2·g·h). With a 1-block rise and a size of 1, the apex
                // is 1.25 and the speed is about 8.06 b/s.
                hopVy = Math.sqrt(2 * GRAVITY * apex);
                airborne = true;
            } else if (!airborne && gy < y - 0.05) {
                hopVy = 0; // stepping down is a fall
                airborne = true;
            }
            if (airborne) {
                hopVy -= GRAVITY * dt;
                y += hopVy * dt;
                if (hopVy < 0 && y <= gy) { // came back down through it: land
                    y = gy;
                    hopVy = 0;
                    airborne = false;
                }
            } else {
                y = gy; // on the floor, the floor is the height
            }
            groundY = gy;
            // Clearing vy keeps the spring from building up vertical speed while the hop logic
            // owns y.
            vy = 0; // altitude is the ground's, not the spring's
        }

        // ---- Where it's FACING: along its path when fast, else at the player ----
        double speed3 = Math.sqrt(vx * vx + vz * vz + (model.flies() ? vy * vy : 0));
        float speedPx = (float) (speed3 / unit);
        // Above 26 px/s for flyers or 10 for walkers, the pet faces along its path.
        float faceT = speedPx > (model.flies() ? 26 : 10)
                ? (float) Math.atan2(vx, vz) // nose along the path
                : staying ? (float) Math.atan2(px - x, pz - z) // watching you
                : playerA + 0.2f; // look where the player does, slightly off
        float d = angDiff(yaw, faceT);
        // Frame-rate independent smoothing: 1 - e^(-k·dt) gives the same turn over the same time
        // at any fps.
        float turn = 1f - (float) Math.exp(-dt * (model.flies() ? 4.5 : 7));
        yaw += d * turn;

        // ---- Banking: into a turn, scaled by how fast it's flying ----
        yawRate += ((d * turn / dt) - yawRate) * (1f - (float) Math.exp(-dt * 4f));
        // Bank is capped at ±0.85 rad. Walkers never roll.
        roll = model.flies() ? clamp(-yawRate * speedPx * 0.006f, -0.85f, 0.85f) : 0f;

        // ---- Pose: the idle/move blend, or the scene ----
        if (scene == null) {
            loopT += dt;
            sampleLoop(current, "idle", loopT);
            sampleLoop(other, "move", loopT);
            // Fliers need more speed before they blend into the move loop.
            float t = model.flies()
                    ? smooth((speedPx - 22f) / 40f)
                    : smooth((speedPx - 6f) / 18f);
            current.blendTowards(other, t);
            frame.identity()
                    .translate((float) (x - px), (float) (y - py), (float) (z - pz))
                    .rotateY(yaw).rotateZ(roll).scale(unit);
            fx.clear();
            addFx("idle", loopFrame("idle"), 1f - t);
            addFx("move", loopFrame("move"), t);
        } else {
            PetModel.Clip sc = model.clips.get(scene);
            float end = sc.seconds(model.fps);
            float t = sceneT;
            boolean rests = "perch".equals(scene) || "sleep".equals(scene);

            // Resting scenes keep moving. A clip with a calm range ping-pongs
            // through it once it has played that far.
            float[] calm = rests ? sc.calm() : null;
            if (calm != null) {
                // The calm range is in frames. After the first pass, time bounces back and forth
                // over that range with no seam.
                float lo = calm[0] / model.fps, span = (calm[1] - calm[0]) / model.fps;
                if (t > lo + span) {
                    float u = (t - lo - span) % (span * 2);
                    t = lo + (u < span ? span - u : u - span);
                }
                sampleScene(current, sc, t, end, -1);
            } else {
                if ("perch".equals(scene)) {
                    t = tail(t, end, 2.6f);
                } else if ("sleep".equals(scene)) {
                    t = tail(t, end, 2);
                }

                // The hold-rest seconds must match the tail() arguments just above, or the seam
                // blend samples the wrong time.
                sampleScene(current, sc, t, end, rests ? ("perch".equals(scene) ? 2.6f : 2f) : -1);
            }
            // Scenes play in the player's frame.
            frame.identity().rotateY(playerA).scale(unit);
            fx.clear();
            // Effects take the frame of the ping-ponged or looped time t, not raw sceneT.
            addFx(scene, (int) (t * model.fps), 1f);
        }

        finishPose(dt);
    }

    /** Fades this frame's effects in, moves the root into the pet's frame and
     *  glides from the previous pose. */
    private void finishPose(float dt) {
        // Effects fade in with the same curve as the pose glide.
        float fxFade = smooth(Math.min(1f, fade + dt / fadeTime));
        for (FxSource source : fx) {
            source.weight *= fxFade;
        }
        rel.translationRotateScale(current.rootP[0], current.rootP[1], current.rootP[2],
                current.rootQ[0], current.rootQ[1], current.rootQ[2], current.rootQ[3],
                current.rootS[0], current.rootS[1], current.rootS[2]);
        // Pre-multiplies frame into the root, so rootP/Q/S end up in the pet's player-relative
        // frame.
        frame.mul(rel, rel);
        rel.getTranslation(vt);
        rel.getUnnormalizedRotation(qt).normalize();
        rel.getScale(st);
        current.rootP[0] = vt.x;
        current.rootP[1] = vt.y;
        current.rootP[2] = vt.z;
        current.rootQ[0] = qt.x;
        current.rootQ[1] = qt.y;
        current.rootQ[2] = qt.z;
        current.rootQ[3] = qt.w;
        current.rootS[0] = st.x;
        current.rootS[1] = st.y;
        current.rootS[2] = st.z;
        // Advanced after the effect fade is computed, so both use the same value this frame.
        fade = Math.min(1f, fade + dt / fadeTime);
        if (fade < 1f) {
            from.blendTowards(current, smooth(fade));
            out.copyFrom(from);
            if (arc > 0f) {
                // The arc is 0 at the start and end of the glide and peaks halfway, for example
                // 0.45 at fade = 0.5 going to the shoulder.
                out.rootP[1] += arc * (float) Math.sin(Math.PI * fade); // hop arc
            }
        } else {
            out.copyFrom(current);
        }
    }

    // ================= Effects =================

    /** One active effect source: which clip, which frame, how much, and the
     *  matrix that maps clip space onto the current pet frame. */
    static final class FxSource {
        final PetModel.Clip clip;
        final int frame;
        float weight;
        final org.joml.Matrix4f space;

        FxSource(PetModel.Clip clip, int frame, float weight, org.joml.Matrix4f space) {
            this.clip = clip;
            this.frame = frame;
            this.weight = weight;
            this.space = space;
        }
    }

    /** Effect sources for the current frame. */
    final java.util.List<FxSource> fx = new java.util.ArrayList<>();
    private PetPose seam;

    private void addFx(String clip, int frameIndex, float weight) {
        PetModel.Clip c = model.clips.get(clip);
        if (c == null || weight <= 0.01f || !c.hasFx()) {
            return;
        }
        // The frame index is clamped into the clip's range, and the matrix is copied because frame
        // is reused.
        fx.add(new FxSource(c, Math.max(0, Math.min(c.frames - 1, frameIndex)), weight,
                new org.joml.Matrix4f(frame)));
    }

    /** The frame a loop clip is on at the current loop time. */
    private int loopFrame(String clip) {
        PetModel.Clip c = model.clips.get(clip);
        // Uses the same period as sampleLoop, so effects stay in step with the pose. A clip no
        // longer than SEAM gives a zero or negative period here.
        float end = c.seconds(model.fps) - SEAM;
        return (int) ((loopT % end) * model.fps);
    }

    /** Force a clip now. Ignored if it doesn't exist. */
    void play(String clip) {
        if (model.clips.containsKey(clip)) {
            startScene(clip);
        }
    }

    /** True while that clip is the one playing. */
    boolean busyWith(String clip) {
        return clip.equals(scene);
    }

    private void startScene(String name) {
        from.copyFrom(out); // glide from wherever we are
        fade = 0;
        // Going onto the shoulder is a longer glide with a hop arc.
        boolean toShoulder = "perch".equals(name);
        fadeTime = toShoulder ? 0.9f : FADE;
        arc = toShoulder ? 0.45f : 0f;
        scene = name;
        sceneT = 0;
    }

    private void startFollow(double px, double py, double pz) {
        from.copyFrom(out);
        fade = 0;
        // Coming off the shoulder or out of sleep is a longer glide with a hop arc.
        boolean offShoulder = "perch".equals(scene) || "sleep".equals(scene);
        fadeTime = offShoulder ? 0.7f : FADE;
        arc = offShoulder ? 0.3f : 0f;
        scene = null;
        // Resume following from where the root is right now; walkers keep their height.
        x = px + out.rootP[0];
        y = model.flies() ? py + out.rootP[1] : y;
        z = pz + out.rootP[2];
        vx = vy = vz = 0;
        still = 0;
    }

    // ================= Helpers =================

    /** Speed, stillness and inactivity come from the player, never from the pet. */
    private void trackPlayer(float dt, double px, double py, double pz, float headYaw) {
        if (!Double.isNaN(lastPx)) {
            double d = Math.sqrt((px - lastPx) * (px - lastPx) + (pz - lastPz) * (pz - lastPz)
                    + (py - lastPy) * (py - lastPy) * 0.3) / dt;
            // Smoothed toward the measured speed with a time constant of about 1/8 s.
            speed += (d - speed) * (1 - Math.exp(-dt * 8));
        }
        // A head turn over 0.02 rad resets afk but not still, so looking around wakes the pet
        // without counting as moving.
        boolean head = Math.abs(angDiff((float) Math.toRadians(lastYaw), (float) Math.toRadians(headYaw))) > 0.02f;
        still = speed > 0.6 ? 0 : still + dt;
        afk = speed > 0.6 || head ? 0 : afk + dt;
        lastPx = px; lastPy = py; lastPz = pz;
        lastYaw = headYaw;
    }

    /** Sample a loop clip and blend across its seam. */
    private void sampleLoop(PetPose into, String name, float t) {
        PetModel.Clip c = model.clips.get(name);
        float end = c.seconds(model.fps);
        float period = end - SEAM; // the clip holds SEAM of overlap
        // The clip's last SEAM seconds duplicate its start. In the first SEAM of each period, the
        // tail pose blends into the head pose.
        float u = t % period;
        into.sample(model, c, u * model.fps);
        if (u < SEAM) {
            seamPose().sample(model, c, (u + period) * model.fps);
            seamPose().blendTowards(into, u / SEAM);
            into.copyFrom(seamPose());
        }
    }

    /** {@code holdRest >= 0}: once the clip has played through, it loops from
     *  that second on, with the seam blended the same way as a loop clip. */
    private void sampleScene(PetPose into, PetModel.Clip c, float t, float end, float holdRest) {
        into.sample(model, c, t * model.fps);
        if (holdRest >= 0 && sceneT > end) {
            // The looping part runs from holdRest to the end, minus SEAM of overlap. With an end
            // of 6 and holdRest of 2, the period is 3.5.
            float period = end - holdRest - SEAM;
            float u = (sceneT - end) % period;
            if (u < SEAM) {
                seamPose().sample(model, c, (holdRest + u + period) * model.fps);
                seamPose().blendTowards(into, u / SEAM);
                into.copyFrom(seamPose());
            }
        }
    }

    private PetPose seamPose() {
        if (seam == null) {
            seam = new PetPose(model);
        }
        return seam;
    }

    /**
     * Time to sample in a resting scene: plays through once, then loops from
     * {@code loopStart} to the end.
     */
    private float tail(float t, float end, float loopStart) {
        if (t < end) {
            return t;
        }
        // Must match the period in sampleScene, so the sampled time and the seam blend line up.
        float period = end - loopStart - SEAM;
        return loopStart + (t - end) % period;
    }

    private static double dist(double ax, double ay, double az, double bx, double by, double bz) {
        return Math.sqrt((ax - bx) * (ax - bx) + (ay - by) * (ay - by) + (az - bz) * (az - bz));
    }

    private static float angDiff(float from, float to) {
        // Wraps to [-π, π], so the pet always turns the short way.
        float d = (float) ((to - from) % (2 * Math.PI));
        if (d > Math.PI) {
            d -= (float) (2 * Math.PI);
        }
        if (d < -Math.PI) {
            d += (float) (2 * Math.PI);
        }
        return d;
    }

    private static float smooth(float t) {
        t = clamp(t, 0, 1);
        // Smoothstep: 0.5 maps to 0.5, 0.25 maps to about 0.156, and the slope is zero at both
        // ends.
        return t * t * (3 - 2 * t);
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

}
