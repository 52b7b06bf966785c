package net.bravovan.velo.client.modules.queue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Background queue sessions: servers you wait in line for while doing something else. Other
 * features can hold the queue (Rewind does while it plays back) through {@link #suspended}.
 */
@Environment(EnvType.CLIENT)
public final class BackgroundQueueManager {

    /** One waiting session: the server, when it started, and its last known place in line (-1 unknown). */
    public record Session(String id, String server, long startedAt, int position) {}

    /** True while the queue must not act. */
    public static BooleanSupplier suspended = () -> false;

    /**
     * Copy-on-write lets readers iterate while another thread removes entries, with no locking.
     */
    private static final List<Session> SESSIONS = new CopyOnWriteArrayList<>();

    private BackgroundQueueManager() {}

    /** The sessions waiting now, oldest first. */
    public static List<Session> sessions() {
        // A frozen copy. Later changes do not show up in it.
        return List.copyOf(SESSIONS);
    }

    /** Leaves a server's queue. */
    public static void cancel(String id) {
        // An unknown id removes nothing.
        SESSIONS.removeIf(s -> s.id().equals(id));
    }
}
