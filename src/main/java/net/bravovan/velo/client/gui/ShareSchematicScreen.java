/*
 * Lets the player pick one of their schematic files, renders a preview image for it in the
 * background, collects a title, description and tags, and uploads everything through
 * CommunitySchematicsClient. The screen has two modes chosen by `chosen`: null shows the file
 * list, non-null shows the form. Each mode change or state change calls layoutContent, which
 * rebuilds every widget from scratch. Text typed into the fields survives those rebuilds through
 * the *Value strings. Slow work runs on the shared executor, and its results are posted back to
 * the client thread with `execute`.
 */
package net.bravovan.velo.client.gui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloScrollRegion;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.redstone.SchematicIO;
import net.bravovan.velo.client.redstone.SchematicPreview;
import net.bravovan.velo.client.schematics.CommunitySchematicsClient;

/**
 * Share one of the player's own schematics with everyone, in-game. Pick a schematic from the folder, render the
 * preview locally (Velo and Litematica formats alike), write a title + tags, upload.
 */
@Environment(EnvType.CLIENT)
public final class ShareSchematicScreen extends VeloWindow {
    /**
     * Shared by every instance of the screen; each submitted task gets its own virtual thread, so
     * preview rendering and uploading do not stall the client thread.
     */
    private static final ExecutorService IO = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * 3 MB is 3,145,728 bytes; larger files are still listed but clicking them does nothing.
     */
    private static final long MAX_BYTES = 3L * 1024 * 1024;

    /**
     * Read once in the constructor and never refreshed while the screen is open.
     */
    private final List<Path> files;
    private VeloScrollRegion list;
    private Path chosen;
    private byte[] previewPng;
    /**
     * Volatile so that a write from the texture loader's callback is visible to the render pass,
     * whichever thread that callback runs on.
     */
    private volatile class_2960 previewTexture;
    private boolean rendering;
    private boolean uploading;

    private class_342 title;
    private class_342 description;
    private class_342 tags;
    /**
     * Field contents are copied here before widgets are discarded and written back when the form
     * is rebuilt.
     */
    private String titleValue = "";
    private String descriptionValue = "";
    private String tagsValue = "";
    private String status = "";

    public ShareSchematicScreen(class_437 parent) {
        super(class_2561.method_43470("Share a Schematic"), 600, 400);
        returnTo(parent);
        this.files = SchematicIO.loadable();
    }

    @Override
    protected void layoutContent() {
        // Title is non-null only while the form is laid out, and all three fields are created
        // together, so description and tags are non-null here too.
        if (title != null) {
            titleValue = title.method_1882();
            descriptionValue = description.method_1882();
            tagsValue = tags.method_1882();
        }
        method_37067();
        // Nulling these stops the scroll handler from using a discarded list, and stops the next
        // layout from copying values out of discarded fields.
        list = null;
        title = null;
        if (chosen == null) layoutPick();
        else layoutForm();
    }

    private void layoutPick() {
        // The 16 px gap leaves room for the hint line drawn at contentY; 26 px at the bottom are
        // kept for the Cancel button and the status line.
        int y = contentY() + 16;
        list = new VeloScrollRegion(contentX(), y, contentWidth(), contentBottom() - y - 26);
        for (Path file : files) {
            String name = file.getFileName().toString();
            long size = sizeOf(file);
            boolean tooBig = size > MAX_BYTES;
            // The format comes only from the extension, compared case-insensitively; any other
            // extension is labelled Velo.
            String format = name.toLowerCase(java.util.Locale.ROOT).endsWith(".litematic") ? "Litematica" : "Velo";
            // Size is whole kilobytes with a floor of 1: 500 bytes gives 0, which is shown as 1
            // KB; 3,500,000 bytes gives 3417 KB and the too-big note. The click handler ignores
            // too-big rows.
            VeloButton row = new VeloButton(0, 0, contentWidth() - 10, 20, class_2561.method_43470(net.bravovan.velo.client.gui.widget.VeloUi.trim(name, contentWidth() - 150) + "   " + "·" + "   " + format + "  " + "·" + "  " + java.lang.Math.max(1L, size / 1024) + " KB" + (tooBig ? "  " + "(too big" + " - " + "max 3 MB)" : "")), b -> { if (!tooBig) choose(file); });
            // Registered for input only; the rows are drawn by list.renderRows in the render
            // method.
            this.method_25429(row);
            list.addRow(row);
        }
        // These arguments must match the call in the scroll handler, or rows jump on the first
        // scroll.
        list.layoutGrid(1, contentWidth() - 10, 22, 2);
        method_37063(new VeloButton(contentX(), contentBottom() - 20, 90, 20, class_2561.method_43470("Cancel"), b -> requestClose()));
    }

