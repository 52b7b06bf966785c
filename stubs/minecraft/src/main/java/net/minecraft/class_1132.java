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

    /** Open to LAN, its port (-1 = closed), default game mode, who is in: stored, set by the launcher or a test. */
    public boolean published;
    public int port = -1;
    public class_1934 defaultGameMode = class_1934.field_9215;
    public boolean lanCheats;
    public java.nio.file.Path worldDir;
    public final class_2170 commandManager = new class_2170();
    public final class_2168 commandSource = new class_2168();
    public final class_3324 playerManager = new class_3324();

    /** isRemote(): opened to LAN. */
    public boolean method_3860() { return published; }

    /** getServerPort() */
    public int method_3756() { return port; }

    /** getDefaultGameMode() */
    public class_1934 method_3790() { return defaultGameMode; }

    /** openToLan(mode, cheats, port): records the opening; true as the real one answers once listening. */
    public boolean method_3763(class_1934 mode, boolean cheats, int port) {
        // The mode is ignored and this never fails, unlike the game, which returns false when the
        // port cannot be bound.
        this.published = true;
        this.port = port;
        this.lanCheats = cheats;
        return true;
    }

    /** getCommandManager() / getCommandSource() */
    public class_2170 method_3734() { return commandManager; }

    public class_2168 method_3739() { return commandSource; }

    /** getPlayerManager() */
    public class_3324 method_3760() { return playerManager; }

    /** getSavePath(path): inside the stored world folder. */
    public java.nio.file.Path method_27050(class_5218 path) { return worldDir == null ? null : worldDir.resolve(path.relative); }

    /** getTickManager() */
    public class_8915 method_54833() { return tickManager; }
}
