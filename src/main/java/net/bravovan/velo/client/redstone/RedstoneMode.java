package net.bravovan.velo.client.redstone;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.bravovan.velo.client.util.Keys;

/**
 * Redstone Mode: a toggled editing mode with a tool slot next to the hotbar. Editing tools need
 * singleplayer creative; elsewhere only selecting an area to save is available.
 */
public final class RedstoneMode {

    private static boolean active;
    private static boolean overlayHidden;
    /** True while the tool slot is selected instead of a hotbar slot. */
    private static boolean toolSlot;
    private static int lastHotbarSlot = -1;
    /** Bitmask of the hotbar keys that were down last tick; only fresh presses displace the tool slot. */
    private static int lastHotbarKeys;
    /** Edge detection for the Alt+R exit shortcut. */
    private static boolean altRDown;

    private RedstoneMode() {
    }

    public static void init() {
        RmKeys.init();
        RmSettings.get();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (RmKeys.TOGGLE.method_1436()) {
                toggle();
            }
            // Left Alt (GLFW code, as the rest of the mode uses); the combo is only checked while active,
            // and altRDown makes a held combo exit once rather than every tick.
            boolean altR = active && Keys.isKeyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT) && Keys.isKeyDown(Keys.letter('R'));
            if (altR && !altRDown) {
                exit();
            }
            altRDown = altR;
            RmInput.tick();
        });
        // World overlays queue their gizmos each frame, ahead of GizmoDrawing's late-phase flush on the same event.
        WorldRenderEvents.BEFORE_DEBUG_RENDER.register((WorldRenderEvents.DebugRender) ctx -> RmRender.world());
        RmBlockRender.register();
        // Leaving a server or world clears all per-world state and forces the mode off. Unlike
        // exit(), settings are not saved here.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            Timeline.discardAll();
            RmJobs.cancelAll();
            RmOps.reset();
            TickControls.exit();
            Placements.clear();
            active = false;
            toolSlot = false;
        });
    }

    public static boolean active() {
        return active;
    }

    public static boolean overlayHidden() {
        return overlayHidden;
    }

    public static void toggleOverlay() {
        overlayHidden = !overlayHidden;
    }

    public static void toggle() {
        if (active) {
            exit();
        } else {
            enter();
        }
    }

    public static void enter() {
        active = true;
        overlayHidden = false;
        // Transforms are reset on both enter and exit so a rotation or mirror never carries over
        // between sessions.
        RmState.resetTransforms();
        toolSlot = true;
        // Remembered so tickSlot() does not read the current slot as a change on the first tick
        // and drop straight out of the tool slot.
        lastHotbarSlot = RmWorld.selectedSlot();
        AxiomCompat.leaveToolSlot();
        RmState.info(canEdit() ? "Redstone Mode - tools are in slot 0 (press 0 or scroll past the hotbar), tap Alt for the menu"
                : "Redstone Mode - slot 0 selects an area to save as a schematic; editing tools need singleplayer creative");
    }

    public static void exit() {
        active = false;
        toolSlot = false;
        RmState.resetTransforms();
        Wiring.clearPreview();
        Timeline.closeReplay();
        TickControls.exit();
        // Settings are written only on an explicit exit, so toggling off persists changes made
        // during the session.
        RmSettings.save();
    }

    /** Whether the editing tools work for this player: singleplayer creative only. */
    public static boolean canEdit() {
        return RmWorld.singleplayer() && RmWorld.creative();
    }

    /** Select works everywhere; every other tool edits the world and needs editing rights. */
    public static boolean toolAllowed(RmState.Tool t) {
        return t == RmState.Tool.SELECT || canEdit();
    }

    public static RmState.Tool[] tools() {
        // Without editing rights only SELECT is offered, matching toolAllowed().
        return canEdit() ? RmState.Tool.values() : new RmState.Tool[] { RmState.Tool.SELECT };
    }

    public static boolean toolHeld() {
        return active && toolSlot;
    }

    public static void setToolSlot(boolean selected) {
        // AxiomCompat is told only on the transition into the tool slot, not on repeated selects.
        if (selected && !toolSlot) {
            AxiomCompat.leaveToolSlot();
        }
        // The tool slot can never be selected while the mode is inactive.
        toolSlot = selected && active;
        lastHotbarSlot = RmWorld.selectedSlot();
    }

    static void tickSlot() {
        // The key's queued clicks are drained even when inactive, so presses made while off do not
        // fire on the next enter.
        boolean zero = false;
        while (RmKeys.TOOL_SLOT.method_1436()) {
            zero = true;
        }
        if (!active) {
            return;
        }
        // Rights can change mid-session, for example on a gamemode switch. A disallowed current
        // tool falls back to SELECT and drops every in-progress edit state with it.
        if (!toolAllowed(RmState.tool)) {
            RmState.tool = RmState.Tool.SELECT;
            RmState.resetTransforms();
            RmState.pasting = false;
            Wiring.clearPreview();
            RmState.wireStart = null;
            RmState.wireEnd = null;
        }
        if (zero) {
            setToolSlot(true);
        }
        int current = RmWorld.selectedSlot();
        int keys = RmWorld.hotbarKeysDown();
        // Only keys newly down since last tick count, so a hotbar key still held from before
        // entering the tool slot does not immediately leave it.
        boolean pressed = (keys & ~lastHotbarKeys) != 0;
        lastHotbarKeys = keys;
        // A 0 press in the same tick wins over a hotbar change, so selecting the tool slot cannot
        // be undone by the same tick's slot reading.
        boolean changed = (pressed || current != lastHotbarSlot) && toolSlot && !zero;
        if (changed) {
            // A fresh hotbar key press or a slot change leaves the tool slot.
            toolSlot = false;
        }
        lastHotbarSlot = current;
    }

    /** Wheel navigation with the tool slot sitting between slot 8 and slot 0. False = the scroll travels on. */
    static boolean scrollHotbar(double direction) {
        int current = RmWorld.selectedSlot();
        boolean down = direction < 0;
        if (toolSlot) {
            toolSlot = false;
            RmWorld.setSelectedSlot(down ? 0 : 8);
            lastHotbarSlot = RmWorld.selectedSlot();
            return true;
        }
        // Precedence: && binds before ||, so this reads (down && slot 8) or (up && slot 0).
        if (down && current == 8 || !down && current == 0) {
            setToolSlot(true);
            return true;
        }
        return false;
    }

    /** Whether a wheel step can enter or leave the tool slot from the current selection. */
    static boolean scrollReachesToolSlot() {
        int current = RmWorld.selectedSlot();
        return toolSlot || current == 0 || current == 8;
    }

    /** Makes a tool current and selects the tool slot. */
    public static void selectTool(RmState.Tool tool) {
        if (!toolAllowed(tool)) {
            RmState.error(tool.label + " needs singleplayer creative");
            return;
        }
        // Switching to a different tool clears transforms and wiring; reselecting the same tool
        // keeps them.
        if (RmState.tool != tool) {
            RmState.tool = tool;
            RmState.resetTransforms();
            Wiring.clearPreview();
            RmState.wireStart = null;
            RmState.wireEnd = null;
        }
        setToolSlot(true);
    }
}
