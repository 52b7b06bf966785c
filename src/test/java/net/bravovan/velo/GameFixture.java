package net.bravovan.velo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import net.minecraft.class_310;
import net.minecraft.client.main.Session;

/**
 * The stand-in launcher, started once per test JVM: tests play launcher lines and read what they printed. What the
 * client logs while the launcher runs is caught with it, so a test can see an error that was logged, not thrown.
 */
public final class GameFixture {
    /**
     * One buffer takes the launcher's own output and, during a capture, System.err; each capture
     * starts it empty.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static Session game;
    private static String startOutput;

    private GameFixture() {}

    /** Starts the launcher the first time; returns what the start printed and logged. */
    public static synchronized String start() {
        // Only the first call starts the launcher; later calls get that first output again.
        if (game == null) {
            game = new Session(new PrintStream(OUT, true, StandardCharsets.UTF_8));
            startOutput = capture(game::start);
        }
        return startOutput;
    }

    /** Plays each line in order (starting the launcher first if needed); returns what they printed and logged. */
    public static synchronized String play(String... lines) {
        start();
        return capture(() -> {
            for (String line : lines) game.play(line);
        });
    }

    public static class_310 client() {
        start();
        return game.client();
    }

    /** Clicks the middle of the open screen's own button with that label (a frame must have placed it). */
    public static String press(String label) {
        net.minecraft.class_339 button = client().field_1755.method_25396().stream().filter(c -> c instanceof net.minecraft.class_4185 b
                && b.method_25369().getString().equals(label)).map(c -> (net.minecraft.class_339) c).findFirst().orElseThrow();
        // The centre is found by integer halves: a button at x 100 and width 150 is clicked at x
        // 175.
        return play("click " + (button.method_46426() + button.method_25368() / 2) + " " + (button.method_46427() + button.method_25364() / 2));
    }

    /** Drops the toasts earlier tests left showing: they sit over every screen's top right and take clicks there. */
    public static void clearToasts() {
        try {
            // Reads the overlay's private SHOWN list by name; if that field is renamed, this
            // throws IllegalStateException.
            java.lang.reflect.Field shown = net.bravovan.velo.client.social.NotificationOverlay.class.getDeclaredField("SHOWN");
            shown.setAccessible(true);
            java.util.List<?> toasts = (java.util.List<?>) shown.get(null);
            synchronized (toasts) {
                toasts.clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String capture(Runnable run) {
        PrintStream err = System.err;
        // Drops what the launcher wrote between captures, so the result holds this run only.
        OUT.reset();
        System.setErr(new PrintStream(OUT, true, StandardCharsets.UTF_8));
        try {
            run.run();
        } finally {
            // Restored even when the run throws, so later output goes to the usual stream.
            System.setErr(err);
        }
        String printed = OUT.toString(StandardCharsets.UTF_8);
        // Echoed so the test log still shows it.
        System.out.print(printed);
        return printed;
    }
}
