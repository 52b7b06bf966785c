/*
 * Shows the saved skins from SkinLibrary in the right-hand column of the locker frame, with add,
 * try-on, wear and delete actions; CapeEquipScreen draws that frame, the slots and the loadouts.
 * Each frame clears the hits list and refills it as buttons are drawn, and the click override
 * reads that same list, so a click only reaches buttons drawn in the last frame. File picking and
 * uploads run on virtual threads and hand their results back to status through
 * class_310.method_1551().execute. Try-on and delete run directly inside the click.
 */
package net.bravovan.velo.client.gui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.skins.SkinLibrary;
import net.bravovan.velo.client.skins.SkinTryOn;

/**
 * The Locker's Skin tab: your saved skins. Add a PNG (classic or slim arms), try one on the
 * mannequin, or wear it - wearing uploads it to your Minecraft account.
 */
@Environment(EnvType.CLIENT)
public final class VeloSkinsScreen extends VeloWindow implements MenuPage {
    /** The account service a worn skin is uploaded to. */
    private static final String SKINS_URL = "https://api.minecraftservices.com/minecraft/profile/skins";
    /**
     * One client is shared by every upload; the 15-second limit here covers only connecting, while
     * each request sets its own 30-second limit.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
    /**
     * Row pitch in pixels: each skin row is drawn ROW - 4 tall, leaving a 4-pixel gap between
     * rows.
     */
    private static final int ROW = 24;

    /**
     * A clickable rectangle recorded while drawing. contains counts the left and top edges as
     * inside and the right and bottom edges as outside, so two buttons that touch never both
     * match.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private final List<Hit> hits = new ArrayList<>();
    /**
     * Message drawn at the bottom of the content; an empty string draws nothing. Background tasks
     * change it only through the client execute hand-off.
     */
    private String status = "";

    public VeloSkinsScreen(class_437 parent) {
        super(class_2561.method_43470("Locker"), 940, 580);
        returnTo(parent);
    }

    @Override
    public String railId() {
        return "skins";
    }

    @Override
    protected String[] headerTabs() {
        return new String[0];
    }

    @Override
    protected int headerTab() {
        return 0;
    }

    @Override
    protected void selectHeaderTab(int index) {
        // Index 0 is this skin page. Any other index builds the matching CapeEquipScreen page with
        // the same return screen and passes it to method_1507; clicks on the slot row also arrive
        // here.
        if (index != 0) field_22787.method_1507(CapeEquipScreen.open(returnScreen(), index));
    }

    /**
     * Nothing to place: every control on this page is drawn and hit-tested each frame in
     * renderContentLayer.
     */
    @Override
    protected void layoutContent() {
    }