    private void choose(Path file) {
        chosen = file;
        previewPng = null;
        previewTexture = null;
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // The default title is the file name without its last extension, with underscores as
        // spaces: "kelp_farm.litematic" gives "kelp farm". A name such as ".x" has its dot at
        // index 0 and is kept whole.
        titleValue = (dot > 0 ? name.substring(0, dot) : name).replace('_', ' ').strip();
        descriptionValue = "";
        tagsValue = "";
        // Set before the task is submitted, so upload refuses until a preview has arrived.
        rendering = true;
        status = "Rendering the preview...";
        IO.submit(() -> {
            try {
                byte[] png = SchematicPreview.render(file);
                class_310.method_1551().execute(() -> {
                    // Compares the Path by identity, so a result for a file that is no longer
                    // chosen (picked another, went back, or finished an upload) is dropped.
                    if (chosen != file) return;
                    previewPng = png;
                    rendering = false;
                    status = "";
                    // The nanoTime suffix gives each render its own texture name, so rendering the
                    // same file again does not reuse an old id.
                    RemoteTextureLoader.fromBytes("share-preview-" + System.nanoTime(), png, id -> { if (chosen == file) previewTexture = id; });
                });
            }
            catch (Exception e) {
                class_310.method_1551().execute(() -> {
                    if (chosen != file) return;
                    rendering = false;
                    status = "Couldn't read this schematic: " + e.getMessage();
                });
            }
        });
        // Title is still null here (picker mode), so this rebuild keeps the values set above and
        // switches to the form.
        layoutContent();
    }

    private void layoutForm() {
        // The form takes the area right of x+290; the preview box drawn in render is 276 px wide
        // on the left.
        int fx = contentX() + 290;
        int fw = contentWidth() - 290;
        int y = contentY() + 12;
        title = new class_342(field_22793, fx, y, fw, 16, class_2561.method_43470("Title"));
        title.method_1880(60);
        title.method_1852(titleValue);
        method_37063(title);
        // The 34 px row step matches the label offsets 0, 34 and 68 used in render; the fields sit
        // 12 px below their labels.
        y += 34;

        description = new class_342(field_22793, fx, y, fw, 16, class_2561.method_43470("Description"));
        description.method_1880(600);
        description.method_47404(VeloUi.placeholder("What it does, rates, how to use it..."));
        description.method_1852(descriptionValue);
        method_37063(description);
        y += 34;

        tags = new class_342(field_22793, fx, y, fw, 16, class_2561.method_43470("Tags"));
        tags.method_1880(130);
        tags.method_47404(VeloUi.placeholder("kelp, farm, 1.21"));
        tags.method_1852(tagsValue);
        method_37063(tags);

        // The label is fixed when the form is built, which is why upload() rebuilds the layout
        // after setting `uploading`.
        VeloButton upload = new VeloButton(fx, contentBottom() - 20, fw, 20, class_2561.method_43470(uploading ? "Uploading..." : "Share with the community"), b -> upload());
        upload.primary();
        method_37063(upload);
        method_37063(new VeloButton(contentX(), contentBottom() - 20, 120, 20, class_2561.method_43470("< Pick another"), b -> {
            // Clearing `chosen` also makes any pending preview result for the old file be ignored.
            chosen = null;
            status = "";
            layoutContent();
        }));
    }

