// Stand-in for the host game's net.minecraft.class_1132 (IntegratedServer): the open singleplayer world's save data.
package net.minecraft;

public class class_1132 {
    private final class_5219 saveProperties;

    public class_1132(class_5219 saveProperties) { this.saveProperties = saveProperties; }

    /** getSaveProperties() */
    public class_5219 method_27728() { return saveProperties; }

    /** The server worlds by dimension id and the tick manager: stored, set by the launcher or a test. */
    public final java.util.Map<class_2960, class_3218> worlds = new java.util.LinkedHashMap<>();
    public final class_8915 tickManager = new class_8915();
    /** Tasks handed to the server thread, run by runTasks() (the launcher's server tick, or a test). */
    public final java.util.Queue<Runnable> tasks = new java.util.ArrayDeque<>();

    /** getWorld(key) */
    public class_3218 method_3847(class_5321<class_1937> key) { return key == null ? null : worlds.get(key.method_29177()); }

    /** execute(task): queued for the server thread. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued server tasks (stand-in support for the launcher's server tick). */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** getTickManager() */
    public class_8915 method_54833() { return tickManager; }
}
