/*
 * Staff moderation window that fetches one of three lists (open clip reports, open world reports
 * or live worlds) from the social service and shows them in a scrollable rail on the left. The
 * selected row's details appear on the right: a clip player, a world card and the report text.
 * Each render frame rebuilds the `hits` list of clickable areas, and the click handler runs the
 * first area that contains the pointer. `reload` and `select` keep `rows`, `selected` and `player`
 * in step. `requestSeq` makes sure only the newest list reply is applied. Resolving a report or
 * taking down a world posts a request and then reloads the current tab.
 */
package net.bravovan.velo.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.media.ClipPlayerPanel;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.SocialClient;

/**
 * Staff console: the report queue (clips + worlds) and the live-world list, with
 * inline playback of a reported clip. Removing can also block the offender for a
 * chosen number of days.
 */
@Environment(EnvType.CLIENT)
public final class StaffModerationScreen extends VeloWindow {
    /**
     * LIVE rows are world objects from the worlds endpoint, while CLIPS and WORLDS rows are report
     * objects, so most drawing and request code branches on this value.
     */
    private enum Tab { CLIPS, WORLDS, LIVE }

    private Tab tab;
    /**
     * Cleared at the start of every content render and refilled in drawing order (tabs, Refresh,
     * rows, actions), so an area added earlier wins where areas overlap.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();
    /**
     * Always replaced as a whole and never changed in place; it is empty while a request is
     * pending.
     */
    private List<JsonObject> rows = List.of();
    private JsonObject selected;
    /**
     * Non-null only while the CLIPS tab has a selected row carrying a "clip" object; `select` and
     * closing the screen release it before dropping it.
     */
    private ClipPlayerPanel player;

    private class_342 noteField;
    private String status = "Loading...";
    private int statusColor = 0xFFB8B8C8;
    /** Block-days choice for the resolve: -1 = none, 0 = permanent, else days. */
    private int blockDays = -1;
    private boolean loading;
    /**
     * Bumped by every reload and by closing; each reply compares it with the value captured when
     * its request was sent.
     */
    private int requestSeq;
    /**
     * Start time of the entrance animation; switching tabs resets it so the rows slide in again.
     */
    private long opened = System.nanoTime();

    private int openClips;
    private int openWorlds;

    /**
     * First click on the remove button only arms it, and the second click sends the request;
     * selecting any row disarms it.
     */
    private boolean armed;
    /**
     * Scroll offset of the rail in pixels; the wheel handler can push it out of range, and render
     * clamps it to 0..maxScroll.
     */
    private double scroll;
    /**
     * Hover fade per row; rows past index 63 all share the last slot.
     */
    private final float[] rowHover = new float[64];

    /**
     * Any kind other than "world" opens on the clip reports tab, and the first load starts at
     * once.
     */
    public StaffModerationScreen(final class_437 parent, final String kind) {
        super(class_2561.method_43470("Velo Staff \u00b7 Reports"), 760, 460);
        this.returnTo(parent);
        this.tab = "world".equals(kind) ? Tab.WORLDS : Tab.CLIPS;
        this.reload();
    }

    /**
     * Only the "mod" and "admin" staff levels get the block selector; any other level, including
     * null, returns false.
     */
    private boolean canBlock() {
        final String level = SocialClient.staffLevel();
        return "mod".equals(level) || "admin".equals(level);
    }

    private void reload() {
        this.loading = true;
        // Clears the selection and the rows before the request so the old row's player is released
        // and stale rows and actions vanish while loading; only the newest request's reply is used.
        this.select(null);
        this.rows = List.of();
        final int seq = ++this.requestSeq;
        final String path = switch (this.tab) {
            case CLIPS -> "/v1/staff/moderation?kind=clip&status=open";
            case WORLDS -> "/v1/staff/moderation?kind=world&status=open";
            case LIVE -> "/v1/staff/worlds";
        };
        // The reply is handled through field_22787.execute. The seq check drops a reply once a
        // newer request exists: after two quick tab switches, the reply to request 3 is ignored
        // because requestSeq is already 4.
        SocialClient.request(path, null).thenAccept(reply -> this.field_22787.execute(() -> {
            if (seq != this.requestSeq) return;
            this.loading = false;
            if (!reply.ok()) {
                this.status = "Couldn't load: " + reply.error();
                this.statusColor = 0xFFFF7070;
                return;
            }
            final List<JsonObject> list = new ArrayList<>();
            // The array key follows the tab: "worlds" for LIVE, "reports" otherwise.
            for (final JsonElement e : reply.json().getAsJsonArray(this.tab == Tab.LIVE ? "worlds" : "reports")) {
                list.add(e.getAsJsonObject());
            }
            this.rows = list;
            // Badge counts are updated only when the reply carries "openClips" (and then
            // "openWorlds" is read too), so a live-worlds reply keeps the previous badge values.
            if (reply.json().has("openClips")) {
                this.openClips = reply.json().get("openClips").getAsInt();
                this.openWorlds = reply.json().get("openWorlds").getAsInt();
            }
            // For example, three rows on the clip tab give "3 open reports", and an empty live
            // list gives "No worlds are open right now."
            this.status = list.isEmpty()
                    ? "" + (this.tab == Tab.LIVE ? "No worlds are open right now." : "No open reports - all clear.")
                    : list.size() + (this.tab == Tab.LIVE ? " worlds open" : " open reports");
            this.statusColor = 0xFFB8B8C8;
            // Picking the first row right away means a clip starts loading into the player without
            // an extra click.
            if (!list.isEmpty()) this.select(list.getFirst());
        }));
    }

