/*
 * Builds the settings section of the redstone HUD panel. layout works out each row's vertical
 * position straight away, but queues the drawing work as Runnables in the caller's list, so rows
 * are drawn later at positions already fixed. Paste mode and a placement that follows the cursor
 * take priority over the active tool and return early; otherwise the current tool decides which
 * rows appear. Setting rows change the shared RmSettings data in place, then changed() saves it
 * and replans the route preview once both ends exist. Block pickers write the chosen id into one
 * named field before the same save-and-replan step.
 */
package net.bravovan.velo.client.redstone;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloUi;

/** The settings for whatever tool is active. The transform rows edit the state
 * that `RmOps` reads; the wire/water rows edit `RmSettings` and replan the preview. */
@Environment(EnvType.CLIENT)
final class RmToolSettings {

    /**
     * Private constructor, so the class is only a holder for static methods.
     */
    private RmToolSettings() {
    }

    /** Draws the active tool's controls and returns the y to continue below them. */
    static int layout(RmHud.Panel panel, class_332 context, int x, int y, int w, List<Runnable> draw) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        RmSettings.Data s = RmSettings.get();
        // cy tracks the next free y. Text lines take 14 px and button rows 18 px, and each queued
        // lambda captures its own effectively final copy (ly, by), because cy keeps moving after
        // the lambda is created.
        int cy = y;

        // Paste mode overrides every tool. It shows the clipboard size and block count, then
        // Rotate/Flip/Cancel, and returns so no tool rows follow.
        if (RmState.pasting) {
            Clip clip = RmOps.clipboard();
            if (clip != null) {
                draw.add(() -> RmHud.text(context, clip.sx + " x " + clip.sy + " x " + clip.sz + "  ·  "
                        + clip.solidCount() + " blocks", x, y, 0xFFFFFFFF));
                cy += 14;
            }
            int by = cy;
            draw.add(() -> {
                // Each button's return value plus a 4 px gap is added to bx, so the next button
                // starts to the right of the previous one.
                int bx = x;
                bx += panel.textButton(context, bx, by, 0, "Rotate", false,
                        () -> RmState.pasteRotation = (RmState.pasteRotation + 1) % 4) + 4;
                bx += panel.textButton(context, bx, by, 0, "Flip", false,
                        () -> RmState.pasteMirror = !RmState.pasteMirror) + 4;
                panel.textButton(context, bx, by, 0, "Cancel", false, () -> RmState.pasting = false);
            });
            return cy + 18;
        }

        // A placement that follows the cursor is edited on the object itself. Rotate and Flip
        // change its own fields rather than RmState, and Lock here sets its locked flag.
        Placements.Placement following = Placements.following();
        if (following != null) {
            int by = cy;
            draw.add(() -> {
                int bx = x;
                bx += panel.textButton(context, bx, by, 0, "Rotate", false,
                        () -> following.rotation = (following.rotation + 1) % 4) + 4;
                bx += panel.textButton(context, bx, by, 0, "Flip", false,
                        () -> following.mirror = !following.mirror) + 4;
                panel.textButton(context, bx, by, 0, "Lock here", true, () -> following.locked = true);
            });
            return cy + 18;
        }

        // size is null when nothing is selected. Otherwise the label reads like "3 x 2 x 4  (…)",
        // with RmState.volume() in the parentheses.
        int[] size = RmState.size();
        String selection = size == null ? "No selection"
                : size[0] + " x " + size[1] + " x " + size[2] + "  (" + RmState.volume() + ")";

