package net.bravovan.velo.dev.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;

/**
 * Cinematic camera flights. The server sends a spline of camera points + timing;
 * we animate the player's CAMERA only along it, with optional letterbox and
 * movement-key suppression.
 */
@Environment(EnvType.CLIENT)
public final class BridgeCutscene {

    @Environment(EnvType.CLIENT)
    record Scene(String id, double[][] points, long start, long millis,
                 boolean letterbox, boolean lock, String title, String subtitle) {}

    static volatile Scene scene;
    // Time the last scene ended.
    static volatile long endedAt;

    private BridgeCutscene() {}

    /** {@code { id, points: [[x,y,z,yaw,pitch]], duration, letterbox, lock, title, subtitle }} */
    static void start(JsonObject m) {
        if (!ServerHudModule.cutscenes()) return;
        JsonArray pts = m.has("points") && m.get("points").isJsonArray()
            ? m.getAsJsonArray("points") : new JsonArray();
        // At least two points are needed for one segment; any malformed point drops the whole
        // message and leaves the current scene unchanged.
        if (pts.size() < 2 || pts.size() > 200) return;
        double[][] p = new double[pts.size()][5];
        for (int i = 0; i < pts.size(); i++) {
            if (!pts.get(i).isJsonArray()) return;
            JsonArray a = pts.get(i).getAsJsonArray();
            if (a.size() < 5) return;
            for (int k = 0; k < 5; k++) {
                double v = a.get(k).getAsDouble();
                if (!Double.isFinite(v)) return;
                p[i][k] = v;
            }
        }
        // Unwrap yaw into continuous space: authored points commonly sweep >180°
        // (e.g. 170° → -170°), and naive interpolation would spin the WRONG way
        // around the horizon. Each yaw nudges toward its neighbour the short way.
        for (int i = 1; i < p.length; i++) {
            double d = p[i][3] - p[i - 1][3];
            // Jumps of 360 or more are first reduced with the sign kept, e.g. 730 becomes 10,
            // before the half-turn wrap below.
            if (Math.abs(d) >= 360) {
                d %= 360;
                p[i][3] = p[i - 1][3] + d;
            }
            while (d > 180) { p[i][3] -= 360; d -= 360; }
            while (d < -180) { p[i][3] += 360; d += 360; }
        }
        scene = new Scene(str(m, "id"), p, System.currentTimeMillis(),
            (long) Math.max(1000, Math.min(600000, m.has("duration") ? m.get("duration").getAsDouble() : 10000)),
            !m.has("letterbox") || m.get("letterbox").getAsBoolean(),
            !m.has("lock") || m.get("lock").getAsBoolean(),
            str(m, "title"), str(m, "subtitle"));
    }

    /** Ends the scene; optionally reports back to the server. */
    static void stop(boolean tellServer) {
        Scene s = scene;
        if (s == null) return;
        scene = null;
        // last keeps the ended scene and endedAt its end time, readable after scene is null.
        last = s;
        endedAt = System.currentTimeMillis();
        if (tellServer) {
            JsonObject done = new JsonObject();
            done.addProperty("t", "cutscene_done");
            done.addProperty("id", s.id());
            BridgeNet.send(done.toString());
        }
    }

    static volatile Scene last;

    /** Ends the scene when its time is up; releases movement keys while a locked scene runs. */
    static void tick() {
        Scene s = scene;
        if (s == null) return;
        // Ending on elapsed time rather than progress() reaching 1 also sends cutscene_done to the
        // server; stop(true) clears scene, so this fires once per scene.
        if (System.currentTimeMillis() - s.start() >= s.millis()) { stop(true); return; }
        // While lock is set, key state is released every tick so held movement keys do not carry
        // through the flight.
        if (s.lock()) class_304.method_1437();
    }

    /** 0..1 along the current scene, or -1 if none. */
    static float progress() {
        Scene s = scene;
        return s == null ? -1f : Math.min(1f, (System.currentTimeMillis() - s.start()) / (float) s.millis());
    }

    /** Returns {x,y,z,yaw,pitch} while a scene runs, else null. */
    public static double[] camera() {
        Scene s = scene;
        if (s == null) return null;
        double t = Math.min(1, (System.currentTimeMillis() - s.start()) / (double) s.millis());
        // Smoothstep keeps t in 0..1 and maps 0.5 to 0.5, e.g. 0.25 becomes 0.15625.
        t = t * t * (3 - 2 * t); // smoothstep: ease in/out across the whole flight
        double[][] p = s.points();
        double f = t * (p.length - 1);
        // Clamping to length-2 makes t = 1 land on the last segment with u = 1, so p2 is the final
        // point instead of indexing past the end.
        int i = Math.min(p.length - 2, (int) Math.floor(f));
        double u = f - i;
        // At the ends the missing neighbour is replaced by the endpoint itself, which flattens the
        // curve's tangent there.
        double[] p0 = p[Math.max(0, i - 1)], p1 = p[i], p2 = p[i + 1], p3 = p[Math.min(p.length - 1, i + 2)];
        double[] out = new double[5];
        for (int k = 0; k < 5; k++) out[k] = catmull(p0[k], p1[k], p2[k], p3[k], u);
        // Pitch is clamped after interpolation because Catmull-Rom can overshoot the input points.
        out[4] = Math.max(-90, Math.min(90, out[4]));
        return out;
    }

    private static double catmull(double a, double b, double c, double d, double u) {
        double u2 = u * u, u3 = u2 * u;
        return 0.5 * ((2 * b) + (-a + c) * u + (2 * a - 5 * b + 4 * c - d) * u2 + (-a + 3 * b - 3 * c + d) * u3);
    }

    private static String str(JsonObject m, String k) {
        return m.has(k) && m.get(k).isJsonPrimitive() ? m.get(k).getAsString() : "";
    }
}
