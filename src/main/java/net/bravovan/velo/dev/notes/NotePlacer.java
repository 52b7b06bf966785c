package net.bravovan.velo.dev.notes;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.client.util.Keys;
import net.bravovan.velo.dev.bridge.VeloBridgeClient;
import net.bravovan.velo.dev.storage.StorageMc;

import org.lwjgl.glfw.GLFW;

/**
 * Drag-to-place mode. While active, a copy of the note follows the crosshair:
 * flat against a wall when one is aimed at, otherwise held out from whatever
 * surface is hit (or in front of the player when nothing is), and it can be
 * resized and turned with the arrow keys until it is placed or cancelled.
 */
@Environment(EnvType.CLIENT)
public final class NotePlacer {
    private NotePlacer() {}

    /**
     * Null whenever no placement is running; every tick and HUD path checks this first.
     */
    private static Note moving;
    /** The note as it was before this placement. */
    private static Note original;
    private static Consumer<Note> placed;
    private static Runnable cancelled;
    /**
     * Last seen key state per slot for pressed(); slots 0 to 6 are used, one per key.
     */
    private static final boolean[] WAS = new boolean[8];

    public static boolean active() {
        return moving != null;
    }

    public static Note moving() {
        return moving;
    }

    /**
     * Any placement already running is replaced without its cancel callback being run.
     */
    public static void start(Note note, Consumer<Note> onPlaced, Runnable onCancel) {
        original = note;
        // The copy is what moves, so the caller's note stays untouched until placed is called.
        moving = note.copy();
        placed = onPlaced;
        cancelled = onCancel;
        for (int i = 0; i < WAS.length; i++) WAS[i] = true; // keys already held don't count as a press
        class_310.method_1551().method_1507(null); // release any open screen so input reaches us
    }

    static void tick() {
        if (moving == null) return;
        // Opening any screen or losing the player ends the placement as a cancel.
        if (ClientCompat.currentScreen() != null || class_310.method_1551().field_1724 == null) {
            cancel();
            return;
        }
        follow();
        // Steps of 0.1 are rounded to one decimal so repeated presses don't drift, capped at 2.5;
        // 1.0 becomes 1.1.
        if (pressed(0, GLFW.GLFW_KEY_UP)) moving.size = Math.min(2.5, Math.round((moving.size + 0.1) * 10) / 10.0);
        // Floor of 0.4, rounded the same way.
        if (pressed(1, GLFW.GLFW_KEY_DOWN)) moving.size = Math.max(0.4, Math.round((moving.size - 0.1) * 10) / 10.0);
        if (pressed(2, GLFW.GLFW_KEY_LEFT)) turn(-15);
        if (pressed(3, GLFW.GLFW_KEY_RIGHT)) turn(15);
        if (pressed(4, GLFW.GLFW_KEY_G)) {
            moving.face = !moving.face;
            // Switching to fixed takes the player's current heading so the note doesn't snap to a
            // stale yaw.
            if (!moving.face) moving.yaw = playerYaw();
        }
        // Non-short-circuit "|" so the use click is always consumed, even when Enter was pressed
        // this tick.
        if (pressed(5, GLFW.GLFW_KEY_ENTER) | NotesMc.consumeUse()) {
            String refused = serverRefuses(moving);
            if (refused != null) {
                VeloBridgeClient.serverNotice("Notes", refused);
                // A refusal keeps the placement running so the player can move and try again.
                return;
            }
            Note done = moving;
            // Cleared before the callback so a callback that starts a new placement isn't wiped
            // out afterwards.
            moving = null;
            if (placed != null) placed.accept(done);
            return;
        }
        // Non-short-circuit "|" again so a queued attack click never leaks into the next tick.
        if (pressed(6, GLFW.GLFW_KEY_BACKSPACE) | NotesMc.consumeAttack()) cancel();
    }

    /**
     * Why the server would refuse this placement, or null when it fits.
     *
     * Checks whether notes are allowed at the spot, and the per-player note
     * limit: the player's own notes on this server are counted, unless the
     * note being placed is already one of them.
     */
    private static String serverRefuses(Note note) {
        if (!VeloBridgeClient.notesAllowedAt(note.x, note.z)) return "Notes can't be placed here.";
        int limit = VeloBridgeClient.notesLimit();
        // A limit of zero or less means no limit; without an original there is nothing to count
        // against.
        if (limit > 0 && original != null) {
            String me = NotesMc.myName();
            List<Note> mine = NoteStore.onServer().stream()
                    .filter(n -> me != null && me.equalsIgnoreCase(n.ownerName))
                    .toList();
            // Moving a note the player already owns here doesn't add one, so it passes even at the
            // limit.
            boolean alreadyPlaced = mine.stream().anyMatch(n -> n.id != null && n.id.equals(original.id));
            if (!alreadyPlaced && mine.size() >= limit)
                return "You can place up to " + limit + " notes on this server.";
        }
        return null;
    }

