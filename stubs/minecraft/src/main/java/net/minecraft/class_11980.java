// Stand-in for the host game's net.minecraft.class_11980: only what the client code names; no game logic.
package net.minecraft;

public class class_11980 {
    /** A queued packet handling task. */
    public static class class_11981 {
        private final Runnable task;

        public class_11981(Runnable task) { this.task = task; }

        /** handle() */
        private void method_74450() { task.run(); }
    }

    /** The queued tasks, the thread that runs them and the running flag (stored). */
    private final java.util.Queue<Runnable> field_62768 = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private final Thread field_62769 = Thread.currentThread();
    private boolean field_62770;
}
