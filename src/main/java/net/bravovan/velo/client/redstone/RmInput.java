/*
 * Routes keyboard, mouse and wheel input to the redstone editing mode, one tick at a time and
 * through the click and scroll hooks. Each tick, tick() advances the analysis, placement, timeline
 * and wiring helpers, then turns key presses and polled key edges into tool changes, edits and
 * toggles. The onAttack, onUse and onPick hooks and the registered scroll handler read and change
 * the shared RmState fields such as the corners, the tool, the paste flags, the move offset and
 * the stack counts. Clicks and keys only act while the mode is active and no screen is open. Most
 * edits also need a tool to be held.
 */
package net.bravovan.velo.client.redstone;

import java.util.Arrays;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.bravovan.velo.client.addon.ScrollHandlers;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.client.util.Keys;

/**
 * Tick driven input handling.
 */
public final class RmInput {

    /**
     * Ctrl+letter shortcuts, polled by raw key code as key edges.
     */
    private static final char[] CTRL_KEYS = { 'C', 'X', 'V', 'Y', 'Z', 'L' };
    /**
     * Previous down state of each letter, indexed in parallel with CTRL_KEYS, so a shortcut fires
     * once per press rather than on every tick it is held.
     */
    private static final boolean[] WAS_DOWN = new boolean[CTRL_KEYS.length];
    /**
     * Previous down states of the delete, enter and backspace keys, kept for the same edge
     * detection as WAS_DOWN.
     */
    private static boolean deleteDown, enterDown, backspaceDown;

    /**
     * Set on the first tick so the scroll handler pair is registered with ScrollHandlers exactly
     * once.
     */
    private static boolean scrollRegistered;

    private RmInput() {}

    /** Runs every client tick. */
    public static void tick() {
        // Registration is done lazily here rather than at load, and the flag is set before the
        // call, so a repeat attempt cannot happen on later ticks.
        if (!scrollRegistered) {
            scrollRegistered = true;
            ScrollHandlers.register(RmInput::wantsScroll, RmInput::onScroll);
        }

        DustAnalyzer.tick();
        ClockTracker.tick();
        RedstoneMode.tickSlot();

        if (!RedstoneMode.active()) {
            // drain is called on every mode key before returning, so none of the press loops below
            // runs while the mode is off.
            RmKeys.drain(RmKeys.CURSOR, RmKeys.FREEZE, RmKeys.HIDE, RmKeys.RECORD,
                    RmKeys.CANCEL_JOB, RmKeys.TOOL_SELECT, RmKeys.TOOL_MOVE, RmKeys.TOOL_COPY,
                    RmKeys.TOOL_STACK, RmKeys.TOOL_WIRE, RmKeys.TOOL_WATER,
                    RmKeys.STEP, RmKeys.BACK, RmKeys.PLAY, RmKeys.REWIND);
            return;
        }

        guardPick();
        RmAnalysis.tick();
        Placements.tick();
        Timeline.tick();
        Wiring.tick();

        boolean inScreen = ClientCompat.currentScreen() != null;

        // The cursor key is held mode: a tap (released with no scroll used) opens the cursor screen.
        boolean alt = RmKeys.CURSOR.method_1434();
        // On the tick the cursor key goes down, the scroll flag resets, so only scrolls during
        // this hold can stop the screen from opening.
        if (alt && !altDown) {
            altScrolled = false;
        }
        if (!alt && altDown && !altScrolled && !inScreen) {
            class_310.method_1551().method_1507(new RmCursorScreen());
        }
        altDown = alt;
        // The cursor key is read only through its held state, so its queued presses are drained
        // each tick and never pile up.
        RmKeys.drain(RmKeys.CURSOR);

        // Everything below needs the world view, so click-driven keys stay queued while a screen
        // is open and are handled once it closes. An Enter still down when the screen closes,
        // such as the press that closed it, counts as already pressed and confirms nothing.
        if (inScreen) {
            enterDown = true;
            return;
        }

        // Tick controls only run while no replay is open.
        if (!Timeline.replayOpen()) {
            TickControls.tick(200);
        }

        // Each loop runs while method_1436 reports true, so two presses queued in one tick toggle
        // twice.
        while (RmKeys.FREEZE.method_1436()) {
            TickControls.toggleFreeze();
        }
        while (RmKeys.HIDE.method_1436()) {
            RedstoneMode.toggleOverlay();
        }
        while (RmKeys.RECORD.method_1436()) {
            Timeline.toggle();
        }
        while (RmKeys.CANCEL_JOB.method_1436()) {
            RmJobs.cancelCurrent();
        }

        toolKey(RmKeys.TOOL_SELECT, RmState.Tool.SELECT);
        toolKey(RmKeys.TOOL_MOVE, RmState.Tool.MOVE);
        toolKey(RmKeys.TOOL_COPY, RmState.Tool.COPY);
        toolKey(RmKeys.TOOL_STACK, RmState.Tool.STACK);
        toolKey(RmKeys.TOOL_WIRE, RmState.Tool.WIRE);
        toolKey(RmKeys.TOOL_WATER, RmState.Tool.WATER);

        // Ctrl shortcuts and edit keys, read as polled key edges while a tool is held;
        // Ctrl+L also works without a tool.
        boolean held = RedstoneMode.toolHeld();
        boolean ctrl = RmKeys.ctrl();
        // WAS_DOWN is updated even when Ctrl is up or no tool is held, so a letter already down
        // when Ctrl is pressed does not fire; only a fresh letter press while Ctrl is down counts.
        for (int i = 0; i < CTRL_KEYS.length; i++) {
            boolean down = Keys.isKeyDown(Keys.letter(CTRL_KEYS[i]));
            boolean file = CTRL_KEYS[i] == 'L';
            if (down && !WAS_DOWN[i] && ctrl && (held || file)) {
                RmInput.onCtrl(CTRL_KEYS[i]);
            }
            WAS_DOWN[i] = down;
        }

        // The edge state below is stored whether or not a tool is held, so picking up a tool while
        // the key is down does not trigger it.
        boolean delete = Keys.isKeyDown(261);
        if (delete && !deleteDown && held) {
            RmOps.erase();
        }
        deleteDown = delete;
        boolean enter = Keys.isKeyDown(257);
        if (enter && !enterDown && held) {
            confirm();
        }
        enterDown = enter;
        boolean backspace = Keys.isKeyDown(259);
        if (backspace && !backspaceDown && held) {
            cancelOrClear();
        }
        backspaceDown = backspace;
    }

