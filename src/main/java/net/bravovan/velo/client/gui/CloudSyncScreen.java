/*
 * Draws a cloud-backup page each frame: a header card with an on/off switch and storage gauge, an
 * action row with a status line, and a scrollable list of restore points grouped under day
 * headers. Listings and row actions run on virtual threads and hand their results back through the
 * client's execute queue. Every draw pass clears and rebuilds the hits list, and clicks are
 * matched against those rectangles, so only what the last frame drew can be clicked. Restore and
 * delete take two clicks: the first stores the backup id in confirmRestore or confirmDelete, and
 * the second performs the call.
 */
package net.bravovan.velo.client.gui;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.cloud.CloudSync;
import net.bravovan.velo.client.gui.drawer.CrispIcons;
import net.bravovan.velo.client.gui.store.StoreScreen;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloNavIcons;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * Velo+ Cloud Sync: backups of settings, profiles, HUD, waypoints and keybinds.
 *
 * <p>The card on top switches syncing on or off and shows storage use; the list below it is the
 * set of restore points you can restore, pin or delete. Non-subscribers see the card and a Velo+ pitch.
 */
@Environment(EnvType.CLIENT)
public final class CloudSyncScreen extends VeloWindow implements MenuPage {
    /** The top-rail entry this page lives under. */
    @Override public String railId() { return "globe"; }