    /**
     * Every selection change, including to null, frees the old player and resets the confirm and
     * block choices, so a block choice never carries over to a different report.
     */
    private void select(final JsonObject row) {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.selected = row;
        this.armed = false;
        this.blockDays = -1;
        if (row != null && this.tab == Tab.CLIPS && row.has("clip")) {
            // The player is built from the clip's "url" with ".mp4" appended; a report whose clip
            // object lacks "url" would fail here.
            this.player = new ClipPlayerPanel(row.getAsJsonObject("clip").get("url").getAsString() + ".mp4", true);
        }
    }

    @Override
    protected void layoutContent() {
        // The current text is read before the widgets are rebuilt and put back into the new note
        // field, so a relayout or tab switch does not wipe a half-typed note.
        final String keep = this.noteField == null ? "" : this.noteField.method_1882();
        this.method_37067();
        final int listW = 230;
        final int dx = this.contentX() + listW + 12;
        this.noteField = new class_342(this.field_22793, dx, this.contentBottom() - 44, this.contentWidth() - listW - 12, 18,
                class_2561.method_43470("Note"));
        // The placeholder depends on the tab, which is why a tab switch calls layoutContent before
        // reloading.
        this.noteField.method_47404(VeloUi.placeholder(this.tab == Tab.CLIPS ? "Note (only staff see it)" : "Reason (the host is told)"));
        this.noteField.method_1852(keep);
        this.method_37063(this.noteField);
    }

