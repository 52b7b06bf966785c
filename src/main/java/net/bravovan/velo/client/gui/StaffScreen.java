/*
 * A staff window with two tabs: a player tab that looks up one player, can censor their uploaded
 * cloak and, for admins, bans them from chosen services, and an admin-only tab that lists open
 * reports. Every server action goes through call, which posts via SocialClient.request and applies
 * the reply through the executor from class_310.method_1551(), so the fields below change only
 * inside those callbacks or in input handlers. Each frame renderContentLayer clears hits and
 * refills it with clickable pills, and method_25402 runs the first pill under the click.
 * Destructive buttons need two clicks, tracked in armed.
 */
package net.bravovan.velo.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.cosmetics.CapeDefinition;
import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.cosmetics.RemoteCapeCache;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.theme.ThemeManager;

/**
 * The staff console: look up players, censor custom cloaks and ban from the
 * online services — and, for admins, work the report queue.
 */
@Environment(EnvType.CLIENT)
public final class StaffScreen extends VeloWindow {

    /**
     * Starts on PLAYER; REPORTS is only reachable through the pill that renderContentLayer draws
     * for admins.
     */
    @Environment(EnvType.CLIENT)
    private enum Tab { PLAYER, REPORTS }

    private Tab tab = Tab.PLAYER;
    /**
     * Rebuilt from scratch every frame, so it only holds the buttons drawn last; a pill's action
     * captures the values of that frame, such as sure and uuid.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();

    /**
     * Both fields are recreated by layoutContent, which copies their text across first;
     * reasonField exists only on the player tab when a player is loaded and the viewer is admin,
     * and is null otherwise.
     */
    private class_342 nameField;
    private class_342 reasonField;

    /** The looked-up player record, or null. */
    private JsonObject player;
    /**
     * Null until the first open-report reply arrives, which renderReports shows as "Loading
     * reports...", while an empty list means the queue is clear.
     */
    private List<JsonObject> reports;
    /**
     * An empty status hides the bottom status line; say sets the text and picks red for errors or
     * green otherwise.
     */
    private String status = "";
    private int statusColor = 0xFFB8B8C8;

    // ban config
    private final Set<String> services = new LinkedHashSet<>(List.of("friends", "capes", "parties"));
    /**
     * Days for a new ban, picked from 1, 7, 30 or 0, where 0 is labelled "Forever".
     */
    private int days = 7;
    /**
     * Holds "censor:<uuid>" or "ban:<uuid>" after a first click; only a second click on the same
     * button for the same uuid sends the request, and only that click clears it.
     */
    private String armed; // pending destructive confirm
    /**
     * Pixel offset of the report list, used and changed only on the REPORTS tab and reset to 0
     * when that tab is opened.
     */
    private int scroll;
    private final String initialTarget;

    /**
     * A non-blank initialTarget starts a lookup at once, and layoutContent uses it as the name
     * field's first text.
     */
    public StaffScreen(class_437 parent, String initialTarget) {
        super(class_2561.method_43470("Velo Staff"), 560, 400);
        this.returnTo(parent);
        this.initialTarget = initialTarget;
        if (initialTarget != null && !initialTarget.isBlank()) lookup(initialTarget);
    }

    /**
     * True only when SocialClient reports the level "admin"; any other level, or null, hides the
     * Reports tab and the ban panel.
     */
    private boolean admin() { return "admin".equals(SocialClient.staffLevel()); }

    @Override
    protected void layoutContent() {
        // Text is read before the fields are rebuilt so a relayout, such as after a lookup or tab
        // switch, keeps what was typed; on the first layout initialTarget stands in.
        String keepName = nameField == null ? (initialTarget == null ? "" : initialTarget) : nameField.method_1882();
        String keepReason = reasonField == null ? "" : reasonField.method_1882();
        this.method_37067();
        if (tab == Tab.PLAYER) {
            nameField = new class_342(this.field_22793, contentX(), contentY() + 22,
                contentWidth() - 76, 18, class_2561.method_43470("Player"));
            nameField.method_47404(VeloUi.placeholder("Player name or UUID"));
            nameField.method_1852(keepName);
            this.method_37063(nameField);
            // The y given here is provisional: renderPlayer moves the field each frame to sit
            // under the ban controls, whose position depends on whether a ban card is shown.
            if (player != null && admin()) {
                reasonField = new class_342(this.field_22793,
                    contentX() + contentWidth() / 2 + 6, contentY() + 184,
                    contentWidth() / 2 - 6, 18, class_2561.method_43470("Reason"));
                reasonField.method_47404(VeloUi.placeholder("Reason (shown to them)"));
                reasonField.method_1852(keepReason);
                this.method_37063(reasonField);
            } else reasonField = null;
        }
    }