    /**
     * Drains every queued press of the key, and each one selects the same tool, so the repeats
     * change nothing.
     */
    private static void toolKey(class_304 key, RmState.Tool tool) {
        while (key.method_1436()) {
            RedstoneMode.selectTool(tool);
        }
    }

    /** Ctrl+letter shortcuts. */
    private static void onCtrl(char key) {
        switch (key) {
            case 'C' -> RmOps.copy(false);
            case 'X' -> RmOps.copy(true);
            case 'V' -> startPaste();
            case 'Z' -> RmOps.undo();
            case 'Y' -> RmOps.redo();
            case 'L' -> class_310.method_1551().method_1507(new SchematicPickScreen(null));
            default -> {}
        }
    }

    /** Opens the save screen for the selection, or asks for a selection first. */
    public static void saveSelection() {
        if (RmState.hasSelection()) {
            class_310.method_1551().method_1507(new SchematicSaveScreen());
        } else {
            RedstoneMode.selectTool(RmState.Tool.SELECT);
            RmState.error("Select an area first - left click one corner, right click the other");
        }
    }

    /** Enter paste mode with the clipboard. */
    public static void startPaste() {
        if (!RedstoneMode.canEdit()) {
            RmState.error("Pasting needs singleplayer creative");
            return;
        }
        if (RmOps.clipboard() == null) {
            RmState.error("Clipboard is empty - copy a selection first (Ctrl+C)");
            return;
        }
        RmState.pasting = true;
        RmState.pasteRotation = 0;
        RmState.pasteMirror = false;
        RmState.info("Aim and left click to paste  ·  Shift+scroll rotates  ·  right click cancels");
    }

    /** The closest look face as a face code. */
    static int lookFace() {
        double[] look = RmWorld.eyeAndLook();
        if (look == null) {
            return 2;
        }
        double ax = Math.abs(look[3]);
        double ay = Math.abs(look[4]);
        double az = Math.abs(look[5]);
        if (ay >= ax && ay >= az) {
            return look[4] > 0 ? 1 : 0;
        }
        if (ax >= az) {
            return look[3] > 0 ? 5 : 4;
        }
        return look[5] > 0 ? 3 : 2;
    }