    @Override
    protected void renderContentLayer(final class_332 context, final int mouseX, final int mouseY, final float delta) {
        this.hits.clear();
        final int x = this.contentX();
        final int y = this.contentY();
        final int width = this.contentWidth();

        // Progress runs from 0 to 1 over 350 ms and is eased cubically; at 175 ms open is 0.5 and
        // eased is 1 - 0.5³ = 0.875.
        final float open = Math.min(1f, (System.nanoTime() - this.opened) / 350_000_000f);
        final float eased = 1f - (float) Math.pow(1f - open, 3);

        int tx = x;
        // Each tab's returned width plus a 6 px gap places the next tab.
        tx += this.tabButton(context, tx, y, "Clip reports", this.openClips, Tab.CLIPS, mouseX, mouseY) + 6;
        tx += this.tabButton(context, tx, y, "World reports", this.openWorlds, Tab.WORLDS, mouseX, mouseY) + 6;
        // The live tab passes a badge of 0, so it never shows a count.
        this.tabButton(context, tx, y, "Live worlds", 0, Tab.LIVE, mouseX, mouseY);

        this.hits.add(VeloUi.pill(context, x + width - 74, y, 74, 20, "Refresh", 0, mouseX, mouseY, this::reload));

        // --- queue rail ---
        final int listW = 230;
        final int top = y + 30;
        final int bottom = this.contentBottom();
        VeloDraw.fillRounded(context, x, top, listW, bottom - top, 8, 0x8C0E0E12);
        context.method_44379(x, top, x + listW, bottom);
        final int rowH = 38;
        // Each row takes 42 px including its gap. With 10 rows and a 300 px rail, maxScroll = 420
        // - 292 = 128; clamping here also corrects the offset when the list shrinks.
        final double maxScroll = Math.max(0, this.rows.size() * (rowH + 4) - (bottom - top - 8));
        this.scroll = Math.max(0, Math.min(maxScroll, this.scroll));

        for (int i = 0; i < this.rows.size(); i++) {
            final JsonObject row = this.rows.get(i);
            final int ry = top + 4 + i * (rowH + 4) - (int) this.scroll;
            // Rows wholly above or below the rail are neither drawn nor made clickable.
            if (ry + rowH < top || ry > bottom) continue;
            // Staggered slide-in: each later row starts 0.08 later in eased progress. At eased 0.5
            // row 2 gets 0.8 - 0.16 = 0.64, so it sits (1 - 0.64) × 18 ≈ 6 px to the right.
            final int slide = Math.round((1f - Math.min(1f, Math.max(0f, eased * 1.6f - i * 0.08f))) * 18);
            // The vertical rail check keeps a row from lighting up when the pointer is over its
            // part that is scrolled outside the rail.
            final boolean hot = VeloUi.inside(mouseX, mouseY, x + 4, ry, listW - 8, rowH) && mouseY >= top && mouseY < bottom;
            final int hi = Math.min(i, this.rowHover.length - 1);
            this.rowHover[hi] = VeloAnim.step(this.rowHover[hi], hot ? 1f : 0f, delta / 20f * 12f);
            final boolean picked = row == this.selected;
            // The selected row uses the accent colour's RGB at alpha 0x40; other rows fade between
            // transparent and a faint white by hover.
            final int fill = picked ? (MenuKit.accent() & 0x00FFFFFF) | 0x40000000
                    : VeloAnim.lerpArgb(0x00FFFFFF, 0x14FFFFFF, this.rowHover[hi]);
            VeloDraw.fillRounded(context, x + 4 + slide, ry, listW - 8, rowH, 6, fill);
            if (picked) VeloDraw.fillRounded(context, x + 4 + slide, ry + 8, 3, rowH - 16, 1.5f, MenuKit.accent());

            final String title = this.tab == Tab.LIVE ? str(row, "name") : str(row, "title");
            final String sub = this.tab == Tab.LIVE
                    ? str(row, "hostName") + " \u00b7 " + row.get("guests").getAsInt() + "/" + row.get("maxPlayers").getAsInt()
                    + " \u00b7 " + visibility(str(row, "visibility"))
                    : str(row, "ownerName") + " \u00b7 " + str(row, "category") + " \u00b7 " + VeloUi.ago(row.get("at").getAsLong());
            context.method_25303(this.field_22793, VeloUi.trim(title.isEmpty() ? "(untitled)" : title, listW - 50), x + 12 + slide, ry + 7, 0xFFF0F0F4);
            context.method_25303(this.field_22793, VeloUi.trim(sub, listW - 24), x + 12 + slide, ry + 21, 0xFF8A8A95);
            // The red badge shows the world's report count on LIVE and the count of reports on the
            // same target otherwise, and only when it is above zero.
            final int count = this.tab == Tab.LIVE ? row.get("reports").getAsInt() : row.get("reportsOnTarget").getAsInt();
            if (count > 0) {
                final String n = String.valueOf(count);
                final int nw = this.field_22793.method_1727(n) + 8;
                VeloDraw.fillRounded(context, x + listW - 12 - nw + slide, ry + 6, nw, 11, 5, 0xFFE0262E);
                context.method_25303(this.field_22793, n, x + listW - 8 - nw + slide, ry + 8, 0xFFFFFFFF);
            }
            // The row's hit area is clamped to the visible part of the rail, so the clipped-off
            // part of a row can't be clicked; it ignores the slide offset.
            final int clipTop = Math.max(ry, top);
            final int clipBottom = Math.min(ry + rowH, bottom);
            if (clipBottom > clipTop) this.hits.add(new VeloUi.Hit(x + 4, clipTop, listW - 8, clipBottom - clipTop, () -> this.select(row)));
        }
        if (this.rows.isEmpty()) {
            context.method_25300(this.field_22793, this.loading ? "Loading..." : "Nothing here", x + listW / 2, top + 30, 0xFF8A8A95);
        }
        context.method_44380();

        // --- detail pane ---
        final int dx = x + listW + 12;
        final int dw = width - listW - 12;
        // With nothing selected, the status text takes the detail pane's place; otherwise it is
        // drawn above the actions further down.
        if (this.selected == null) {
            context.method_25303(this.field_22793, this.status, dx, top + 6, this.statusColor);
            return;
        }
        int dy = top;
        if (this.tab == Tab.CLIPS) {
            if (this.player != null) {
                // Player height is the 16:9 height of the pane plus 36, capped so 110 px remain
                // for the report box and buttons; a 518 px pane gives 291 + 36 = 327.
                final int ph = Math.min(Math.round(dw * 9f / 16f) + 36, bottom - dy - 110);
                this.player.render(context, this.field_22793, dx, dy, dw, ph, mouseX, mouseY);
                dy += ph + 8;
            } else {
                VeloDraw.fillRounded(context, dx, dy, dw, 40, 8, 0x8C0E0E12);
                context.method_25303(this.field_22793, "This clip was already deleted.", dx + 10, dy + 16, 0xFF8A8A95);
                dy += 48;
            }
        } else {
            // A world report's "world" object may be absent when the world has closed, which leads
            // to the "isn't open" message.
            final JsonObject world = this.tab == Tab.LIVE ? this.selected
                    : (this.selected.has("world") ? this.selected.getAsJsonObject("world") : null);
            VeloDraw.fillRounded(context, dx, dy, dw, 76, 8, 0x8C0E0E12);
            if (world != null) {
                MenuKit.icon(context, "globe", dx + 10, dy + 10, 20, MenuKit.accent());
                context.method_25303(this.field_22793, VeloUi.trim(str(world, "name"), dw - 50), dx + 38, dy + 10, 0xFFF0F0F4);
                context.method_25303(this.field_22793, VeloUi.trim("Host " + str(world, "hostName") + " \u00b7 "
                        + visibility(str(world, "visibility")) + " \u00b7 " + str(world, "version"), dw - 50), dx + 38, dy + 22, 0xFF8A8A95);
                context.method_25303(this.field_22793, VeloUi.trim(world.get("guests").getAsInt() + "/" + world.get("maxPlayers").getAsInt()
                        + " playing \u00b7 " + world.get("visitors").getAsInt() + " visited \u00b7 " + world.get("mods").getAsInt()
                        + " mods \u00b7 open " + VeloUi.ago(world.get("openedAt").getAsLong()), dw - 20), dx + 10, dy + 42, 0xFFB8B8C2);
                final String description = str(world, "description");
                if (!description.isEmpty()) {
                    context.method_25303(this.field_22793, VeloUi.trim("\u201c" + description + "\u201d", dw - 20), dx + 10, dy + 56, 0xFF8A8A95);
                }
            } else {
                context.method_25303(this.field_22793, "This world isn't open any more.", dx + 10, dy + 30, 0xFF8A8A95);
            }
            dy += 84;
        }
        if (this.tab != Tab.LIVE) {
            VeloDraw.fillRounded(context, dx, dy, dw, 34, 6, 0x33E0262E);
            final String reason = str(this.selected, "reason");
            context.method_25303(this.field_22793, VeloUi.trim(str(this.selected, "category").toUpperCase(Locale.ROOT)
                    + "  \u00b7  reported by " + str(this.selected, "reporterName"), dw - 16), dx + 8, dy + 6, 0xFFFFB4B4);
            context.method_25303(this.field_22793, VeloUi.trim(reason.isEmpty() ? "(no reason given)" : reason, dw - 16),
                    dx + 8, dy + 19, 0xFFE4E4EA);
        }

        // --- actions: block options, dismiss, remove ---
        final int ay = bottom - 20;
        // Live rows always count as existing, while reports need "exists" set to true; the block
        // and remove buttons only appear when this holds.
        final boolean exists = this.tab == Tab.LIVE || (this.selected.has("exists") && this.selected.get("exists").getAsBoolean());
        int ax = dx;
        if (this.canBlock() && exists) {
            final String label = this.blockDays < 0 ? "Don't block"
                    : this.blockDays == 0 ? "Block for good" : "Block " + this.blockDays + " days";
            // Each click moves the choice through none → 7 days → 30 days → permanent (0) → none.
            this.hits.add(VeloUi.pill(context, ax, ay, 104, 20, label, this.blockDays < 0 ? 0 : 3, mouseX, mouseY,
                    () -> this.blockDays = this.blockDays < 0 ? 7 : (this.blockDays == 7 ? 30 : (this.blockDays == 30 ? 0 : -1))));
            ax += 110;
        }
        if (this.tab != Tab.LIVE) {
            this.hits.add(VeloUi.pill(context, ax, ay, 104, 20, "Dismiss", 0, mouseX, mouseY, () -> this.resolve("dismiss")));
        }
        final String remove = this.tab == Tab.CLIPS ? "Remove clip" : "Take down";
        if (exists) {
            // Two-step confirm: while armed, the label asks again, and only the second click calls
            // resolve.
            this.hits.add(VeloUi.pill(context, dx + dw - 120, ay, 120, 20,
                    this.armed ? "Really " + remove.toLowerCase(Locale.ROOT) + "?" : remove, 3, mouseX, mouseY, () -> {
                        if (!this.armed) this.armed = true;
                        else this.resolve("remove");
                    }));
        }
        if (!this.status.isEmpty()) {
            context.method_25303(this.field_22793, VeloUi.trim(this.status, dw), dx, bottom - 58, this.statusColor);
        }
    }