    private void upload() {
        // Blocks a second upload while one is in flight.
        if (uploading || chosen == null) return;
        if (rendering || previewPng == null) {
            status = "Wait for the preview first";
            return;
        }
        String t = title.method_1882().strip();
        if (t.length() < 3) {
            status = "Give it a title (at least 3 characters)";
            return;
        }
        List<String> tagList = new ArrayList<>();
        // Tags are comma-separated, trimmed, and blank entries are dropped: "kelp, ,farm," gives
        // [kelp, farm]. Duplicates are kept.
        for (String tag : tags.method_1882().split(",")) if (!tag.isBlank()) tagList.add(tag.strip());
        if (tagList.size() > 6) {
            status = "At most 6 tags";
            return;
        }
        uploading = true;
        status = "Uploading...";
        // Values are captured before layoutContent replaces the fields and before the background
        // task reads them.
        Path file = chosen;
        final String d = description.method_1882().strip();
        final byte[] png = previewPng;
        layoutContent();
        IO.submit(() -> {
            try {
                CommunitySchematicsClient.Item item = CommunitySchematicsClient.upload(file, t, d, tagList, png);
                class_310.method_1551().execute(() -> {
                    // On success the screen returns to the picker, and the thank-you message stays
                    // in the status line.
                    uploading = false;
                    status = "Shared \"" + item.title() + "\" - thanks!";
                    chosen = null;
                    layoutContent();
                });
            }
            catch (Exception e) {
                // The message is built on the worker thread; only the state change runs on the
                // client thread.
                String message = CommunitySchematicsClient.describe(e);
                class_310.method_1551().execute(() -> {
                    // On failure the form is rebuilt with the same entries, so the user can retry.
                    uploading = false;
                    status = message;
                    layoutContent();
                });
            }
        });
    }

    /**
     * Any failure counts as 0 bytes, which is listed as 1 KB and passes the size limit.
     */
    private static long sizeOf(Path file) {
        try {
            return Files.size(file);
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only the picker list scrolls; after it consumes the wheel, rows are laid out again at the
     * new offset. In form mode the list is null and the event goes to the parent.
     */
    @Override public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { if (list != null && list.scroll(mouseX, mouseY, verticalAmount)) { list.layoutGrid(1, contentWidth() - 10, 22, 2); return true; } return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount); }

    /**
     * The picker mode draws a hint line, the rows and the scrollbar. The form mode draws a 276×207
     * preview box with the texture stretched to fill it, then the file name, the wrapped rules
     * text on 10 px lines, and the field labels at their offsets. The status line sits right of
     * Cancel in the picker and 34 px above the bottom in the form.
     */
    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { super.method_25394(context, mouseX, mouseY, delta); if (chosen == null) { context.method_25303(field_22793, files.isEmpty() ? "No schematics yet - save one in Redstone Mode (File > Save selection) or put .litematic files in your schematics folder" : "Pick one of your schematics to share (.veloschem and .litematic)", contentX(), contentY(), VeloStyle.textMuted()); if (list != null) { list.renderRows(context, mouseX, mouseY, delta); list.renderScrollbarGrid(context, 1, 22, 2); } } else { int w = 276; int h = 207; VeloDraw.fillRounded(context, contentX(), contentY(), w, h, 6, 0xFF1A1A22); if (previewTexture != null) context.method_25302(class_10799.field_56883, previewTexture, contentX(), contentY(), 0, 0, w, h, w, h, w, h); context.method_25303(field_22793, VeloUi.trim(chosen.getFileName().toString(), w), contentX(), contentY() + h + 6, VeloStyle.textMuted()); java.util.List<String> rules = VeloUi.wrap("Shared with every Velo Client player. No links, ads or anything that isn't about the build - those uploads are refused. You can delete it any time under Community > Mine.", w); for (int i = 0; i < rules.size(); i++) context.method_25303(field_22793, rules.get(i), contentX(), contentY() + h + 22 + i * 10, VeloStyle.textFaint()); int fx = contentX() + 290; for (String[] label : java.util.Arrays.asList(new String[][] { { "Title", "0" }, { "Description (optional)", "34" }, { "Tags, separated by commas (optional, up to 6)", "68" } })) context.method_25303(field_22793, label[0], fx, contentY() + Integer.parseInt(label[1]), VeloStyle.textMuted()); } context.method_25303(field_22793, VeloUi.trim(status, contentWidth() - 130), contentX() + (chosen == null ? 100 : 0), contentBottom() - (chosen == null ? 13 : 34), VeloStyle.text()); }
}