    private static void cancel() {
        moving = null;
        // The cancel callback runs as a later client task, not from inside this tick.
        if (cancelled != null) {
            Runnable run = cancelled;
            // Cleared before scheduling so the callback runs at most once per placement.
            cancelled = null;
            class_310.method_1551().execute(run);
        }
    }

    private static void turn(double degrees) {
        if (moving.face) {
            moving.face = false;
            moving.yaw = playerYaw();
        }
        // Keeps yaw in [0, 360): 10 - 15 gives -5, then (-5 + 360) % 360 = 355.
        moving.yaw = ((moving.yaw + degrees) % 360 + 360) % 360;
    }

    private static double playerYaw() {
        double[] pos = StorageMc.playerPos();
        // Index 3 of the position array is taken as yaw; with no position the yaw falls back to 0.
        return pos == null ? 0 : pos[3];
    }

    /**
     * Position the note where the crosshair aims: flat against a wall, or held
     * out from the surface that is hit; with nothing in reach, three blocks out
     * along the look direction.
     */
    private static void follow() {
        double[] eye = NotesMc.eye();
        if (eye == null) return;
        // The argument 7 is the reach; past it the note floats three blocks along the look
        // direction.
        NotesMc.Aim aim = NotesMc.aim(7);
        if (aim == null) {
            moving.x = eye[0] + eye[3] * 3;
            moving.y = eye[1] + eye[4] * 3;
            moving.z = eye[2] + eye[5] * 3;
            return;
        }
        // On a wall the note sits just off the surface; otherwise it is held
        // further out, and on top of a floor it is lifted by its size.
        boolean wall = aim.ny() == 0;
        // A note set to face the player is never stuck flat on a wall.
        if (!moving.face && wall) {
            moving.x = aim.x() + aim.nx() * 0.04;
            moving.y = aim.y();
            moving.z = aim.z() + aim.nz() * 0.04;
            // Turn the note to face out along the wall's normal.
            moving.yaw = Math.toDegrees(Math.atan2(aim.nx(), -aim.nz()));
            return;
        }
        // Only upward surfaces lift the note, by 0.75 of its size, so a size 2.0 note rises 1.5
        // blocks.
        double lift = aim.ny() > 0 ? 0.75 * moving.size : 0;
        moving.x = aim.x() + aim.nx() * 0.55;
        moving.y = aim.y() + aim.ny() * 0.2 + lift;
        moving.z = aim.z() + aim.nz() * 0.55;
    }

    private static boolean pressed(int slot, int key) {
        boolean down = Keys.isKeyDown(key);
        // True only on the tick the key goes down, not while it is held.
        boolean edge = down && !WAS[slot];
        WAS[slot] = down;
        return edge;
    }

    /** Shows the placement keys near the bottom of the screen. */
    static void renderHud(class_332 context) {
        if (moving == null) return;
        class_327 renderer = class_310.method_1551().field_1772;
        int sw = context.method_51421();
        int sh = context.method_51443();

        String[] lines = {
                "Right click: put it here   -   Left click: cancel",
                "Up / Down: size " + Math.round(moving.size * 100) + "%   -   Left / Right: turn"
                        + "   -   G: " + (moving.face ? "faces you" : "fixed"),
        };
        int w = 0;
        for (String line : lines) w = Math.max(w, renderer.method_27525(MenuKit.ui(line)));
        // The box is the widest line plus 8 pixels each side, centred horizontally.
        int x = sw / 2 - w / 2 - 8;
        int y = sh - 86;
        VeloDraw.fillRounded(context, x, y, w + 16, 30, 8, 0xC0101218);
        for (int i = 0; i < lines.length; i++) {
            class_2561 text = MenuKit.ui(lines[i]);
            MenuKit.text(context, renderer, text,
                    sw / 2 - renderer.method_27525(text) / 2, y + 6 + i * 11, i == 0 ? 0xFFFFFFFF : 0xFFB8C0CC);
        }
    }

    /** The note as it was when this placement started. */
    static Note original() {
        return original;
    }
}