    /**
     * Returns the pill's width so the caller can place the next tab. Clicking the active tab does
     * nothing; switching resets the scroll and animation, rebuilds the note field for its new
     * placeholder and reloads.
     */
    private int tabButton(final class_332 context, final int x, final int y, final String label, final int badge,
                          final Tab which, final int mouseX, final int mouseY) {
        final String text = badge > 0 ? label + "  " + badge : label;
        final int w = this.field_22793.method_1727(text) + 22;
        this.hits.add(VeloUi.pill(context, x, y, w, 20, text, this.tab == which ? 1 : 0, mouseX, mouseY, () -> {
            if (this.tab != which) {
                this.tab = which;
                this.scroll = 0;
                this.opened = System.nanoTime();
                this.layoutContent();
                this.reload();
            }
        }));
        return w;
    }

    /**
     * Live worlds go to the takedown endpoint by id; reports go to the resolve endpoint with kind,
     * target and action. The note is sent in both cases.
     */
    private void resolve(final String action) {
        final JsonObject row = this.selected;
        if (row == null) return;
        final JsonObject body = new JsonObject();
        final String path;
        if (this.tab == Tab.LIVE) {
            path = "/v1/staff/worlds/takedown";
            body.addProperty("id", str(row, "id"));
        } else {
            path = "/v1/staff/moderation/resolve";
            body.addProperty("kind", this.tab == Tab.CLIPS ? "clip" : "world");
            body.addProperty("target", str(row, "target"));
            body.addProperty("action", action);
        }
        body.addProperty("note", this.noteField == null ? "" : this.noteField.method_1882());
        // The block length is sent only with a remove and only when one was chosen, so a dismiss
        // never blocks anyone.
        if ("remove".equals(action) && this.blockDays >= 0) body.addProperty("blockDays", this.blockDays);
        this.status = "Working...";
        SocialClient.request(path, body).thenAccept(reply -> this.field_22787.execute(() -> {
            if (!reply.ok()) {
                this.status = "Couldn't do that: " + reply.error();
                this.statusColor = 0xFFFF7070;
                return;
            }
            // On success the note is cleared and the tab reloads; the confirmation set just after
            // is later overwritten by the reload reply's count text.
            if (this.noteField != null) this.noteField.method_1852("");
            this.reload();
            this.status = "remove".equals(action)
                    ? (this.tab == Tab.CLIPS ? "Clip removed" : "World taken down") : "Reports dismissed";
            this.statusColor = 0xFF6FE39A;
        }));
    }

