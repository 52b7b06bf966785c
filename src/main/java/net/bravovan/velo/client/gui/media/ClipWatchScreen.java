/*
 * Shows one shared clip by id: it asks the social service for the clip's info, then builds a video
 * player on the client thread once the reply arrives. Each frame draws the title, an uploader
 * line, Copy link and Report pills, the player area and an optional report form. Each frame also
 * refills `hits` with the clickable regions it drew, and the click handler tests those regions
 * before it passes the click to the player. The `reporting` flag switches the form on,
 * `layoutContent` adds or removes the reason field to match it, `sendReport` posts the report and
 * sets `reported`, and `closed` stops a late info reply from building a player.
 */
package net.bravovan.velo.client.gui.media;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.title.MenuInfo;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.SocialClient;

/** A shared clip - player, a Copy link pill and reporting. */
@Environment(EnvType.CLIENT)
public final class ClipWatchScreen extends VeloWindow {
    /**
     * Each pair holds the key that is stored in `category` and sent with the report, then the
     * label drawn on the pill, which also sets the pill's width.
     */
    private static final String[][] CATEGORIES = {
            {"inappropriate", "Inappropriate"}, {"harassment", "Harassment"},
            {"cheating", "Cheating"}, {"scam", "Scam"}, {"copyright", "Not theirs"},
            {"spam", "Spam"}, {"other", "Other"}};
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH).withZone(ZoneId.systemDefault());

    private final String clipId;
    private final String sender;
    /**
     * Clickable regions from the last frame; they are cleared and refilled on every render, so a
     * click acts on what was last drawn.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();

    private ClipPlayerPanel player;
    /**
     * Stays null until an info reply succeeds; until then the header reads "Loading..." and no
     * pills are drawn.
     */
    private JsonObject info;
    /**
     * An empty string means no message, and the footer shows the report hint in its place.
     */
    private String status = "";
    private int statusColor = 0xFF8A8A95;
    private boolean reporting;
    private boolean reported;
    /**
     * Holds the key of one CATEGORIES pair, not its label; it starts on the first pair.
     */
    private String category = "inappropriate";
    private class_342 reasonField;
    /** Set once the screen has been closed, so a late info reply creates no player. */
    private boolean closed;

    public ClipWatchScreen(class_437 parent, String id, String sender) {
        super(class_2561.method_43470("Shared clip"), 720, 470);
        returnTo(parent);
        this.clipId = id;
        this.sender = sender;
        // The reply is handled inside `execute` on the client, so fields read by rendering change
        // only there. On failure `info` stays null and only the status line explains why. The
        // `closed` check comes after `info` is stored, so a closed screen keeps the data but never
        // gets a player that nothing would release.
        SocialClient.request("/v1/clips/info?id=" + id, null).thenAccept(reply ->
                class_310.method_1551().execute(() -> {
            if (!reply.ok()) {
                status = "This clip is gone - it was deleted or its time ran out.";
                statusColor = 0xFFFF7070;
                return;
            }
            info = reply.json();
            if (closed) {
                return;
            }
            player = new ClipPlayerPanel(info.get("url").getAsString() + ".mp4", true);
        }));
    }

    @Override
    protected void layoutContent() {
        // The typed reason is saved before the widgets are cleared, so a rebuild while the form is
        // open keeps the text.
        String keep = reasonField == null ? "" : reasonField.method_1882();
        method_37067();
        if (reporting) {
            // The field sits 44 pixels above the content bottom, in the same row as the Send
            // report pill, and it leaves 120 pixels on the right for that pill.
            reasonField = new class_342(field_22793, contentX(), contentBottom() - 44,
                    contentWidth() - 120, 18, class_2561.method_43470("Reason"));
            reasonField.method_47404(VeloUi.placeholder("What's wrong with it? (optional)"));
            reasonField.method_1880(500);
            reasonField.method_1852(keep);
            method_37063(reasonField);
        } else {
            reasonField = null;
        }
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY,
                                      float delta) {
        hits.clear();
        int x = contentX();
        int y = contentY();
        int width = contentWidth();

        // The title is trimmed to width minus 230, which leaves room for the two pills on the
        // right: Copy link at width minus 220 and Report at width minus 110.
        String title = info == null ? "Loading..." : info.get("title").getAsString();
        context.method_25303(field_22793, VeloUi.trim(title, width - 230), x, y + 2, 0xFFF0F0F4);
        if (info != null) {
            // The sender is added only when it differs from the uploader ignoring case, so a
            // sender "Alex" on a clip by "alex" adds no "sent by" part.
            String by = "by " + info.get("username").getAsString()
                    + (sender != null && !sender.equalsIgnoreCase(info.get("username").getAsString())
                            ? " \u00b7 sent by " + sender : "")
                    + " \u00b7 " + info.get("views").getAsLong() + " views";
            if (info.has("expiresAt")) {
                by += " \u00b7 online until " + DATE.format(Instant.ofEpochMilli(
                        info.get("expiresAt").getAsLong()));
            }
            context.method_25303(field_22793, VeloUi.trim(by, width - 230), x, y + 13, 0xFF8A8A95);

            String url = info.get("url").getAsString();
            hits.add(VeloUi.pill(context, x + width - 220, y, 104, 20, "Copy link", 0,
                    mouseX, mouseY, () -> {
                        class_310.method_1551().field_1774.method_1455(url);
                        status = "Link copied";
                        statusColor = 0xFF6FE39A;
                    }));
            // The Report pill is hidden when the clip's uploader matches the current username
            // ignoring case.
            boolean mine = info.get("username").getAsString().equalsIgnoreCase(MenuInfo.username());
            if (!mine) {
                hits.add(VeloUi.pill(context, x + width - 110, y, 110, 20,
                        reported ? "Reported" : "Report", 3, mouseX, mouseY, () -> {
                    if (!reported) {
                        reporting = !reporting;
                        layoutContent();
                    }
                }));
            }
        }

        int top = y + 28;
        // The player fills the space between the 28-pixel header and the footer. The footer takes
        // 54 pixels while reporting, for the category row at bottom minus 66 and the reason row at
        // bottom minus 44, and 14 pixels otherwise for the status line.
        int bottom = contentBottom() - (reporting ? 54 : 14);
        if (player != null) {
            player.render(context, field_22793, x, top, width, bottom - top, mouseX, mouseY);
        } else {
            VeloDraw.fillRounded(context, x, top, width, bottom - top, 8, 0xFF07070A);
        }

        if (reporting) {
            int cy = contentBottom() - 66;
            int cx = x;
            // The category pills run left to right with a 4-pixel gap, each 16 pixels wider than
            // its label, with no wrapping; the selected one is drawn in style 3.
            for (String[] c : CATEGORIES) {
                int w = field_22793.method_1727(c[1]) + 16;
                hits.add(VeloUi.pill(context, cx, cy, w, 16, c[1],
                        category.equals(c[0]) ? 3 : 0, mouseX, mouseY, () -> category = c[0]));
                cx += w + 4;
            }
            hits.add(VeloUi.pill(context, x + width - 112, contentBottom() - 44, 112, 18,
                    "Send report", 3, mouseX, mouseY, this::sendReport));
        }

        // A status message takes the footer; the hint shows only when there is no message and the
        // form is closed.
        if (!status.isEmpty()) {
            context.method_25303(field_22793, VeloUi.trim(status, width), x,
                    contentBottom() - 10, statusColor);
        } else if (!reporting) {
            MenuKit.icon(context, "flag",
                    x, contentBottom() - 11, 9, 0xFF6E6E78);
            context.method_25303(field_22793, "Breaks the rules? Report it - Velo staff look at every report.",
                    x + 13, contentBottom() - 10, 0xFF6E6E78);
        }
    }

    private void sendReport() {
        String reason = reasonField == null ? "" : reasonField.method_1882();
        status = "Sending...";
        statusColor = 0xFF8A8A95;
        // The reply is handled on the client. On success the form closes, and `layoutContent`
        // drops the field before the thank-you is set. On failure the form and the typed reason
        // stay, so the user can send again.
        SocialClient.reportClip(clipId, category, reason).thenAccept(reply ->
                class_310.method_1551().execute(() -> {
            if (reply.ok()) {
                reported = true;
                reporting = false;
                layoutContent();
                status = "Thanks - staff will take a look.";
                statusColor = 0xFF6FE39A;
            } else {
                status = "Couldn't send: " + reply.error();
                statusColor = 0xFFFF7070;
            }
        }));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Regions are tested in the order they were drawn. The first match runs its action and
        // consumes the click, so neither the player nor the base window sees it.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        if (player != null && player.mouseClicked(click.comp_4798(), click.comp_4799())) {
            return true;
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        // A drag goes to the player first, and reaches the base window only if the player doesn't
        // take it.
        if (player != null && player.mouseDragged(click.comp_4798(), click.comp_4799())) {
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Every release reaches the player, whatever was clicked, and then the base window as
        // well.
        if (player != null) {
            player.mouseReleased();
        }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Keys go to the player only while the reason field is absent or not focused, so typing a
        // reason doesn't drive playback.
        if (player != null && (reasonField == null || !reasonField.method_25370())
                && player.keyPressed(input.comp_4795())) {
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public void method_25432() {
        // `closed` is set first so that a pending info reply builds no player, and any existing
        // player is released and dropped.
        closed = true;
        if (player != null) {
            player.release();
            player = null;
        }
        super.method_25432();
    }
}
