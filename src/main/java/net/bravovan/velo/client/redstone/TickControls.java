package net.bravovan.velo.client.redstone;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_8915;
import net.bravovan.velo.client.modules.redstone.TickJournal;

/**
 * Freeze / step / rewind / sprint for the world, driven through the integrated server's
 * tick manager. While frozen outside replay, each tick is recorded in the TickJournal so
 * stepping back can rewind it.
 */
@Environment(EnvType.CLIENT)
public final class TickControls {

    private static boolean frozen;
    private static boolean replay;
    // Frames the step / back key has been held, for auto-repeat.
    private static int stepHeld;
    private static int backHeld;

    private static boolean playing;
    private static long stepped;

    private static boolean applied;

    private TickControls() {
    }

    public static boolean frozen() {
        return frozen;
    }

    /** Whether held playback currently lets the frozen world run. */
    public static boolean playing() {
        return playing;
    }

    /** Ticks advanced since freezing. */
    public static long stepped() {
        return stepped;
    }

    public static void toggleFreeze() {
        setFrozen(!frozen);
    }

    public static void setFrozen(boolean on) {
        if (on && !RedstoneMode.canEdit()) {
            RmState.error("Freezing needs singleplayer creative");
            return;
        }
        frozen = on;
        stepped = 0;
        playing = false;
        apply();
        RmState.info(on ? "World frozen - \u2192 step, \u2190 back, \u2191 play (Shift: sprint), \u2193 rewind 1s"
                : "World running");
    }

    /** Replay keeps the world frozen while it is on, without journaling. */
    static void setReplay(boolean on) {
        replay = on;
        apply();
    }

    /** The server-side freeze + the per-tick recording, both derived: frozen or in replay. */
    private static void apply() {
        // The server is frozen in either mode, but ticks are only recorded when frozen outside
        // replay, so replaying never records itself.
        boolean want = frozen || replay;
        boolean journal = frozen && !replay;
        if (journal != TickJournal.enabled) {
            // The journal is cleared whenever recording starts or stops, so old ticks are never
            // rewound into a new session.
            TickJournal.clear();
            TickJournal.enabled = journal;
        }
        // The server is only contacted when the wanted freeze state really changes.
        if (want != applied) {
            applied = want;
            server(manager -> {
                // Sprinting is stopped before unfreezing so the world does not keep racing after
                // freeze ends.
                if (!want) stopSprint(manager);
                setFrozen(manager, want);
            });
        }
    }

    public static void exit() {
        frozen = false;
        replay = false;
        playing = false;
        TickJournal.enabled = false;
        TickJournal.clear();
        // Only reset the server if this class froze it.
        if (applied) {
            applied = false;
            server(manager -> {
                stopSprint(manager);
                setFrozen(manager, false);
            });
        }
    }

    private static boolean shift() {
        return RmKeys.shift();
    }

    /** Per-client-tick handling of the step, back, rewind and play keys. */
    public static void tick(int sprintTicks) {
        if (frozen && !replay) {
            TickJournal.radius = 32;
            TickJournal.maxTicks = 1200;
            // Each press steps 1 tick, or 10 with Shift, and restarts the hold counter so
            // auto-repeat waits again.
            while (RmKeys.STEP.method_1436()) { step(shift() ? 10 : 1); stepHeld = 0; }
            // After being held more than 6 client ticks, the key steps one tick on every further
            // client tick.
            if (RmKeys.STEP.method_1434() && ++stepHeld > 6) step(1);
            else if (!RmKeys.STEP.method_1434()) stepHeld = 0;
            while (RmKeys.BACK.method_1436()) { rewind(shift() ? 10 : 1); backHeld = 0; }
            if (RmKeys.BACK.method_1434() && ++backHeld > 6) rewind(1);
            else if (!RmKeys.BACK.method_1434()) backHeld = 0;
            while (RmKeys.REWIND.method_1436()) rewind(20); // 1 second
            // Shift+Play sprints; plain play is handled as held playback below.
            while (RmKeys.PLAY.method_1436()) {
                // Plain presses are dropped here because holding Play is read from the key state
                // below.
                if (!shift()) continue;
                server(manager -> sprint(manager, sprintTicks));
                stepped += sprintTicks;
            }
            boolean wantPlay = RmKeys.PLAY.method_1434() && !shift();
            if (wantPlay != playing) {
                playing = wantPlay;
                // Held playback unfreezes the server only while Play stays down, and freezes it
                // again when released.
                server(manager -> setFrozen(manager, !wantPlay));
            }
            // Counts roughly one tick per client tick during playback, as an estimate.
            if (playing) stepped++;
        } else {
            // Not stepping: drain presses so they don't fire later.
            RmKeys.drain(RmKeys.STEP, RmKeys.BACK, RmKeys.REWIND);
            // During replay, Play is left untouched so the replay can read it.
            if (!replay) RmKeys.drain(RmKeys.PLAY);
        }
    }

    public static void step(int ticks) {
        stepped += ticks;
        server(manager -> step(manager, ticks));
    }

    public static void rewind(int ticks) {
        server(manager -> {
            // The loop body is empty on purpose: each condition check rewinds one recorded tick,
            // and it stops early when the journal runs out.
            for (int i = 0; i < ticks && TickJournal.rewindRecorded(); i++) {
            }
        });
        // The counter never goes below zero, even when fewer ticks were recorded than asked for.
        stepped = Math.max(0, stepped - ticks);
    }

    // The tick manager belongs to the integrated server, so changes run on the server thread.
    static void server(Consumer<class_8915> action) {
        class_1132 server = class_310.method_1551().method_1576();
        // Does nothing without an integrated server, such as in multiplayer.
        if (server != null) server.execute(() -> action.accept(server.method_54833()));
    }

    private static void setFrozen(class_8915 manager, boolean frozen) {
        manager.method_54675(frozen);
    }

    private static void step(class_8915 manager, int ticks) {
        manager.method_54672(ticks);
    }

    private static void sprint(class_8915 manager, int ticks) {
        manager.method_54677(ticks);
    }

    private static void stopSprint(class_8915 manager) {
        manager.method_54678();
    }
}