    private void say(String text, boolean error) {
        status = text;
        statusColor = error ? 0xFFFF8A8A : 0xFF6FE0A4;
    }

    /**
     * Shows "Working..." first, then on success clears status before onOk so a message set by the
     * callback is not overwritten; on failure the reply's error is shown in red and onOk is not
     * run.
     */
    private void call(String path, JsonObject body, Consumer<JsonObject> onOk) {
        say("Working...", false);
        SocialClient.request(path, body).thenAccept(reply ->
            class_310.method_1551().execute(() -> {
                if (reply.ok()) {
                    status = "";
                    onOk.accept(reply.json());
                } else {
                    say(reply.error(), true);
                }
            }));
    }

    /**
     * On success the reply becomes the whole player record and layout is rerun, which adds or
     * removes the reason field for the new record.
     */
    private void lookup(String target) {
        JsonObject body = new JsonObject();
        body.addProperty("target", target);
        call("/v1/staff/lookup", body, json -> {
            player = json;
            layoutContent();
        });
    }

    /**
     * Needs a "reports" array in the reply and replaces the list wholesale rather than merging.
     */
    private void loadReports() {
        call("/v1/staff/reports?status=open", null, json -> {
            List<JsonObject> list = new ArrayList<>();
            json.getAsJsonArray("reports").forEach(e -> list.add(e.getAsJsonObject()));
            reports = list;
        });
    }

