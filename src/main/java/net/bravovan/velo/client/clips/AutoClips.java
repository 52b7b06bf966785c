package net.bravovan.velo.client.clips;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.bravovan.velo.client.gui.media.MediaScreen;
import net.bravovan.velo.client.pvp.FightTracker;
import net.bravovan.velo.client.social.NotificationOverlay;

/**
 * <b>Auto-clips</b>: saves a clip for moments that deserve one - a finished
 * PvP fight you WON, and a victory title.
 *
 * <p>Requires Pro recording to be active. A 12-second cooldown keeps a burst of
 * events from producing several files.
 */
@Environment(EnvType.CLIENT)
public final class AutoClips {

    /** Title words that mean a win. */
    private static final String[] WIN_WORDS = {
            "victory", "you won", "you win", "winner", "#1", "1st place", "champion", "game won"};

    /**
     * The clip is saved 2.5 s after the last trigger, so the seconds after the kill or win are
     * recorded too.
     */
    private static final long DELAY_MILLIS = 2_500L;   // lets the clip include what follows the trigger
    private static final long COOLDOWN_MILLIS = 12_000L;

    /** Live toggles - read on every event, so a change takes effect instantly. */
    public static volatile boolean kills = true;
    public static volatile boolean wins = true;
    /** Auto-clip length in seconds. */
    public static volatile int length = 30;

    // A new trigger RESETS the delay, so one saved clip covers a run of kills.
    // A win replaces a queued kill.
    private static String pendingTrigger; // null = none armed
    private static FightTracker.Recap pendingRecap;
    private static long pendingAt;
    private static long lastSaved;

    private AutoClips() {
    }

    /** Wires the fight listener and the tick handler. */
    public static void register() {
        FightTracker.addListener(recap -> {
            if (kills && ProClipRecorder.active()
                    && FightTracker.Outcome.WON == recap.outcome()) {
                queue("kill", recap);
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
    }

    /** Checks an incoming title for win words (colour codes stripped, case ignored). */
    public static void onTitle(String title) {
        if (!wins || !ProClipRecorder.active() || title == null) {
            return;
        }
        // Drops each '§' plus the character after it, which removes colour and format codes before
        // matching.
        String t = title.replaceAll("§.", "").toLowerCase(Locale.ROOT).trim();
        for (String word : WIN_WORDS) {
            if (t.contains(word)) {
                queue("win", null);
                return;
            }
        }
    }

    /**
     * Synchronized with queue(), since fight and title events can arrive on other threads.
     */
    private static synchronized void tick() {
        if (pendingTrigger == null || System.currentTimeMillis() < pendingAt) {
            return;
        }
        String trigger = pendingTrigger;
        FightTracker.Recap recap = pendingRecap;
        // A trigger that arrives during the cooldown is consumed and discarded, not deferred.
        pendingTrigger = null;
        pendingRecap = null;
        if (System.currentTimeMillis() - lastSaved < COOLDOWN_MILLIS) {
            return; // still cooling down from the last saved clip
        }
        lastSaved = System.currentTimeMillis();
        // Show a toast once the clip is saved; clicking it opens the clip.
        ClipRecorder.save(trigger, recap, length, file -> {
            if (file != null) {
                NotificationOverlay.show(
                        new NotificationOverlay.Toast(
                                null, null, "win".equals(trigger) ? "Win clipped" : "Kill clipped",
                                length + " seconds - R-Shift > Clips to share it", 3_500L,
                                () -> class_310.method_1551()
                                        .method_1507(new MediaScreen(null, file)),
                                null, null));
            }
        });
    }

    private static synchronized void queue(String trigger, FightTracker.Recap recap) {
        // An armed win is never downgraded by a later kill, but every trigger still pushes the
        // deadline back.
        if (pendingTrigger == null || "win".equals(trigger)) {
            pendingTrigger = trigger;
            pendingRecap = recap;
        }
        pendingAt = System.currentTimeMillis() + DELAY_MILLIS;
    }
}