        switch (RmState.tool) {
            case SELECT -> {
                int ly = cy;
                draw.add(() -> RmHud.text(context, VeloUi.trim(selection, w), x, ly, 0xFF4FD8FF));
                cy += 14;
                // Without edit rights, only one extra 18 px row follows the 14 px selection label.
                if (size != null && !RedstoneMode.canEdit()) {
                    // Without edit rights only saving and clearing the selection are offered.
                    int by = cy;
                    draw.add(() -> {
                        int bx = x;
                        bx += panel.textButton(context, bx, by, 0, "Save as schematic", true, RmInput::saveSelection) + 4;
                        panel.textButton(context, bx, by, 0, "Clear", false, RmState::clearSelection);
                    });
                    cy += 18;
                } else if (size != null) {
                    int by = cy;
                    draw.add(() -> panel.textButton(context, x, by, w, "Save as schematic", true,
                            RmInput::saveSelection));
                    cy += 18;
                    int by2 = cy;
                    draw.add(() -> {
                        int bx = x;
                        bx += panel.textButton(context, bx, by2, 0, "Copy", false, () -> RmOps.copy(false)) + 4;
                        bx += panel.textButton(context, bx, by2, 0, "Cut", false, () -> RmOps.copy(true)) + 4;
                        panel.textButton(context, bx, by2, 0, "Erase", false, RmOps::erase);
                    });
                    cy += 18;
                    int by3 = cy;
                    draw.add(() -> {
                        panel.textButton(context, x, by3, 0, "Replace...", false,
                                () -> class_310.method_1551().method_1507(new ReplaceScreen()));
                    });
                    cy += 18;
                    int by4 = cy;
                    draw.add(() -> {
                        int bx = x;
                        bx += panel.textButton(context, bx, by4, 0, "Record (K)", true, Timeline::toggle) + 4;
                        panel.textButton(context, bx, by4, 0, "Clear", false, RmState::clearSelection);
                    });
                    cy += 18;
                }
            }
            case MOVE, COPY -> {
                // The offset is read as three axis entries. Rotation is shown in degrees, for
                // example moveRotation 3 gives "270°", and it is left out when it is 0.
                int[] o = RmState.moveOffset;
                String move = size == null ? "Select an area first"
                        : "Offset " + o[0] + ", " + o[1] + ", " + o[2]
                        + (RmState.moveRotation != 0 ? "  ·  " + RmState.moveRotation * 90 + "°" : "")
                        + (RmState.moveMirror ? "  ·  flipped" : "");
                int ly = cy;
                draw.add(() -> RmHud.text(context, VeloUi.trim(move, w), x, ly, 0xFFFFFFFF));
                cy += 14;
                int by = cy;
                draw.add(() -> {
                    int bx = x;
                    bx += panel.textButton(context, bx, by, 0, "Rotate", false,
                            () -> RmState.moveRotation = (RmState.moveRotation + 1) % 4) + 4;
                    bx += panel.textButton(context, bx, by, 0, "Flip", false,
                            () -> RmState.moveMirror = !RmState.moveMirror) + 4;
                    bx += panel.textButton(context, bx, by, 0, "Reset", false, RmState::resetTransforms) + 4;
                    // MOVE and COPY share this row: COPY gets "Place" wired to applyCopy, and MOVE
                    // gets "Apply" wired to applyMove.
                    panel.textButton(context, bx, by, 0, RmState.tool == RmState.Tool.COPY ? "Place" : "Apply",
                            true, RmState.tool == RmState.Tool.COPY ? RmOps::applyCopy : RmOps::applyMove);
                });
                cy += 18;
            }
            case STACK -> {
                // A stack count of 0 means no copies have been added yet, so a hint is shown
                // instead of the axis summary.
                String stack = size == null ? "Select an area first"
                        : RmState.stackCopies() == 0
                        ? "Scroll while looking along an axis"
                        : RmState.stackCopies() + " copies  ·  " + stackAxes();
                int ly = cy;
                draw.add(() -> RmHud.text(context, VeloUi.trim(stack, w), x, ly, 0xFFFFFFFF));
                cy += 14;
                int by = cy;
                draw.add(() -> {
                    int bx = x;
                    bx += panel.textButton(context, bx, by, 0, "Reset", false, RmState::resetTransforms) + 4;
                    panel.textButton(context, bx, by, 0, "Apply", true, RmOps::applyStack);
                });
                cy += 18;
            }
            case WIRE -> {
                // Two-state toggle: "Dust" becomes "Observer", and any other stored value,
                // including an unexpected one, becomes "Dust". The Path rows below work the same
                // way around "Go Around".
                cy = row(panel, context, draw, x, cy, w, "Type", s.wireStyle,
                        () -> { s.wireStyle = "Dust".equals(s.wireStyle) ? "Observer" : "Dust"; changed(); });
                cy = row(panel, context, draw, x, cy, w, "Block", pretty(s.wireBlock),
                        () -> pick("Wire block", "wireBlock"));
                cy = row(panel, context, draw, x, cy, w, "Path", s.pathMode,
                        () -> { s.pathMode = "Go Around".equals(s.pathMode) ? "Go Through" : "Go Around"; changed(); });
                cy = row(panel, context, draw, x, cy, w, "Delay mode", s.delayMode ? "On" : "Off",
                        () -> { s.delayMode = !s.delayMode; changed(); });
                // The repeater delay row appears only while delay mode is on, so the rows below it
                // move up when it is off.
                if (s.delayMode) {
                    cy = row(panel, context, draw, x, cy, w, "Repeater delay",
                            s.delayTicks + " tick" + (s.delayTicks == 1 ? "" : "s"),
                            () -> { s.delayTicks = s.delayTicks % 4 + 1; changed(); });
                }
                cy = routeStatus(panel, context, draw, x, cy, w);
            }
            case WATER -> {
                cy = row(panel, context, draw, x, cy, w, "Floor", pretty(s.waterFloor),
                        () -> pick("Stream floor", "waterFloor"));
                cy = row(panel, context, draw, x, cy, w, "Walls", pretty(s.waterWall),
                        () -> pick("Stream walls", "waterWall"));
                cy = row(panel, context, draw, x, cy, w, "Separator", pretty(s.waterSeparator),
                        () -> pick("Section separator", "waterSeparator"));
                cy = row(panel, context, draw, x, cy, w, "Path", s.pathMode,
                        () -> { s.pathMode = "Go Around".equals(s.pathMode) ? "Go Through" : "Go Around"; changed(); });
                cy = routeStatus(panel, context, draw, x, cy, w);
            }
            default -> {
            }
        }
        return cy;
    }

    /**
     * Queues one label/value row whose click runs action, and returns y + 17 for the next row.
     */
    private static int row(RmHud.Panel panel, class_332 context, List<Runnable> draw, int x, int y, int w,
            String label, String value, Runnable action) {
        draw.add(() -> panel.settingRow(context, x, y, w, label, value, action));
        return y + 17;
    }

    private static int routeStatus(RmHud.Panel panel, class_332 context, List<Runnable> draw, int x, int y, int w) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        // Starts 2 px below the rows above. The text shown is the first of: planning progress, the
        // plan summary, or a prompt for whichever route end is still unset.
        int cy = y + 2;
        // The status is wrapped, not trimmed, and shows at most four lines.
        String status = Wiring.progressText() != null ? Wiring.progressText()
                : Wiring.summary() != null ? Wiring.summary()
                : RmState.wireStart == null ? "Left click where the signal / items start" : "Right click the target";
        java.util.List<String> lines = VeloUi.wrap(status, w);
        // Each wrapped line takes 10 px, and subList stops after four lines, so a long status adds
        // at most 40 px.
        for (String line : lines.subList(0, Math.min(4, lines.size()))) {
            int ly = cy;
            draw.add(() -> RmHud.text(context, line, x, ly, 0xFF9A9AAE));
            cy += 10;
        }
        // Build/Clear appear only while the preview has content. The row sits 2 px below the text
        // and reserves 20 px in total.
        if (!Wiring.preview().isEmpty()) {
            int by = cy + 2;
            draw.add(() -> {
                int bx = x;
                bx += panel.textButton(context, bx, by, 0, "Build", true, Wiring::build) + 4;
                panel.textButton(context, bx, by, 0, "Clear", false, Wiring::reset);
            });
            cy += 20;
        }
        return cy;
    }

    /**
     * Every settings change is saved first, so it persists even when no replan happens.
     */
    private static void changed() {
        RmSettings.save();
        // Replans the preview when both ends of the route are set.
        if (RmState.wireStart != null && RmState.wireEnd != null) {
            // Passes true only for the water tool, so the same planner serves both wire and water
            // routes.
            Wiring.plan(RmState.tool == RmState.Tool.WATER);
        }
    }

    /**
     * null or "auto" shows as "Auto". Otherwise only the "minecraft:" prefix is dropped and
     * underscores become spaces: "minecraft:redstone_block" shows as "redstone block". Other
     * namespaces keep their prefix.
     */
    static String pretty(String id) {
        if (id == null || id.equals("auto")) return "Auto";
        return id.replace("minecraft:", "").replace('_', ' ');
    }

    /**
     * The field string must match one of the case labels below. An unmatched name changes nothing
     * but still triggers a save and replan.
     */
    private static void pick(String title, String field) {
        class_310.method_1551().method_1507(new BlockPickerScreen(title, true, id -> {
            // Settings are fetched again inside the callback, when the picker returns an id,
            // rather than captured when the picker opens.
            RmSettings.Data s = RmSettings.get();
            switch (field) {
                case "wireBlock" -> s.wireBlock = id;
                case "waterFloor" -> s.waterFloor = id;
                case "waterWall" -> s.waterWall = id;
                case "waterSeparator" -> s.waterSeparator = id;
                default -> {
                }
            }
            changed();
        }));
    }

    /**
     * Lists only the axes with a nonzero count, separated by two spaces. For stack {2, 0, -3} the
     * result is "X +2  Z -3": positive counts get an explicit plus, while negative ones already
     * carry their minus.
     */
    private static String stackAxes() {
        StringBuilder out = new StringBuilder();
        String[] names = {"X", "Y", "Z"};
        for (int a = 0; a < 3; a++) {
            if (RmState.stack[a] != 0) {
                out.append(out.isEmpty() ? "" : "  ").append(names[a])
                        .append(RmState.stack[a] > 0 ? " +" : " ").append(RmState.stack[a]);
            }
        }
        return out.toString();
    }
}
