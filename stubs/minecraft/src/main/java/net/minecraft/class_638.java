// Stand-in for the host game's net.minecraft.class_638: only what the client code names; no game logic.
package net.minecraft;

public class class_638 extends class_1937 {
    /** Tasks queued to run once the chunk light is ready (stored). */
    private final java.util.Deque<Runnable> field_34804 = new java.util.ArrayDeque<>();
    public final class_269 scoreboard = new class_269();

    /** getScoreboard() */
    public class_269 method_8428() { return scoreboard; }

    /** getEntityById(id) */
    public class_1297 method_8469(int id) {
        for (class_1297 e : entities) if (e.id == id) return e;
        return null;
    }

    /** getPlayers() */
    public java.util.List<class_742> method_18456() {
        java.util.List<class_742> players = new java.util.ArrayList<>();
        for (class_1297 e : entities) if (e instanceof class_742 p) players.add(p);
        return players;
    }

    /** getPlayerByUuid(uuid) */
    public class_1657 method_18470(java.util.UUID uuid) {
        for (class_1297 e : entities) if (e instanceof class_1657 p && p.uuid.equals(uuid)) return p;
        return null;
    }

    /** getEntities() */
    public Iterable<class_1297> method_18112() { return entities; }
    /** getOtherEntities(except, box, predicate): stored entities inside the box. */
    public java.util.List<class_1297> method_8333(class_1297 except, class_238 box, java.util.function.Predicate<? super class_1297> predicate) {
        java.util.List<class_1297> out = new java.util.ArrayList<>();
        for (class_1297 e : entities) {
            if (e != except && box.method_1008(e.x, e.y, e.z) && predicate.test(e)) out.add(e);
        }
        return out;
    }
    /** Particles asked for, each {type, x, y, z}: recorded for the launcher. */
    public final java.util.List<Object[]> particles = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** addParticle(effect, x, y, z, vx, vy, vz) */
    public void method_8406(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) { particles.add(new Object[] {effect, x, y, z}); }

    /** The world border, weather and the loaded chunks' manager: stored, set by the launcher or a test. */
    public final class_2784 worldBorder = new class_2784();
    public final class_631 chunkManager = new class_631(this);

    /** getWorldBorder() */
    public class_2784 method_8621() { return worldBorder; }

    /** getChunkManager() */
    public class_631 method_2935() { return chunkManager; }

    /** The lighting provider and whether it rains: stored. */
    public class_3568 lightingProvider;
    /**
     * isRaining returns this flag as is. The game's world reports rain only when the rain gradient
     * exceeds 0.2.
     */
    public boolean raining;

    /** getLightingProvider() */
    public class_3568 method_22336() { return lightingProvider; }

    /** isRaining() / getRainGradient(delta) / getThunderGradient(delta) */
    public boolean method_8419() { return raining; }
    /**
     * delta is ignored here. The game blends the previous and current gradient by it.
     */
    public float method_8430(float delta) { return rainGradient; }
    public float method_8478(float delta) { return thunderGradient; }

    /** getRegularEntityCount(): the stored entities. */
    public int method_18120() { return entities.size(); }

    /** setTime(time, timeOfDay, shouldTickTimeOfDay) */
    public void method_29089(long time, long timeOfDay, boolean shouldTickTimeOfDay) {
        this.time = time;
        this.timeOfDay = timeOfDay;
    }
}