    /** Where the held clipboard would land, or null without a clip or a looked block. */
    static int[] pasteOrigin(Clip clip) {
        int[] look = RmWorld.lookedBlock(128);
        if (clip == null || look == null) {
            return null;
        }
        int[] d = RmWorld.faceOffset(look[3]);
        int y = look[3] == 0 ? look[1] - clip.sy : look[1] + d[1];
        return new int[] { look[0] + d[0] - clip.sx / 2, y, look[2] + d[2] - clip.sz / 2 };
    }

    /**
     * Enter and a left click while pasting both end here. Paste mode is cleared even when there is
     * no clipboard or no looked block, so a failed paste still leaves paste mode.
     */
    private static void confirm() {
        if (RmState.pasting) {
            Clip clip = RmOps.clipboard();
            if (clip != null) {
                Clip turned = clip.transformed(RmState.pasteRotation, RmState.pasteMirror);
                int[] origin = pasteOrigin(turned);
                if (origin != null) {
                    RmOps.paste(turned, origin[0], origin[1], origin[2]);
                }
            }
            RmState.pasting = false;
            return;
        }
        switch (RmState.tool) {
            case MOVE -> RmOps.applyMove();
            case COPY -> RmOps.applyCopy();
            case STACK -> RmOps.applyStack();
            case WIRE, WATER -> Wiring.build();
            default -> {}
        }
    }

    /**
     * The cursor key's held state from the previous tick, used to find the press and release
     * edges.
     */
    private static boolean altDown;
    /**
     * A scroll was served while the cursor key was held, so releasing does not also open the
     * cursor screen.
     */
    private static boolean altScrolled;
    /**
     * Frames left in the pick healing pass.
     */
    private static int pickGuard;
    /**
     * Re-picks done in the current guard pass, capped at 2 by guardPick.
     */
    private static int pickRetries;

    /**
     * Each press undoes only the most recent layer, in this order: paste mode, then a wire route
     * or its start, then a pending move or stack, and finally the selection itself.
     */
    private static void cancelOrClear() {
        if (RmState.pasting) {
            RmState.pasting = false;
        } else if (!Wiring.preview().isEmpty() || RmState.wireStart != null) {
            Wiring.reset();
        } else if (RmState.moveActive() || RmState.stackCopies() != 0) {
            RmState.resetTransforms();
        } else {
            RmState.clearSelection();
        }
    }

    /** Left click. Returns true when RM consumed it. */
    public static boolean onAttack() {
        if (!RedstoneMode.active() || ClientCompat.currentScreen() != null) {
            return false;
        }
        Placements.Placement f = Placements.following();
        if (f != null) {
            f.locked = true;
            RmState.info("Schematic locked in place - it stays until you remove it in the Schematics panel");
            return true;
        }
        if (!RedstoneMode.toolHeld()) {
            return false;
        }
        if (RmState.pasting) {
            confirm();
            return true;
        }
        switch (RmState.tool) {
            case MOVE, COPY, STACK -> {
                // A pending transform is applied; otherwise left click sets corner A.
                if (RmState.moveActive() || RmState.stackCopies() != 0) {
                    confirm();
                } else if (RmState.tool == RmState.Tool.COPY && RmState.copyPlaced) {
                    RmState.clearSelection();
                    RmState.info("Copying done");
                } else {
                    int[] look = RmWorld.lookedBlock(256);
                    if (look != null) {
                        RmState.cornerA = new int[] { look[0], look[1], look[2] };
                        // When only one corner has been set, both corners share the looked
                        // position, which gives a one-block box.
                        if (RmState.cornerB == null) {
                            RmState.cornerB = RmState.cornerA;
                        }
                    }
                }
            }
            case SELECT -> {
                int[] look = RmWorld.lookedBlock(256);
                if (look != null) {
                    RmState.cornerA = new int[] { look[0], look[1], look[2] };
                    RmState.resetTransforms();
                }
            }
            case WIRE, WATER -> {
                // A planned route is built; otherwise the start is set.
                if (!Wiring.preview().isEmpty()) {
                    Wiring.build();
                } else {
                    int[] look = RmWorld.lookedBlock(256);
                    if (look != null) {
                        RmState.wireStart = look;
                        RmState.wireEnd = null;
                        Wiring.clearPreview();
                    }
                }
            }
            default -> {}
        }
        return true;
    }

    /**
     * Whether RM suppresses block breaking this frame.
     */
    public static boolean blocksBreaking() {
        return RedstoneMode.active() && ClientCompat.currentScreen() == null
                && (RedstoneMode.toolHeld() || Placements.following() != null);
    }