    /**
     * Uploads the skin to the signed-in Minecraft account and records it as worn. Throws when
     * there is no account token or the service refuses it.
     */
    public static void upload(SkinLibrary.Skin skin) throws IOException, InterruptedException {
        String token = class_310.method_1551().method_1548().method_1674();
        // A null or blank token fails before any network work, so no request is ever sent without
        // credentials.
        if (token == null || token.isBlank()) throw new IOException("Sign in with a Microsoft account to change your skin");
        // The boundary is "velo" followed by System.nanoTime() in hex; it only has to be absent
        // from the PNG bytes so that the parts split correctly.
        String boundary = "velo" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body is built by hand: a variant field holding slim or classic from the
        // skin's arm flag, a file part headed as image/png, the raw PNG bytes, and finally the
        // closing boundary with its trailing double dash. CRLF line ends are required between
        // headers and parts.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"variant\"\r\n\r\n"
                + (skin.slim() ? "slim" : "classic") + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"skin.png\"\r\nContent-Type: image/png\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(Files.readAllBytes(skin.path()));
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(SKINS_URL))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
        // Any status outside 200-299 fails, because dividing by 100 maps 204 to 2 and 401 to 4.
        // The skin is marked worn in the library only after this check passes.
        if (response.statusCode() / 100 != 2) throw new IOException("The skin service said " + response.statusCode());
        SkinLibrary.setEquipped(skin.id());
        // Loadout and mannequin updates are posted to the client thread because upload runs on a
        // background thread when called from wear(). A texture read failure here is only logged,
        // since the upload has already succeeded.
        class_310.method_1551().execute(() -> {
            net.bravovan.velo.client.cosmetics.Loadouts.skinChanged(skin.id());
            try {
                SkinTryOn.setEquipped(SkinLibrary.texture(skin), skin.slim());
            } catch (IOException e) {
                BravoVan.LOGGER.warn("Couldn't show skin {}", skin.name(), e);
            }
        });
    }

    /**
     * The status is set at once, then the native picker opens on a virtual thread so the render
     * thread is not held while the dialog is open. A cancelled pick (null file) clears the status;
     * any exception, including one from SkinLibrary.add, becomes the status message.
     */
    private void add(boolean slim) {
        status = "Opening file picker...";
        Executors.newVirtualThreadPerTaskExecutor().submit(() -> {
            try {
                Path file = NativeFileDialog.pickPngFile("Add a skin (64x64 PNG)");
                if (file == null) {
                    class_310.method_1551().execute(() -> status = "");
                    return;
                }
                // Drops a trailing .png in any letter case, so Steve.PNG is named Steve; any other
                // extension stays part of the name.
                String name = file.getFileName().toString().replaceFirst("(?i)\\.png$", "");
                SkinLibrary.add(name, file, slim);
                class_310.method_1551().execute(() -> status = "Added " + name);
            } catch (Exception e) {
                class_310.method_1551().execute(() -> status = "Couldn't add the skin: " + e.getMessage());
            }
        });
    }

    private void wear(SkinLibrary.Skin skin) {
        status = "Changing your skin...";
        // upload runs off the render thread, and its exceptions, such as the sign-in message, end
        // up in the status text.
        Thread.ofVirtual().start(() -> {
            try {
                upload(skin);
                class_310.method_1551().execute(() -> status = "You now wear " + skin.name());
            } catch (Exception e) {
                class_310.method_1551().execute(() -> status = "Couldn't change your skin: " + e.getMessage());
            }
        });
    }

    private void tryOn(SkinLibrary.Skin skin) {
        try {
            // Only previews the skin on the mannequin; nothing is uploaded or recorded as worn.
            SkinTryOn.set(SkinLibrary.texture(skin), skin.slim());
        } catch (IOException e) {
            status = "Couldn't read " + skin.name();
        }
    }

    private void delete(SkinLibrary.Skin skin) {
        try {
            SkinLibrary.delete(skin.id());
            // The try-on preview is cleared after any delete, whether or not the deleted skin was
            // the one on show.
            SkinTryOn.clear();
        } catch (IOException e) {
            status = "Couldn't delete " + skin.name();
        }
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // Rebuilt every frame, so a button for a skin deleted since the last frame cannot be
        // clicked.
        hits.clear();
        CapeEquipScreen.frame(contentX(), contentY(), contentWidth(), contentBottom());
        CapeEquipScreen.drawSlots(context, field_22793, contentX(), contentY(), 0, mouseX, mouseY);
        CapeEquipScreen.drawLoadouts(context, field_22793, contentX(), contentY(), contentBottom(), mouseX, mouseY);
        // The column position and width come from the layout CapeEquipScreen.frame set up on the
        // line above, so frame must run first.
        int x = CapeEquipScreen.rightX(), y = CapeEquipScreen.rightTop(), w = CapeEquipScreen.rightW();
        MenuKit.text(context, field_22793, MenuKit.small("YOUR SKINS"), x, y, 0xFF8E8384);
        button(context, x, y + 14, 130, "Add skin (classic)", mouseX, mouseY, () -> add(false));
        button(context, x + 136, y + 14, 120, "Add skin (slim)", mouseX, mouseY, () -> add(true));
        // Rows start 44 pixels below the heading, which puts them under the 18-pixel add buttons
        // drawn at y + 14.
        int rowY = y + 44;
        String worn = SkinLibrary.equippedId();
        List<SkinLibrary.Skin> skins = SkinLibrary.all();
        if (skins.isEmpty()) {
            context.method_25303(field_22793, "No saved skins yet - add a 64x64 PNG.", x, rowY, VeloUi.muted());
        }
        for (SkinLibrary.Skin skin : skins) {
            // Skins that don't fit above contentBottom() are not drawn and get no buttons; this
            // list does not scroll.
            if (rowY + ROW > contentBottom()) break;
            VeloDraw.fillRounded(context, x, rowY, w, ROW - 4, 6, skin.id().equals(worn) ? 0x2AFFFFFF : 0x12FFFFFF);
            // The label is trimmed to w - 230 pixels so it ends before the three buttons, which
            // fill the last 218 pixels of the row.
            String label = VeloUi.trim(skin.name() + (skin.slim() ? " (slim)" : "") + (skin.id().equals(worn) ? " - worn" : ""), w - 230);
            context.method_25303(field_22793, label, x + 8, rowY + 6, 0xFFFFFFFF);
            button(context, x + w - 218, rowY + 1, 66, "Try on", mouseX, mouseY, () -> tryOn(skin));
            button(context, x + w - 148, rowY + 1, 66, "Wear", mouseX, mouseY, () -> wear(skin));
            button(context, x + w - 78, rowY + 1, 74, "Delete", mouseX, mouseY, () -> delete(skin));
            rowY += ROW;
        }
        if (!status.isEmpty()) context.method_25303(field_22793, status, x, contentBottom() - 12, VeloUi.muted());
    }

    /**
     * Draws an 18-pixel-tall button and registers the same rectangle as a Hit. The hover test uses
     * the same edge rule as Hit.contains, so the highlight matches what a click would hit.
     */
    private void button(class_332 context, int x, int y, int w, String label, int mouseX, int mouseY, Runnable action) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 18;
        VeloDraw.fillRounded(context, x, y, w, 18, 6, hovered ? 0x1AFFFFFF : 0x0DFFFFFF);
        context.method_25303(field_22793, label, x + 6, y + 5, 0xFFFFFFFF);
        hits.add(new Hit(x, y, w, 18, action));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Click order is the loadout area, then the header slot row, then this frame's hits, then
        // the default window handling; the first one that claims the click stops the rest.
        if (CapeEquipScreen.loadoutClick(click.comp_4798(), click.comp_4799(), click.method_74245(),
                contentX(), contentY(), contentBottom())) return true;
        int slot = CapeEquipScreen.slotAt((int) click.comp_4798(), (int) click.comp_4799(), contentX(), contentY());
        if (slot >= 0) {
            selectHeaderTab(slot);
            return true;
        }
        // Walks a snapshot of the last frame's hits; the first rectangle that contains the point
        // wins, so overlapping buttons resolve in the order they were drawn.
        for (Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }
}
