/*
 * Shows a centered card that either confirms a just-stopped recording or renames an existing one,
 * letting the user edit the name and then rename the .vrewind file, delete it, or cancel. A static
 * pending path links open and pump: open stores the request and tries at once, and pump retries
 * until the current screen allows the dialog, so pump must keep being called for a deferred
 * request to appear. Each render draws the card and rebuilds the button hit boxes that mouse
 * clicks are tested against, so clicks use the rectangles from the latest frame. Save, delete and
 * cancel all end by returning to the parent screen.
 */
package net.bravovan.velo.devbuild.rewind;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_419;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_526;
import net.minecraft.class_526;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;

/**
 * The "Save Velo Rewind" dialog shown after a recording stops and from the
 * library's rename action. Saving renames the {@code .vrewind} file with
 * {@link Files#move}; the Delete button removes it.
 *
 * <p>A freshly stopped recording is queued as a pending request and the dialog
 * is opened once the current screen allows it -- see {@link #open} and
 * {@link #pump}.
 */
@Environment(EnvType.CLIENT)
public final class RewindSaveScreen extends class_437 {
    /** The recording still awaiting a dialog, or null when none is pending. */
    private static Path pending;

    /**
     * The screen that closing returns to; for a dialog opened by pump this is whatever screen was
     * current then, which may be null while in a world.
     */
    private final Path file;
    private final class_437 parent;
    /**
     * True for the rename variant; it switches the title, icon chip colors and the left button
     * (Cancel instead of Delete).
     */
    private final boolean renaming;

    private class_342 name;

    private RewindSaveScreen(Path file, class_437 parent, boolean renaming) {
        super(class_2561.method_43470("Save Velo Rewind"));
        this.file = file;
        this.parent = parent;
        this.renaming = renaming;
    }

    /** The rename variant, opened over a parent. */
    public static class_437 rename(Path file, class_437 parent) {
        return new RewindSaveScreen(file, parent, true);
    }

    /** Requests the save dialog for a freshly stopped recording. */
    public static void open(Path file) {
        // Only one request is held, so a second open before the first dialog appears replaces it.
        pending = file;
        pump();
    }

    /**
     * Opens the pending dialog once the current screen has settled: in a world,
     * no screen or the pause menu; otherwise one of the menu screens. The
     * request stays queued until then, and is dropped if the file is gone.
     */
    public static void pump() {
        if (pending == null) {
            return;
        }
        class_310 mc = class_310.method_1551();
        class_437 screen = mc.field_1755;
        // Being in a world requires both a level and a player; otherwise the list of menu screens
        // decides whether the dialog may open.
        boolean inGame = mc.field_1687 != null && mc.field_1724 != null;
        boolean settled = inGame
                ? screen == null || screen instanceof class_433
                : screen instanceof class_442
                        || screen instanceof class_500
                        || screen instanceof class_526
                        || screen instanceof class_419;
        if (!settled) {
            return;
        }
        // The request is cleared before the existence check, so a missing file drops it instead of
        // retrying.
        Path file = pending;
        pending = null;
        if (Files.exists(file)) {
            mc.method_1507(new RewindSaveScreen(file, screen, false));
        }
    }

    @Environment(EnvType.CLIENT)
    private record Hit(int x, int y, int w, int h, Runnable action) {}

    /**
     * Filled during render and read by mouse clicks; it is cleared each frame before the buttons
     * add themselves again.
     */
    private final List<Hit> hits = new ArrayList<>();
    private static final int CARD_W = 280;
    private static final int CARD_H = 132;

    @Override
    protected void method_25426() {
        // Centers the card: on a 640x360 screen x = (640-280)/2 = 180 and y = (360-132)/2 = 114.
        // Render repeats this math, so both places must change together.
        int x = (this.field_22789 - CARD_W) / 2;
        int y = (this.field_22790 - CARD_H) / 2;
        this.name = new class_342(this.field_22793, x + 22, y + 64, CARD_W - 44, 12,
                class_2561.method_43470("Name"));
        this.name.method_1858(false);
        this.name.method_1880(80);
        // Prefills the field with the file name minus a trailing .vrewind, so run-4.vrewind
        // becomes run-4.
        this.name.method_1852(file.getFileName().toString().replaceFirst("\\.vrewind$", ""));
        this.method_37063(name);
        this.method_48265(name);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25420(graphics, mouseX, mouseY, delta);
        // Dim the background behind the card.
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0x9A0A0A0D);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        int x = (this.field_22789 - CARD_W) / 2;
        int y = (this.field_22790 - CARD_H) / 2;
        MenuKit.panel(graphics, x, y, CARD_W, CARD_H, 12);

        // The icon chip beside the title.
        VeloDraw.fillCircle(graphics, x + 22.0F, y + 22.0F, 9.0F,
                renaming ? 0x1AFFFFFF : 0x2EFF5A5F);
        MenuKit.icon(graphics, renaming ? "settings" : "record_start",
                x + 18, y + 18, 8, renaming ? 0xFFC9C9D1 : 0xFFFF5A5F);
        MenuKit.text(graphics, this.field_22793,
                MenuKit.display(renaming ? "Rename recording" : "Recording saved"),
                x + 38, y + 14, 0xFFEDE6E6);
        // File size and folder, in the mono face.
        String info = sizeInfo();
        MenuKit.text(graphics, this.field_22793, MenuKit.mono(info),
                x + 38, y + 27, 0xFF8E8384);

        MenuKit.text(graphics, this.field_22793, MenuKit.ui("Name"),
                x + 16, y + 46, 0xFFB3A8A9);
        boolean focused = name.method_25370();
        VeloDraw.fillRounded(graphics, x + 14, y + 57, CARD_W - 28, 24, 7, 0x0FFFFFFF);
        VeloDraw.strokeRounded(graphics, x + 14, y + 57, CARD_W - 28, 24, 7,
                focused ? MenuKit.accent() : 0x17FFFFFF);