    /** Right click. */
    public static boolean onUse() {
        if (!RedstoneMode.active() || ClientCompat.currentScreen() != null) {
            return false;
        }
        Placements.Placement f = Placements.following();
        // A right click on a following schematic removes it outright, unlike a left click, which
        // locks it.
        if (f != null) {
            Placements.remove(f);
            return true;
        }
        if (!RedstoneMode.toolHeld()) {
            return false;
        }
        if (RmState.pasting) {
            RmState.pasting = false;
            return true;
        }
        switch (RmState.tool) {
            case MOVE, COPY, STACK -> {
                // A pending transform or placed copy is ended; otherwise right click sets corner B.
                if (RmState.moveActive() || RmState.stackCopies() != 0
                        || (RmState.tool == RmState.Tool.COPY && RmState.copyPlaced)) {
                    // done is read before clearSelection runs, so the message reflects the state
                    // the click ended.
                    boolean done = RmState.copyPlaced && !RmState.moveActive();
                    RmState.clearSelection();
                    RmState.info(done ? "Copying done" : "Cancelled");
                    // The break leaves the switch from inside the arrow block, so the
                    // corner-setting code below is skipped and true is returned.
                    break;
                }
                int[] look = RmWorld.lookedBlock(256);
                if (look != null) {
                    RmState.cornerB = new int[] { look[0], look[1], look[2] };
                    if (RmState.cornerA == null) {
                        RmState.cornerA = RmState.cornerB;
                    }
                }
            }
            case SELECT -> {
                // Set corner B and drop any pending transform.
                int[] look = RmWorld.lookedBlock(256);
                if (look != null) {
                    RmState.cornerB = new int[] { look[0], look[1], look[2] };
                    if (RmState.cornerA == null) {
                        RmState.cornerA = RmState.cornerB;
                    }
                    RmState.resetTransforms();
                }
            }
            case WIRE, WATER -> {
                int[] look = RmWorld.lookedBlock(256);
                if (look == null) {
                    // No looked block still counts as consumed, so the right click is not passed
                    // on to the game.
                    return true;
                }
                if (RmState.wireStart == null) {
                    RmState.error("Left click the start first");
                } else {
                    RmState.wireEnd = look;
                    Wiring.plan(RmState.tool == RmState.Tool.WATER);
                }
            }
            default -> {}
        }
        return true;
    }

    /** Middle click. Returns true when RM consumed it. */
    public static boolean onPick() {
        if (!RedstoneMode.active() || ClientCompat.currentScreen() != null) {
            return false;
        }
        if (pickGuard > 3) {
            // A pick was just handled; swallow repeats.
            return true;
        }
        if (!Placements.pickLooked()) {
            // A failed pick ends any guard pass still running, so guardPick stops re-picking.
            pickGuard = 0;
            return false;
        }
        RedstoneMode.setToolSlot(false);
        pickGuard = 6;
        pickRetries = 0;
        return true;
    }

    /**
     * Re-applies the last pick for a few frames until the hotbar holds it.
     */
    private static void guardPick() {
        // It ends early when a hotbar key is down or a screen opens, so a deliberate slot change
        // is not overridden. It re-picks at most twice per pass, and only while the item is not
        // held.
        if (pickGuard <= 0) {
            return;
        }
        pickGuard--;
        Object picked = Placements.lastPicked;
        if (picked == null || RmWorld.hotbarKeysDown() != 0 || ClientCompat.currentScreen() != null) {
            pickGuard = 0;
            return;
        }
        if (!RmWorld.holdsPickOf(picked) && pickRetries < 2) {
            pickRetries++;
            RmWorld.pickItem(picked);
            RedstoneMode.setToolSlot(false);
        }
    }

    /** Whether RM takes the mouse wheel this frame. */
    private static boolean wantsScroll() {
        if (!RedstoneMode.active() || ClientCompat.currentScreen() != null) {
            return false;
        }
        return RmKeys.CURSOR.method_1434()
                || (Placements.following() != null && RmKeys.shift())
                || toolWantsScroll()
                || (!RmWorld.spectator() && RedstoneMode.scrollReachesToolSlot());
    }