    /**
     * Draws the tab pills, a level badge aligned to the right edge, the active tab's content, then
     * the status line just above the content bottom.
     */
    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float tickDelta) {
        hits.clear();
        int x = contentX();
        int y = contentY();
        int width = contentWidth();

        String level = SocialClient.staffLevel();
        hits.add(VeloUi.pill(context, x, y, 70, 16, "Player",
            tab == Tab.PLAYER ? 1 : 0, mouseX, mouseY, () -> { tab = Tab.PLAYER; layoutContent(); }));
        if (admin()) {
            hits.add(VeloUi.pill(context, x + 74, y, 70, 16, "Reports",
                tab == Tab.REPORTS ? 1 : 0, mouseX, mouseY, () -> {
                    tab = Tab.REPORTS;
                    scroll = 0;
                    layoutContent();
                    loadReports();
                }));
        }
        // A null staff level reads "not staff", otherwise the level is shown in upper case.
        String badge = level == null ? "not staff" : level.toUpperCase(Locale.ROOT);
        context.method_25303(this.field_22793, badge,
            x + width - this.field_22793.method_1727(badge), y + 4, 0xFFFF6B6B);

        if (tab == Tab.PLAYER) renderPlayer(context, x, y + 22, width, mouseX, mouseY);
        else renderReports(context, x, y + 24, width, mouseX, mouseY);

        if (!status.isEmpty()) {
            context.method_25303(this.field_22793,
                VeloUi.trim(status, width), x, this.contentBottom() - 9, statusColor);
        }
    }

    /**
     * The "Look up" pill trims the field text, matching the key handler's lookup.
     */
    private void renderPlayer(class_332 context, int x, int y, int width, int mouseX, int mouseY) {
        hits.add(VeloUi.pill(context, x + width - 70, y, 70, 18, "Look up", 1, mouseX, mouseY,
            () -> lookup(nameField.method_1882().trim())));

        if (player == null) {
            context.method_25303(this.field_22793,
                "Look a player up to see their info, censor a custom cloak" + (admin() ? " or ban them." : "."),
                x, y + 30, VeloUi.muted());
            return;
        }

        // Lookup replies must carry uuid, username and a numeric reports count; level, online,
        // customCape and ban are optional and treated as absent when missing or JSON null.
        String uuid = player.get("uuid").getAsString();
        String name = player.get("username").getAsString();

        // Identity card
        int top = y + 28;
        VeloDraw.fillRounded(context, x, top, width, 50, 8, VeloUi.withAlpha(0xFFFFFFFF, 12));
        PlayerHeads.draw(context, uuid, name, x + 8, top + 9, 32);
        context.method_25303(this.field_22793, name, x + 48, top + 9, ThemeManager.active().text());
        String level = player.has("level") && !player.get("level").isJsonNull()
            ? "  ·  staff: " + player.get("level").getAsString() : "";
        boolean online = player.has("online") && player.get("online").getAsBoolean();
        context.method_25303(this.field_22793, (online ? "Online" : "Offline") + level
            + "  ·  " + player.get("reports").getAsInt() + " reports", x + 48, top + 22, VeloUi.muted());
        context.method_25303(this.field_22793, VeloUi.trim(uuid, width - 60), x + 48, top + 34, VeloUi.muted());

        int cy = top + 60;
        int half = width / 2 - 6;

        // Cloak panel (left).
        context.method_25303(this.field_22793, "Custom cloak", x, cy, ThemeManager.active().text());
        // A missing or JSON-null customCape counts as no upload.
        String hash = player.has("customCape") && !player.get("customCape").isJsonNull()
            ? player.get("customCape").getAsString() : null;
        if (hash == null) {
            context.method_25303(this.field_22793, "None uploaded", x, cy + 14, VeloUi.muted());
        } else {
            // Preview of the uploaded cloak.
            Optional<CapeDefinition> definition = RemoteCapeCache.resolve("custom:" + hash);
            VeloDraw.fillRounded(context, x, cy + 12, 44, 68, 6, 0xFF101014);
            if (definition.isPresent()) {
                try {
                    class_2960 texture = CapeManager.textureIdentifier(definition.get());
                    // The 10x16 front face (u=1,v=1) of the 64x32 cape texture, drawn at 40x64.
                    context.method_25302(class_10799.field_56883,
                        texture, x + 2, cy + 14, 1.0F, 1.0F, 40, 64, 10, 16, 64, 32);
                } catch (RuntimeException ignored) { }
            }
            // Evaluated at draw time and captured by the lambda, so the first click only arms and
            // the next frame relabels the pill "Click to confirm".
            boolean sure = ("censor:" + uuid).equals(armed);
            hits.add(VeloUi.pill(context, x + 52, cy + 14, 110, 18,
                sure ? "Click to confirm" : "Censor cloak", 3, mouseX, mouseY, () -> {
                    if (!sure) { armed = "censor:" + uuid; return; }
                    armed = null;
                    JsonObject body = new JsonObject();
                    body.addProperty("target", uuid);
                    call("/v1/staff/censor-cape", body, json -> {
                        player = json;
                        say("Cloak removed - that image can't be used again.", false);
                    });
                }));
            // Each wrapped line advances cy by 10 before drawing at cy + 26, so the first line
            // lands at the panel's cy + 36, just under the 18-pixel pill.
            for (String line : VeloUi.wrap("Removes it for everyone and blocks the same "
                    + "image from being uploaded again.", half - 52)) {
                cy += 10;
                context.method_25303(this.field_22793, line, x + 52, cy + 26, VeloUi.muted());
            }
        }

        // Non-admins see only the identity card and cloak panel.
        if (!admin()) return;

        // Ban panel (right).
        int bx = x + half + 12;
        int by = top + 60;
        context.method_25303(this.field_22793, "Online service ban", bx, by, ThemeManager.active().text());
        JsonObject banned = player.has("ban") && player.get("ban").isJsonObject()
            ? player.getAsJsonObject("ban") : null;
        if (banned != null) {
            StringBuilder what = new StringBuilder();
            banned.getAsJsonArray("services").forEach(e ->
                what.append(what.length() == 0 ? "" : ", ").append(e.getAsString()));
            // An until of 0 or a missing until is shown as "for good"; otherwise daysLeft formats
            // the remaining time.
            long until = banned.has("until") ? banned.get("until").getAsLong() : 0L;
            context.method_25303(this.field_22793,
                VeloUi.trim("Banned: " + what + (until > 0 ? "  ·  " + daysLeft(until) : "  ·  for good"), half),
                bx, by + 12, 0xFFFF8A8A);
            // Lifting a ban is a single click with no confirm step; the reply replaces the player
            // record.
            hits.add(VeloUi.pill(context, bx, by + 24, 80, 16, "Lift ban", 0, mouseX, mouseY, () -> {
                JsonObject body = new JsonObject();
                body.addProperty("target", uuid);
                call("/v1/staff/unban", body, json -> { player = json; say("Ban lifted", false); });
            }));
            by += 30;
        }

        // Service toggles.
        int sx = bx;
        // Each pill toggles one key: remove returns false when the key was absent, and then it is
        // added.
        for (String[] s : new String[][] { {"friends", "Friends"}, {"capes", "Cloaks"}, {"parties", "Parties"} }) {
            int w = this.field_22793.method_1727(s[1]) + 14;
            boolean on = services.contains(s[0]);
            hits.add(VeloUi.pill(context, sx, by + 14, w, 16, s[1], on ? 1 : 0, mouseX, mouseY, () -> {
                if (!services.remove(s[0])) services.add(s[0]);
            }));
            sx += w + 4;
        }
        // Duration.
        sx = bx;
        for (int d : new int[] { 1, 7, 30, 0 }) {
            String label = d == 0 ? "Forever" : d + (d == 1 ? " day" : " days");
            int w = this.field_22793.method_1727(label) + 14;
            hits.add(VeloUi.pill(context, sx, by + 34, w, 16, label, days == d ? 1 : 0, mouseX, mouseY, () -> { days = d; }));
            sx += w + 4;
        }
        // Keeps the reason field tracking by, which moves by 30 when a ban card is shown.
        if (reasonField != null) reasonField.method_46419(by + 54);

        boolean sure = ("ban:" + uuid).equals(armed);
        hits.add(VeloUi.pill(context, bx, by + 78, 120, 18,
            sure ? "Click to confirm" : "Ban from services", 3, mouseX, mouseY, () -> {
                // The empty-service check runs before arming, so with no service picked neither
                // click arms nor sends.
                if (services.isEmpty()) { say("Pick at least one service", true); return; }
                if (!sure) { armed = "ban:" + uuid; return; }
                armed = null;
                JsonObject body = new JsonObject();
                body.addProperty("target", uuid);
                JsonArray list = new JsonArray();
                services.forEach(list::add);
                body.add("services", list);
                body.addProperty("days", days);
                body.addProperty("reason", reasonField == null ? "" : reasonField.method_1882());
                call("/v1/staff/ban", body, json -> {
                    player = json;
                    say(name + " is banned from " + String.join(", ", services), false);
                });
            }));
    }

    /**
     * Draws each report as a card inside a clipped band from y to contentBottom() - 14, offset by
     * scroll; the clip set by method_44379 is paired with method_44380 after the loop.
     */
    private void renderReports(class_332 context, int x, int y, int width, int mouseX, int mouseY) {
        if (reports == null) {
            context.method_25303(this.field_22793, "Loading reports...", x, y + 6, VeloUi.muted());
            return;
        }
        if (reports.isEmpty()) {
            context.method_25303(this.field_22793, "No open reports - nice.", x, y + 6, VeloUi.muted());
            return;
        }

        int bottom = this.contentBottom() - 14;
        context.method_44379(x, y, x + width, bottom);
        int ry = y - scroll;
        // A copy is iterated so a resolve callback that removes a report cannot disturb the loop.
        for (JsonObject r : List.copyOf(reports)) {
            // Messages, each prefixed by its sender.
            List<String> lines = new ArrayList<>();
            for (JsonElement m : r.getAsJsonArray("messages")) {
                JsonObject o = m.getAsJsonObject();
                lines.add(o.get("fromName").getAsString() + ": " + o.get("text").getAsString());
            }
            // At most six messages are shown, plus a 10-pixel row when some are hidden; for 9
            // messages h = 44 + 60 + 10 = 114.
            int shown = Math.min(6, lines.size());
            int h = 44 + shown * 10 + (lines.size() > shown ? 10 : 0);

            VeloDraw.fillRounded(context, x, ry, width, h, 8, VeloUi.withAlpha(0xFFFFFFFF, 12));
            String head = r.get("category").getAsString().toUpperCase(Locale.ROOT) + "  ·  "
                + r.get("reporterName").getAsString() + " → " + r.get("targetName").getAsString()
                + "  ·  " + ("party".equals(r.get("context").getAsString()) ? "party" : "DMs");
            context.method_25303(this.field_22793,
                VeloUi.trim(head, width - 16), x + 8, ry + 6, 0xFFFF8A8A);
            // A missing, null or blank reason shows as "(no note)".
            String reason = r.has("reason") && !r.get("reason").isJsonNull() ? r.get("reason").getAsString() : "";
            context.method_25303(this.field_22793,
                VeloUi.trim(reason.isBlank() ? "(no note)" : reason, width - 16), x + 8, ry + 18, ThemeManager.active().text());

            int ly = ry + 30;
            // Starts at lines.size() - shown, so the newest messages are kept; with 9 messages
            // indices 3 to 8 are drawn.
            for (int i = lines.size() - shown; i < lines.size(); i++) {
                context.method_25303(this.field_22793,
                    VeloUi.trim(lines.get(i), width - 20), x + 12, ly, VeloUi.muted());
                ly += 10;
            }
            if (lines.isEmpty()) context.method_25303(this.field_22793, "No messages attached", x + 12, ly, VeloUi.muted());

            String id = r.get("id").getAsString();
            String target = r.get("target").getAsString();
            // Every card is drawn under the scissor, but buttons are only registered when the
            // whole button row lies inside the visible band, so clipped buttons cannot take clicks.
            boolean visible = ry + h - 22 >= y && ry + h - 6 <= bottom;
            if (visible) {
                hits.add(VeloUi.pill(context, x + width - 210, ry + h - 22, 64, 16, "Look up", 0, mouseX, mouseY,
                    () -> { tab = Tab.PLAYER; player = null; layoutContent(); nameField.method_1852(target); lookup(target); }));
                hits.add(VeloUi.pill(context, x + width - 142, ry + h - 22, 70, 16, "Ban 7 days", 3, mouseX, mouseY,
                    () -> resolve(id, true)));
                hits.add(VeloUi.pill(context, x + width - 68, ry + h - 22, 60, 16, "Dismiss", 0, mouseX, mouseY,
                    () -> resolve(id, false)));
            }
            // Cards are spaced by their own height plus a 6-pixel gap, so scrolling moves through
            // variable-height cards.
            ry += h + 6;
        }
        context.method_44380();
    }

    /**
     * Marks a report "actioned" or "dismissed"; the ban option always sends friends and parties
     * for 7 days with a fixed reason, ignoring the ban settings on the player tab, and on success
     * the report is dropped from the local list by id.
     */
    private void resolve(String id, boolean ban) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("status", ban ? "actioned" : "dismissed");
        if (ban) {
            JsonObject b = new JsonObject();
            JsonArray list = new JsonArray();
            list.add("friends");
            list.add("parties");
            b.add("services", list);
            b.addProperty("days", 7);
            b.addProperty("reason", "Reported chat");
            body.add("ban", b);
        }
        call("/v1/staff/reports/resolve", body, json -> {
            reports.removeIf(r -> r.get("id").getAsString().equals(id));
            say(ban ? "Banned from friends & parties for 7 days" : "Report dismissed", false);
        });
    }

    /**
     * Integer division rounds down to whole days and negatives clamp to 0: 36 hours left gives "1
     * day left", a past time gives "0 days left".
     */
    private static String daysLeft(long until) {
        long d = Math.max(0, (until - System.currentTimeMillis()) / 86_400_000L);
        return d + (d == 1 ? " day left" : " days left");
    }

    /**
     * On the reports tab each wheel event moves 24 pixels whatever its magnitude: verticalAmount
     * -3 gives signum -1, so scroll grows by 24; scrolling up stops at 0.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (tab == Tab.REPORTS) {
            scroll = Math.max(0, scroll - (int) Math.signum(verticalAmount) * 24);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Iterates a copy and stops at the first pill containing the point, running its action and
        // consuming the click before the window's own handling.
        for (var hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Key codes 257 and 335 start a lookup only while nameField.method_25370() holds; other
        // keys fall through to the window.
        if ((input.comp_4795() == 257 || input.comp_4795() == 335) && nameField != null && nameField.method_25370()) {
            lookup(nameField.method_1882().trim());
            return true;
        }
        return super.method_25404(input);
    }
}