    /**
     * Caps the width the window shell gives this page's content at 700 pixels.
     */
    @Override public int shellMaxContentWidth() { return 700; }

    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.ENGLISH)
            .withZone(ZoneId.systemDefault());
    /**
     * Height of one restore-point row; the layout adds a 4 px gap after each, so a row takes 38 px
     * of scroll space.
     */
    private static final int ROW_H = 34;
    /**
     * Time of day shown in each row title, in the system default zone.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)
                    .withZone(ZoneId.systemDefault());
    /**
     * Long date used for headers older than yesterday; it uses the same system zone that dayLabel
     * uses to decide the day.
     */
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH)
                    .withZone(ZoneId.systemDefault());

    /**
     * Height of a day header, counted once for each run of consecutive backups that share a label.
     */
    private static final int DAY_H = 20;

    /**
     * Clickable rectangles, refilled on every draw; clicks check them in the order they were
     * added, and the first match wins.
     */
    private final List<Hit> hits = new ArrayList<>();
    /** The last listing we got, rendered as-is until the next refresh lands. */
    private CloudSync.Listing listing;
    /** Status line under the controls - busy phases, results and problems all speak through it. */
    private String status = "Loading your restore points...";
    /** While the two-step "are you sure" confirmation of a restore is pending, the backup's id. */
    private String confirmRestore;
    /** Same idea for deletion. */
    private String confirmDelete;
    /** List scroll, pixels (rows + day headers); clamped to the content. */
    private double scroll;
    /**
     * Set while a backup or restore started here is running; it blocks a second backup click,
     * changes the button label and stops reload from clearing the status.
     */
    private boolean working;
    /**
     * Recorded during the draw so row hover and wheel scrolling use the list bounds from the last
     * frame; both are 0 until the first draw.
     */
    private int listTop, listBottom;

    /**
     * The parent becomes the return target, and the first fetch starts at once, so the loading
     * text shows until a listing arrives.
     */
    public CloudSyncScreen(class_437 parent) {
        super(class_2561.method_43470("Cloud Sync"), 640, 470);
        returnTo(parent);
        reload();
    }

    /** Fetch the listing off the client thread, apply it back on the client thread. */
    private void reload() {
        // CloudSync.list may block, so it runs on its own virtual thread rather than on the render
        // thread.
        Thread.ofVirtual().name("velo-cloud-list").start(() -> {
            try {
                CloudSync.Listing fresh = CloudSync.list();
                // The assignment is queued onto the client thread, so a draw pass never sees a
                // half-applied update; while a backup is running, its "Backing up..." status is
                // kept.
                class_310.method_1551().execute(() -> {
                    this.listing = fresh;
                    if (!working) status = "";
                });
            } catch (Exception e) {
                // On failure the previous listing stays on screen and only the status changes.
                class_310.method_1551().execute(() -> status = "Couldn't load: " + e.getMessage());
            }
        });
    }

    @Override
    protected void layoutContent() {
        // Everything is positioned in the draw pass: the list length changes as listings arrive.
    }

    /**
     * Positions and draws everything in a single top-to-bottom pass, with y moving past each
     * section, and registers the click areas as it goes.
     */
    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // Cleared first so areas from the previous frame, such as a row that has since scrolled
        // away, can't be clicked.
        hits.clear();
        int x = contentX(), y = contentY(), w = contentWidth();
        // Membership comes from the listing once one has arrived, otherwise from StoreClient's
        // value.
        boolean plus = listing != null ? listing.plus() : StoreClient.plus();
        CloudSync.State state = CloudSync.state();

        // ---- Header card: state, the on/off switch and (for members) usage gauge ----
        int cardH = plus && listing != null ? 64 : 52;
        VeloDraw.fillRounded(context, x, y, w, cardH, 12, 0x14FFFFFF);
        VeloDraw.strokeRounded(context, x, y, w, cardH, 12, 0x1CFFFFFF);
        // The badge turns solid white, with a dark icon, only when syncing is on and the player is
        // a member.
        VeloDraw.fillRounded(context, x + 12, y + 12, 28, 28, 14, (state.enabled() && plus) ? 0xFFFFFFFF : 0x1FFF_FFFF);
        navIcon(context, "d_cloud", x + 19, y + 19, 14, (state.enabled() && plus) ? 0xFF141416 : 0xFFFFFFFF);
        MenuKit.text(context, field_22793,
                MenuKit.uiBold(!plus ? "Cloud Sync" : state.enabled() ? "Cloud Sync is on" : "Cloud Sync is off"),
                x + 50, y + 13, 0xFFEDE6E6);
        // Picks the subtitle: a pitch for non-members, a schedule note before any result,
        // otherwise the last result, with "ago" added only when lastSyncAt is positive.
        String sub = !plus ? "Part of Velo+ - settings, HUD, profiles, waypoints and keybinds on every PC."
                : state.lastResult() == null ? "Backed up after sign-in, every 10 minutes and when the game closes."
                : state.lastResult() + (state.lastSyncAt() > 0 ? "  \u00b7  " + VeloUi.ago(state.lastSyncAt()) : "");
        // Fitted to w - 160 so it stays clear of the toggle or the Get Velo+ pill on the right.
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.ui(sub), w - 160),
                x + 50, y + 26, 0xFFB3A8A9);
        if (plus) {
            MenuKit.toggle(context, x + w - 30, y + 16, state.enabled() ? 1f : 0f);
            // The hit area, 56 by 26, is larger than the toggle drawing, and it flips the state
            // read in this frame, which is the state being shown.
            hits.add(new Hit(x + w - 60, y + 8, 56, 26, () -> CloudSync.setEnabled(!state.enabled())));
            if (listing != null) {
                int barX = x + 50, barW = w - 50 - 14;
                // Math.max(1L, ...) avoids dividing by zero when maxBytes is 0, and the result is
                // capped at 1; for example, 30 MB of 100 MB gives 0.3, so the fill is 30% of barW.
                float used = Math.min(1f, listing.usedBytes() / (float) Math.max(1L, listing.maxBytes()));
                VeloDraw.fillRounded(context, barX, y + 44, barW, 4, 2, 0x24FFFFFF);
                // At least 4 px wide, so the bar stays visible at zero usage.
                VeloDraw.fillRounded(context, barX, y + 44, Math.max(4, (int) (barW * used)), 4, 2, MenuKit.accent());
                String usage = listing.backups().size() + " of " + listing.maxCount() + " restore points  \u00b7  "
                        + mb(listing.usedBytes()) + " of " + mb(listing.maxBytes());
                MenuKit.text(context, field_22793, MenuKit.small(usage), barX, y + 52, 0xFF8E8384);
            }
        } else {
            // Opens the store on its Velo+ view, with this page as the screen to go back to.
            pill(context, x + w - 96, y + 16, 84, 20, "Get Velo+", true, mouseX, mouseY,
                    () -> { StoreScreen.showPlus(); field_22787.method_1507(new StoreScreen(this)); });
        }
        y += cardH + 10;

        // ---- Actions: back up now, refresh and the status line ----
        if (plus) {
            // The label follows both the screen's own working flag and CloudSync's busy state.
            pill(context, x, y, 112, 22, CloudSync.busy() || working ? "Working..." : "Back up now",
                    true, mouseX, mouseY, () -> {
                        // Checked again at click time, since the label was drawn before the click.
                        if (working || CloudSync.busy()) return;
                        working = true;
                        status = "Backing up...";
                        // The callback clears working, reports the result and reloads, so the new
                        // restore point appears.
                        CloudSync.backupNow(null, error -> {
                            working = false;
                            status = error == null ? "Backed up" : "Couldn't back up: " + error;
                            reload();
                        });
                    });
            // The refresh button sits 6 px to the right of the 112-wide backup button.
            iconButton(context, "d_reset", x + 118, y, 22, mouseX, mouseY, this::reload);
        }
        if (!status.isEmpty()) {
            MenuKit.text(context, field_22793,
                    MenuKit.fit(field_22793, MenuKit.ui(status), w - 160), x + 150, y + 7, 0xFFB3A8A9);
        }
        y += 32;

        // ---- Restore-point list ----
        listTop = y;
        // The list runs from below the actions to the bottom of the content area.
        listBottom = contentBottom();
        List<CloudSync.Backup> backups = listing == null ? List.of() : listing.backups();
        // This pre-pass measures the full list height with the same header rules as the drawing
        // loop; for example, two backups today and one yesterday give 2 × 20 + 3 × 38 = 154.
        int total = 0;
        String lastDay = null;
        for (CloudSync.Backup b : backups) {
            String day = dayLabel(b.createdAt());
            if (!day.equals(lastDay)) { total += DAY_H; lastDay = day; }
            total += ROW_H + 4;
        }
        // With a 120 px list area, the 154 px example gives a maxScroll of 34; content that fits
        // gives 0.
        int maxScroll = Math.max(0, total - (listBottom - listTop));
        // Clamped on every frame, which corrects wheel input that overshoots and lists that shrink
        // after a delete.
        scroll = Math.max(0, Math.min(maxScroll, scroll));

        // Shown only once a listing has arrived, so no empty-state message appears while loading.
        if (backups.isEmpty() && listing != null) {
            MenuKit.text(context, field_22793, MenuKit.ui(plus
                    ? "No restore points yet - your first one is made after sign-in."
                    : "Subscribe to Velo+ and your first backup is made right away."), x + 2, y + 6, 0xFF8E8384);
        }

        // Clips drawing to the list rectangle until the matching call after the loop.
        context.method_44379(x, listTop, x + w, listBottom);
        // Rows start above listTop by the scroll amount, so scrolled-off rows have negative
        // offsets.
        int ry = listTop - (int) scroll;
        lastDay = null;
        for (int i = 0; i < backups.size(); i++) {
            CloudSync.Backup b = backups.get(i);
            String day = dayLabel(b.createdAt());
            if (!day.equals(lastDay)) {
                // Headers outside the area are skipped but still advance ry, so positions match
                // the measured total.
                if (ry + DAY_H >= listTop && ry <= listBottom) {
                    MenuKit.text(context, field_22793, MenuKit.small(day.toUpperCase(Locale.ROOT)),
                            x + 4, ry + 8, 0xFF8E8384);
                }
                ry += DAY_H;
                lastDay = day;
            }
            // Only rows that overlap the area are drawn; the first backup in the listing is the
            // one flagged as newest.
            if (ry + ROW_H >= listTop && ry <= listBottom) {
                row(context, b, i == 0, x, ry, w, mouseX, mouseY, plus);
            }
            ry += ROW_H + 4;
        }
        context.method_44380();
        if (maxScroll > 0) {
            int areaH = listBottom - listTop;
            // The thumb is sized in proportion to the visible share, with a minimum of 20; in the
            // example, 120 × 120 / 154 gives 93, and barY moves over the remaining 27 px as scroll
            // goes from 0 to 34.
            int barH = Math.max(20, areaH * areaH / (areaH + maxScroll));
            int barY = listTop + (int) ((areaH - barH) * (scroll / maxScroll));
            // Drawn at x + w + 4, just outside the content width.
            VeloDraw.fillRounded(context, x + w + 4, barY, 3, barH, 1.5f, 0x40FFFFFF);
        }
    }

    /** "Today" / "Yesterday" / long date, the day header above a group of restore points. */
    private static String dayLabel(long millis) {
        // The backup's date in the system zone is compared with LocalDate.now(), which also uses
        // the system default zone.
        LocalDate day = Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate today = LocalDate.now();
        return day.equals(today) ? "Today"
                : day.equals(today.minusDays(1)) ? "Yesterday"
                : DAY.format(Instant.ofEpochMilli(millis));
    }

    /**
     * Fetches the icon texture at size times the GUI scale, then scales the drawing down by the
     * same factor; for example, size 14 at scale 3 asks for 42 px and draws 14 GUI units. Nothing
     * is drawn when no texture is returned.
     */
    private void navIcon(class_332 context, String key, int x, int y, int size, int color) {
        int gs = ClientCompat.guiScale();
        class_2960 tex = CrispIcons.get(VeloNavIcons.of(key), size * gs);
        if (tex == null) return;
        // The push and pop keep the translate and scale from leaking into later drawing.
        context.method_51448().pushMatrix();
        context.method_51448().translate(x, y);
        context.method_51448().scale(1f / gs, 1f / gs);
        context.method_25293(class_10799.field_56883, tex, 0, 0, 0f, 0f, size * gs, size * gs, size * gs, size * gs, size * gs, size * gs, color);
        context.method_51448().popMatrix();
    }

    private void iconButton(class_332 context, String icon, int x, int y, int size, int mouseX, int mouseY, Runnable action) {
        boolean hovered = MenuKit.inside(mouseX, mouseY, x, y, size, size);
        VeloDraw.fillRounded(context, x, y, size, size, size / 2f, hovered ? 0x2EFFFFFF : 0x16FFFFFF);
        // The icon is 55% of the button, rounded; a 22 px button gets a 12 px icon, inset 5 px.
        int is = Math.round(size * 0.55f);
        navIcon(context, icon, x + (size - is) / 2, y + (size - is) / 2, is, 0xFFFFFFFF);
        hits.add(new Hit(x, y, size, size, action));
    }

    private void row(class_332 context, CloudSync.Backup b, boolean newest, int x, int y, int w, int mouseX, int mouseY, boolean plus) {
        // Hover also requires the mouse to be inside the list bounds, so a row clipped at the edge
        // doesn't react to the pointer outside the list.
        boolean hovered = MenuKit.inside(mouseX, mouseY, x, y, w, ROW_H) && mouseY >= listTop && mouseY < listBottom;
        // Compared by id; with no pending confirmation, the field is null and the check is false.
        boolean confirmingDelete = b.id().equals(confirmDelete);
        boolean confirming = b.id().equals(confirmRestore);
        VeloDraw.fillRounded(context, x, y, w, ROW_H, 10,
                hovered || confirming || confirmingDelete ? 0x1FFF_FFFF : 0x10FFFFFF);
        if (b.pinned()) VeloDraw.strokeRounded(context, x, y, w, ROW_H, 10, VeloUi.withAlpha(0xFFF7C04A, 0x70));

        // The dot colour goes in order of priority: green for newest, gold for pinned, dim
        // otherwise.
        VeloDraw.fillCircle(context, x + 14, y + 17, 3, newest ? 0xFF3DDC97 : b.pinned() ? 0xFFF7C04A : 0x40FFFFFF);

        String title = (b.label() != null ? b.label() + "  \u00b7  " : "") + TIME.format(Instant.ofEpochMilli(b.createdAt()));
        // Fitted to w - 200 so the text leaves room for the action buttons.
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.uiBold(title), w - 200), x + 26, y + 8, 0xFFEDE6E6);
        String meta = (b.device() == null ? "Unknown PC" : b.device())
                + "  \u00b7  " + b.files() + " files  \u00b7  " + kb(b.size())
                + (b.auto() ? "  \u00b7  automatic" : "");
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.small(meta), w - 200), x + 26, y + 21, 0xFF8E8384);

        // Non-members see the rows but get no actions.
        if (!plus) return;

        // Actions hang off the right edge; rows that are neither hovered nor confirming show only their tag.
        int bx = x + w - 8;
        // Buttons are laid out right to left from bx; when nothing is being confirmed, delete sits
        // at w - 30, pin at w - 58, and the 74-wide Restore pill at w - 138.
        if (hovered || confirming || confirmingDelete) {
            int by = y + 6;
            // While a delete is pending, the x icon is replaced by a "Delete it" pill, which
            // clears the pending state before running the delete.
            if (confirmingDelete) {
                bx -= 74;
                pill(context, bx, by, 74, 22, "Delete it", false, mouseX, mouseY, () -> { confirmDelete = null; act(() -> CloudSync.delete(b.id()), "Deleted"); });
            } else {
                bx -= 22;
                // The first click only arms the delete and cancels any pending restore.
                iconButton(context, "d_x", bx, by, 22, mouseX, mouseY, () -> {
                    confirmDelete = b.id(); confirmRestore = null;
                    status = "Click Delete it to remove this restore point.";
                });
            }
            bx -= 28;
            // Requests the opposite of the pinned state in the current listing, and picks the
            // message from the state before the toggle.
            iconButton(context, b.pinned() ? "d_pin_on" : "d_pin", bx, by, 22, mouseX, mouseY,
                    () -> act(() -> CloudSync.pin(b.id(), !b.pinned(), null),
                            b.pinned() ? "Unpinned" : "Pinned - it's kept until you delete it"));
            bx -= confirming ? 98 : 80;
            pill(context, bx, by, confirming ? 92 : 74, 22, confirming ? "Yes, restore" : "Restore",
                    true, mouseX, mouseY, () -> {
                        // The first click arms the restore, and clicking Restore on another row
                        // moves the confirmation there.
                        if (!b.id().equals(confirmRestore)) {
                            confirmRestore = b.id(); confirmDelete = null;
                            status = "Click again to restore - what you have now is backed up first.";
                            return;
                        }
                        confirmRestore = null;
                        working = true;
                        status = "Restoring...";
                        // Like backup, the callback clears working, reports the result and
                        // reloads.
                        CloudSync.restore(b, error -> {
                            working = false;
                            status = error == null
                                    ? "Restored - modules, HUD and keybinds are back now; theme and waypoints follow on your next start."
                                    : "Couldn't restore: " + error;
                            reload();
                        });
                    });
        } else {
            // Idle rows show only a tag, and only for the newest or a pinned point.
            String tag = newest ? "NEWEST" : b.pinned() ? "PINNED" : null;
            if (tag != null) {
                class_2561 t = MenuKit.small(tag);
                // The tag is the text width plus 12 px of padding, right-aligned at bx.
                int tw = field_22793.method_27525(t) + 12;
                VeloDraw.fillRounded(context, bx - tw, y + 10, tw, 14, 7,
                        newest ? VeloUi.withAlpha(0xFF3DDC97, 0x33) : VeloUi.withAlpha(0xFFF7C04A, 0x33));
                MenuKit.text(context, field_22793, t, bx - tw + 6, y + 10 + 4, newest ? 0xFF3DDC97 : 0xFFF7C04A);
            }
        }
    }

    /** Runs a call off the client thread, reports the outcome on the status line, then reloads. */
    private void act(Call call, String done) {
        // Runs on an unnamed virtual thread, and reload follows both success and failure.
        Thread.ofVirtual().start(() -> {
            // On failure the exception message becomes the status, or the exception itself when it
            // has no message. Either way, the list is reloaded afterwards.
            try { call.run(); class_310.method_1551().execute(() -> status = done); }
            catch (Exception e) { class_310.method_1551().execute(() -> status = e.getMessage() != null ? e.getMessage() : e.toString()); }
            reload();
        });
    }

    private void pill(class_332 context, int x, int y, int w, int h, String label, boolean primary,
                      int mouseX, int mouseY, Runnable action) {
        boolean hovered = MenuKit.inside(mouseX, mouseY, x, y, w, h);
        // A primary pill uses the accent colour, darkened 8% toward black on hover; a secondary
        // pill is translucent white.
        int fill = primary ? (hovered ? VeloAnim.lerpArgb(MenuKit.accent(), 0xFF000000, 0.08f) : MenuKit.accent())
                : hovered ? 0x2EFFFFFF : 0x16FFFFFF;
        VeloDraw.fillRounded(context, x, y, w, h, h / 2f, fill);
        class_2561 text = MenuKit.uiBold(label);
        // Centers an 8 px text line; for example, h = 22 gives a top offset of 8.
        MenuKit.text(context, field_22793, text, x + (w - field_22793.method_27525(text)) / 2, y + (h - 8) / 2 + 1,
                primary ? MenuKit.onAccent() : 0xFFEDE6E6);
        hits.add(new Hit(x, y, w, h, action));
    }

    private static String mb(long bytes) {
        // Divides by 1024 twice and keeps one decimal; Locale.ROOT keeps the decimal point a dot,
        // so 1572864 becomes "1.5 MB".
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024.0);
    }

    private static String kb(long bytes) {
        // Rounds up to whole KB, so 1 byte shows as 1 KB and 0 as 0 KB; sizes from 1 MiB up switch
        // to MB.
        return bytes < 1024 * 1024 ? (bytes + 1023) / 1024 + " KB" : mb(bytes);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Walks a snapshot of the hits; the first match runs its action and consumes the click,
        // and anything else goes to the window.
        for (Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Any wheel movement at or below listTop scrolls by 24 px per step, with positive amounts
        // moving up; the range is clamped on the next draw.
        if (mouseY >= listTop) {
            scroll -= verticalAmount * 24;
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Like Runnable, but it may throw checked exceptions, so act can catch and report them.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface Call {
        void run() throws Exception;
    }

    /**
     * A half-open rectangle: the right and bottom edges are excluded, so touching areas never both
     * match.
     */
    @Environment(EnvType.CLIENT)
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
}