    /**
     * While pasting, only Shift+scroll is taken, for rotation. SELECT needs Shift and a selection
     * to grow the box. MOVE, COPY and STACK take any scroll once a selection exists.
     */
    private static boolean toolWantsScroll() {
        if (!RedstoneMode.toolHeld()) {
            return false;
        }
        if (RmState.pasting) {
            return RmKeys.shift();
        }
        return switch (RmState.tool) {
            case SELECT -> RmKeys.shift() && RmState.hasSelection();
            case MOVE, COPY, STACK -> RmState.hasSelection();
            default -> false;
        };
    }

    private static void onScroll(double v) {
        // Only the sign of the wheel delta is used, so a fast scroll still moves by one step per
        // event.
        int step = v > 0 ? 1 : -1;

        if (RmKeys.CURSOR.method_1434()) {
            // A scroll while held is a palette move, not a toggle.
            altScrolled = true;
            RmState.Tool[] tools = RedstoneMode.tools();
            int at = Arrays.asList(tools).indexOf(RmState.tool);
            // Math.max(0, at) treats a tool missing from the palette as index 0. With 6 tools at
            // index 0, a step of 1 gives floorMod(-1, 6) = 5, so scrolling up moves backwards
            // through the list.
            RedstoneMode.selectTool(tools[Math.floorMod(Math.max(0, at) - step, tools.length)]);
            return;
        }

        // Shift+scroll rotates the following schematic.
        Placements.Placement f = Placements.following();
        if (f != null && RmKeys.shift()) {
            f.rotation = Math.floorMod(f.rotation + step, 4);
            return;
        }

        if (!toolWantsScroll()) {
            // If the mode's own hotbar scroll does not handle it, the slot moves directly and
            // wraps over 9 slots. Slot 0 with a step of 1 becomes 8.
            if (!RedstoneMode.scrollHotbar(v)) {
                RmWorld.setSelectedSlot(Math.floorMod(RmWorld.selectedSlot() - step, 9));
            }
            return;
        }

        if (RmState.pasting) {
            RmState.pasteRotation = Math.floorMod(RmState.pasteRotation + step, 4);
            return;
        }

        int face = lookFace();
        int[] d = RmWorld.faceOffset(face);
        switch (RmState.tool) {
            case MOVE, COPY -> {
                // Shift+scroll rotates the selection. Plain scroll nudges it along the looked axis.
                if (RmKeys.shift()) {
                    RmState.moveRotation = Math.floorMod(RmState.moveRotation + step, 4);
                } else {
                    RmState.moveOffset = new int[] {
                            RmState.moveOffset[0] + d[0] * step,
                            RmState.moveOffset[1] + d[1] * step,
                            RmState.moveOffset[2] + d[2] * step };
                }
            }
            case STACK -> {
                // The stack grows only along the looked axis. The count on each axis is clamped to
                // ±256.
                int axis = d[0] != 0 ? 0 : d[1] != 0 ? 1 : 2;
                int next = Math.max(-256, Math.min(256, RmState.stack[axis] + d[axis] * step));
                int[] trial = RmState.stack.clone();
                trial[axis] = next;
                // The total is the product of (|count| + 1) over all axes minus the original. For
                // example, {15,15,15} gives 16·16·16 - 1 = 4095 and is allowed, while {16,15,15}
                // gives 17·16·16 - 1 = 4351 and is rejected, leaving the stack unchanged.
                long copies = (long) (Math.abs(trial[0]) + 1) * (Math.abs(trial[1]) + 1)
                        * (Math.abs(trial[2]) + 1) - 1;
                if (copies > 4096) {
                    RmState.error("That's over 4096 copies - apply this stack first");
                    return;
                }
                RmState.stack = trial;
            }
            case SELECT -> grow(face, step);
            default -> {}
        }
    }

    /** Grows or shrinks the selection on the looked face. */
    private static void grow(int face, int step) {
        int[] b = RmState.box();
        if (b == null) {
            return;
        }
        int[] d = RmWorld.faceOffset(face);
        int[] min = { b[0], b[1], b[2] };
        int[] max = { b[3], b[4], b[5] };
        for (int a = 0; a < 3; a++) {
            if (d[a] > 0) {
                max[a] = Math.max(min[a], max[a] + step);
            } else if (d[a] < 0) {
                min[a] = Math.min(max[a], min[a] - step);
            }
        }
        // The corners are rewritten as min and max, so after growing, cornerA is always the low
        // corner whichever corner the player set first.
        RmState.cornerA = min;
        RmState.cornerB = max;
    }
}