        // The superclass render draws the added widgets, including the name field, on top of the
        // panel and input box painted above.
        super.method_25394(graphics, mouseX, mouseY, delta);
        this.hits.clear();

        // The two buttons share the inner width with an 8px gap: bw = (280-28-8)/2 = 122, so the
        // left one starts at x+14 and the right at x+144, both 34px above the card's bottom edge.
        int by = y + CARD_H - 34;
        int bw = (CARD_W - 28 - 8) / 2;
        // When renaming the left button cancels; for a fresh recording it
        // deletes the file.
        button(graphics, x + 14, by, bw, renaming ? "Cancel" : "Delete",
                renaming ? "close" : "trash", false, !renaming, mouseX, mouseY,
                renaming ? this::method_25419 : this::delete);
        button(graphics, x + 14 + bw + 8, by, bw, "Save", "download", true, false,
                mouseX, mouseY, this::save);
    }

    private String sizeInfo() {
        try {
            long bytes = Files.size(file);
            // Bytes are shown in MiB with one decimal, so 3,670,016 bytes gives 3.5 MB; any
            // failure to read the size leaves only the folder name.
            return String.format("%.1f MB  \u00b7  velo-rewind/", bytes / 1048576.0);
        } catch (Exception e) {
            return "velo-rewind/";
        }
    }

    private void button(class_332 graphics, int x, int y, int w, String text,
                        String icon, boolean primary, boolean danger,
                        int mouseX, int mouseY, Runnable action) {
        int h = 22;
        // Hover animation state is keyed by the label text, so two buttons with the same label
        // would share it.
        float hover = MenuKit.hover("rewind-save-" + text,
                MenuKit.inside(mouseX, mouseY, x, y, w, h));
        int accent = MenuKit.accent();
        if (primary) {
            VeloDraw.shadow(graphics, x, y, w, h, 7, 8, 2, (accent & 0x00FFFFFF) | 0x40000000);
            VeloDraw.fillRounded(graphics, x, y, w, h, 7, VeloAnim.lerpArgb(accent,
                    VeloAnim.lerpArgb(accent, 0xFFFFFFFF, 0.14f), hover));
        } else {
            VeloDraw.fillRounded(graphics, x, y, w, h, 7, VeloAnim.lerpArgb(0x10FFFFFF,
                    danger ? 0x33FF5A5F : 0x24FFFFFF, hover));
            VeloDraw.strokeRounded(graphics, x, y, w, h, 7, VeloAnim.lerpArgb(0x17FFFFFF,
                    danger ? 0xFFFF5A5F : 0x60FFFFFF, hover));
        }
        class_2561 label = MenuKit.uiBold(text);
        // The 12 extra pixels make room for the 8px icon and its gap so icon and text are centered
        // together: a 30px label gives lw 42 and lx = x + (122-42)/2 = x+40.
        int lw = MenuKit.width(this.field_22793, label) + 12;
        int lx = x + (w - lw) / 2;
        int color = primary ? MenuKit.onAccent() : (danger ? 0xFFFF7A7E : 0xFFEDE6E6);
        MenuKit.icon(graphics, icon, lx, y + 7, 8, color);
        MenuKit.text(graphics, this.field_22793, label, lx + 12, y + (h - 8) / 2, color);
        // Added after drawing, so the clickable box matches exactly the rectangle just painted.
        hits.add(new Hit(x, y, w, h, action));
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Loops over a copy so the list can change while an action runs. Bounds are half-open: a
        // click at x+w or y+h is outside.
        for (Hit h : List.copyOf(hits)) {
            if (event.comp_4798() >= h.x() && event.comp_4798() < h.x() + h.w()
                    && event.comp_4799() >= h.y() && event.comp_4799() < h.y() + h.h()) {
                h.action().run();
                return true;
            }
        }
        return super.method_25402(event, doubleClick);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Enter saves whatever the field holds, before the superclass sees the key.
        if (event.comp_4795() == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER) {
            save();
            return true;
        }
        return super.method_25404(event);
    }

    private void save() {
        // Trims the name and replaces each of \ / : * ? " < > | with an underscore, so my:run
        // becomes my_run.
        String wanted = name.method_1882().trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        Path target = file;
        // An empty result or an unchanged name skips the move and keeps the current file.
        if (!wanted.isEmpty() && !(wanted + ".vrewind").equals(file.getFileName().toString())) {
            target = file.resolveSibling(wanted + ".vrewind");
            int i = 2;
            // Appends a counter until a free name is found: if clip.vrewind and clip (2).vrewind
            // both exist, the target becomes clip (3).vrewind.
            while (Files.exists(target)) {
                target = file.resolveSibling(wanted + " (" + i + ").vrewind");
                i++;
            }
            try {
                Files.move(file, target);
            } catch (Exception renameFailure) {
                // When the move throws, target reverts, so the message names the original file.
                target = file;
            }
        }
        say("Velo Rewind saved: " + target.getFileName());
        method_25419();
    }

    private void delete() {
        try {
            // Any failure is swallowed and the deletion message is still shown.
            Files.deleteIfExists(file);
        } catch (Exception ignored) {
        }
        say("Velo Rewind recording deleted");
        method_25419();
    }

    private static void say(String text) {
        class_310 mc = class_310.method_1551();
        // Messages only appear when a player exists, so from the menu screens a save or delete
        // shows no message.
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470(text), true);
        }
    }

    @Override
    public void method_25419() {
        // Closing switches back to the stored parent; save and delete reach here too.
        this.field_22787.method_1507(parent);
    }
}