    /**
     * Unknown and empty values both show as "Friends".
     */
    private static String visibility(final String v) {
        return switch (v) {
            case "public" -> "Public";
            case "request" -> "Ask to join";
            default -> "Friends";
        };
    }

    /**
     * Returns an empty string for a null object, a missing key or a JSON null, which lets callers
     * test with isEmpty instead of null.
     */
    private static String str(final JsonObject o, final String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    @Override
    public boolean method_25402(final class_11909 click, final boolean doubled) {
        // The clip player gets the first chance at a click. The loop walks a copy of the areas so
        // that an action which changes the list cannot disturb the iteration.
        if (this.player != null && this.player.mouseClicked(click.comp_4798(), click.comp_4799())) return true;
        for (final VeloUi.Hit hit : List.copyOf(this.hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(final class_11909 click, final double offsetX, final double offsetY) {
        // Drags go to the player first and fall back to the window only when the player doesn't
        // take them.
        if (this.player != null && this.player.mouseDragged(click.comp_4798(), click.comp_4799())) return true;
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(final class_11909 click) {
        // Release is passed to the player whatever the pointer position, so a drag started in it
        // always ends.
        if (this.player != null) this.player.mouseReleased();
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(final double mouseX, final double mouseY, final double horizontalAmount, final double verticalAmount) {
        // Each wheel notch moves the rail 30 px; the value is not clamped here, and the event is
        // always consumed.
        this.scroll -= verticalAmount * 30;
        return true;
    }

    @Override
    public boolean method_25404(final class_11908 input) {
        // keys go to the clip player unless the note box has focus
        if (this.player != null && (this.noteField == null || !this.noteField.method_25370())
                && this.player.keyPressed(input.comp_4795())) return true;
        return super.method_25404(input);
    }

    @Override
    public void method_25432() {
        // Frees the clip player when the screen closes so playback doesn't outlive it; a list
        // reply still on its way is then left unused, so it makes no new player.
        this.requestSeq++;
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        super.method_25432();
    }
}
