/*
 * Shows the community's shared schematics page by page, switching between a tile grid and a
 * single-item detail view depending on whether `open` is set. Listing, download, vote and delete
 * calls run on the background executor, and their results are applied through
 * `class_310.method_1551().execute`. `layoutContent` rebuilds every widget from the current
 * fields, so most state changes are followed by a call to it. A generation counter makes a
 * successful list response apply only if no newer `refresh` has started since.
 */
package net.bravovan.velo.client.gui;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloCommunitySchematicTile;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloScrollRegion;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.redstone.SchematicIO;
import net.bravovan.velo.client.schematics.CommunitySchematicsClient;

/**
 * Browse the community's shared schematics: tabs (recommended / new / top /
 * mine), search, a grid of tiles, share-your-own, and a detail panel per
 * schematic with download, upvote or delete.
 */
@Environment(EnvType.CLIENT)
public final class CommunitySchematicsScreen extends VeloWindow {

    /**
     * Shared by every instance of the screen; each submitted task gets its own virtual thread, so
     * blocking network calls stay off the thread that submits them.
     */
    private static final ExecutorService IO = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Each pair is the sort key passed to `CommunitySchematicsClient.list` and the tab label; the
     * number and order of tabs come from this array.
     */
    private static final String[][] SORTS = {
            {"hot", "Recommended"}, {"new", "New"}, {"top", "Top"}, {"mine", "Mine"}};
    /**
     * Target tile width used to pick the column count; the tiles actually drawn are stretched to
     * fill the row.
     */
    private static final int TILE_WIDTH = 132;
    private static final int TILE_GAP = 10;

    /**
     * Holds one of the `SORTS` keys; "mine" also selects a different empty-result message.
     */
    private String sort = "hot";
    /**
     * Copied back from the search box on every layout, so rebuilding the widgets keeps whatever
     * was typed.
     */
    private String query = "";
    private class_342 search;

    /**
     * Replaced as a whole rather than edited in place; `replace` builds a new copy, and the
     * initial value is an immutable empty list.
     */
    private List<CommunitySchematicsClient.Item> items = List.of();
    /**
     * Count across all pages, used for the page count and the status text.
     */
    private int total;
    /**
     * Zero-based page index sent with each list request.
     */
    private int page;
    /**
     * Set by `refresh`; cleared by a current-generation success or by any failure callback.
     */
    private boolean loading;
    private String status = "";

    /**
     * Null while the detail view is open or before the first layout; scrolling and grid rendering
     * check for this.
     */
    private VeloScrollRegion scrollRegion;
    /**
     * Kept so scroll and render recompute exactly the tile width that `layoutContent` used.
     */
    private int columns = 1;

    // Detail view state.
    private CommunitySchematicsClient.Item open;
    /**
     * Written from the texture loader's callback and read while rendering, which is why it is
     * volatile.
     */
    private volatile class_2960 openPreview;
    /**
     * File saved for the currently open item; once set, the download button turns into a load
     * button.
     */
    private Path downloaded;

    /**
     * Incremented on each `refresh`; responses carrying an older value are dropped.
     */
    private int generation;

    public CommunitySchematicsScreen(class_437 parent) {
        super(class_2561.method_43470("Community Schematics"), 640, 450);
        this.returnTo(parent);
        // Starts the first fetch right away; its result lands later through the executor callback.
        this.refresh();
    }

    // Data

    private void refresh() {
        // Without a base, no request is made, `loading` stays false and the status explains why.
        if (CommunitySchematicsClient.base() == null) {
            this.status = "Velo Network isn't set up - turn on the Velo Network module to browse shared schematics";
            return;
        }
        this.loading = true;
        // The sort, query and page are copied into locals so that clicks made while the request is
        // in flight cannot change what it asks for.
        int gen = ++this.generation;
        String s = this.sort;
        String q = this.query;
        int p = this.page;
        IO.submit(() -> {
            try {
                CommunitySchematicsClient.Page result = CommunitySchematicsClient.list(s, q, null, p);
                class_310.method_1551().execute(() -> {
                    if (gen != this.generation) return; // a newer request superseded this one
                    this.items = result.items();
                    this.total = result.total();
                    this.loading = false;
                    // For example, total 0 on "mine" gives the share hint, total 0 elsewhere gives
                    // "Nothing found", and total 45 gives "45 schematics".
                    this.status = this.total == 0
                            ? ("mine".equals(s) ? "You haven't shared anything yet - \"Share yours\" uploads one" : "Nothing found")
                            : this.total + " schematics";
                    this.layoutContent();
                });
            } catch (Exception e) {
                // The message is built on the worker thread, and only the resulting string is
                // handed to the callback.
                String message = CommunitySchematicsClient.describe(e);
                class_310.method_1551().execute(() -> {
                    this.loading = false;
                    this.status = message;
                    this.layoutContent();
                });
            }
        });
    }

    // Layout

    @Override
    protected void layoutContent() {
        // Saves the typed text before `search` is replaced by a new widget further down.
        if (this.search != null) this.query = this.search.method_1882();
        this.method_37067();
        // Cleared up front so that the detail view leaves it null.
        this.scrollRegion = null;

        if (this.open != null) {
            this.layoutDetail();
            return;
        }

        int x = this.contentX();
        int y = this.contentY();

        // Sort tabs + share button.
        int tabW = 86;
        // Tabs sit 90 px apart (86 wide plus a 4 px gap); `key` is captured per iteration for the
        // click handler.
        for (int i = 0; i < SORTS.length; i++) {
            String key = SORTS[i][0];
            VeloButton tab = new VeloButton(x + i * (tabW + 4), y, tabW, 18,
                    class_2561.method_43470(SORTS[i][1]), b -> {
                // Resets to the first page, starts the fetch, and relays out at once so the
                // highlighted tab moves before the response arrives.
                this.sort = key;
                this.page = 0;
                this.refresh();
                this.layoutContent();
            });
            if (key.equals(this.sort)) tab.primary();
            this.method_37063(tab);
        }
        VeloButton share = new VeloButton(x + this.contentWidth() - 110, y, 110, 18,
                class_2561.method_43470("+ Share yours"),
                b -> this.field_22787.method_1507(new ShareSchematicScreen(this)));
        share.primary();
        this.method_37063(share);

        y += 24;
        this.search = new class_342(this.field_22793, x, y, this.contentWidth() - 76, 16, class_2561.method_43470("Search"));
        this.search.method_47404(VeloUi.placeholder("Search titles, tags, authors..."));
        this.search.method_1852(this.query);
        this.method_37063(this.search);
        this.method_37063(new VeloButton(x + this.contentWidth() - 70, y - 1, 70, 18,
                class_2561.method_43470(this.loading ? "..." : "Search"), b -> {
            this.query = this.search.method_1882();
            this.page = 0;
            this.refresh();
        }));

        y += 24;
        // Leaves 26 px at the bottom for the status line and the page buttons.
        int gridHeight = this.contentBottom() - y - 26;
        // For example, a content width of 620 gives (620+10)/(132+10) = 4 columns; very narrow
        // windows still get at least one.
        this.columns = Math.max(1, (this.contentWidth() + TILE_GAP) / (TILE_WIDTH + TILE_GAP));
        // Continuing the example: (620 - 3*10 - 8) / 4 = 145 px per tile, with the remainder
        // dropped.
        int tileWidth = (this.contentWidth() - (this.columns - 1) * TILE_GAP - 8) / this.columns;

        this.scrollRegion = new VeloScrollRegion(x, y, this.contentWidth(), gridHeight);
        for (CommunitySchematicsClient.Item item : this.items) {
            // Each tile captures its own item, so a click opens that item's detail.
            VeloCommunitySchematicTile tile = new VeloCommunitySchematicTile(tileWidth, item, () -> this.openDetail(item));
            this.method_25429(tile);
            this.scrollRegion.addRow(tile);
        }
        // Row height is three quarters of the tile width plus 26, so 145 wide gives 108 + 26 =
        // 134.
        this.scrollRegion.layoutGrid(this.columns, tileWidth, tileWidth * 3 / 4 + 26, TILE_GAP);

        // Pagination, 30 per page.
        int pages = Math.max(1, (this.total + 29) / 30);
        if (pages > 1) {
            this.method_37063(new VeloButton(x + this.contentWidth() - 150, this.contentBottom() - 20, 70, 20,
                    class_2561.method_43470("< Back"), b -> {
                // Clamped at 0; the request is resent even when the page did not change.
                this.page = Math.max(0, this.page - 1);
                this.refresh();
            }));
            this.method_37063(new VeloButton(x + this.contentWidth() - 74, this.contentBottom() - 20, 74, 20,
                    class_2561.method_43470("More >"), b -> {
                // Clamped to the last page computed at layout time.
                this.page = Math.min(pages - 1, this.page + 1);
                this.refresh();
            }));
        }
    }

    private void openDetail(CommunitySchematicsClient.Item item) {
        // The preview and the download path of the previous item are cleared so they cannot show
        // on the new one.
        this.open = item;
        this.openPreview = null;
        this.downloaded = null;
        // The preview arrives through a callback at any time and is kept only while the same item
        // is still open; the field is volatile and may still be null when rendering starts.
        RemoteTextureLoader.load(CommunitySchematicsClient.previewUrl(item.id()), id -> {
            if (this.open != null && this.open.id().equals(item.id())) this.openPreview = id;
        });
        this.layoutContent();
    }

    // Detail view

    private void layoutDetail() {
        CommunitySchematicsClient.Item item = this.open;
        int x = this.contentX();
        int imageW = 300;
        int bx = x + imageW + 14;
        int bw = this.contentWidth() - imageW - 14;
        // Bottom row for the back button, aligned with the status line drawn at `contentBottom() -
        // 13`.
        int y = this.contentBottom() - 20;

        this.method_37063(new VeloButton(x, y, 90, 20, class_2561.method_43470("< Back"), b -> {
            // Goes back to the grid using the items already held, without fetching again.
            this.open = null;
            this.layoutContent();
        }));

        // The button swaps after `download` sets `downloaded` and relays out.
        if (this.downloaded == null) {
            VeloButton get = new VeloButton(bx, this.contentY() + 190, bw, 20,
                    class_2561.method_43470("Download to my schematics"), b -> this.download(item));
            get.primary();
            this.method_37063(get);
        } else {
            VeloButton load = new VeloButton(bx, this.contentY() + 190, bw, 20,
                    class_2561.method_43470("Load in Redstone Mode"), b -> {
                // Loads the saved file, then leaves the screen entirely.
                SchematicIO.loadToClipboard(this.downloaded);
                this.closeToGame();
            });
            load.primary();
            this.method_37063(load);
        }
        // The author of an upload gets delete instead of upvote.
        if (!item.mine()) {
            this.method_37063(new VeloButton(bx, this.contentY() + 214, bw, 20,
                    class_2561.method_43470(item.voted() ? "\u25b2 Upvoted (" + item.votes() + ") - take back" : "\u25b2 Upvote (" + item.votes() + ")"),
                    b -> this.vote(item)));
        } else {
            // `delete` runs only if the confirm dialog's action is taken.
            this.method_37063(new VeloButton(bx, this.contentY() + 214, bw, 20, class_2561.method_43470("Delete my upload"),
                    b -> this.field_22787.method_1507(new net.bravovan.velo.client.gui.VeloConfirmScreen(this, "Delete schematic",
                            "Remove \"" + item.title() + "\" from the community? Your own file stays.", "Delete", () -> this.delete(item)))));
        }
    }

    private void download(CommunitySchematicsClient.Item item) {
        // No relayout is needed here, because `method_25394` reads `status` on every frame.
        this.status = "Downloading...";
        IO.submit(() -> {
            try {
                Path file = CommunitySchematicsClient.download(item);
                class_310.method_1551().execute(() -> {
                    // The saved path is kept only while the same item is still open.
                    if (this.open != null && this.open.id().equals(item.id())) this.downloaded = file;
                    this.status = "Saved as " + file.getFileName()
                            + ("litematic".equals(item.format()) ? " - Litematica sees it too" : "");
                    this.layoutContent();
                });
            } catch (Exception e) {
                String message = CommunitySchematicsClient.describe(e);
                // A failed download changes only the status; the download button stays as it was.
                class_310.method_1551().execute(() -> this.status = message);
            }
        });
    }

    private void vote(CommunitySchematicsClient.Item item) {
        IO.submit(() -> {
            try {
                // Sends the opposite of the current vote, so the same button both votes and takes
                // the vote back; the returned item carries the new count.
                CommunitySchematicsClient.Item updated = CommunitySchematicsClient.vote(item.id(), !item.voted());
                class_310.method_1551().execute(() -> {
                    this.replace(updated);
                    this.layoutContent();
                });
            } catch (Exception e) {
                String message = CommunitySchematicsClient.describe(e);
                class_310.method_1551().execute(() -> this.status = message);
            }
        });
    }

    private void delete(CommunitySchematicsClient.Item item) {
        IO.submit(() -> {
            try {
                CommunitySchematicsClient.delete(item.id());
                class_310.method_1551().execute(() -> {
                    // Leaves the detail view and reloads the list, so the removed item drops out
                    // once the response arrives.
                    this.open = null;
                    this.status = "Removed \"" + item.title() + "\"";
                    this.refresh();
                });
            } catch (Exception e) {
                String message = CommunitySchematicsClient.describe(e);
                class_310.method_1551().execute(() -> this.status = message);
            }
        });
    }

    private void replace(CommunitySchematicsClient.Item updated) {
        // Copies the list because `items` may be the immutable `List.of()` or a list received from
        // the client.
        List<CommunitySchematicsClient.Item> next = new ArrayList<>(this.items);
        next.replaceAll(i -> i.id().equals(updated.id()) ? updated : i);
        this.items = next;
        // Keeps the open detail view in step with the new vote count and vote state.
        if (this.open != null && this.open.id().equals(updated.id())) this.open = updated;
    }

    // Input / render

    @Override
    public boolean method_25404(class_11908 input) {
        // While the search box has focus, either of these two key codes submits the query the same
        // way the Search button does.
        if (this.search != null && this.search.method_25370()
                && (input.comp_4795() == 257 || input.comp_4795() == 335)) {
            this.query = this.search.method_1882();
            this.page = 0;
            this.refresh();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (this.scrollRegion != null && this.scrollRegion.scroll(mouseX, mouseY, verticalAmount)) {
            // Uses the same tile-width and row-height formulas as `layoutContent`, so the grid
            // re-lays out identically after the scroll offset changes.
            int tileWidth = (this.contentWidth() - (this.columns - 1) * TILE_GAP - 8) / this.columns;
            this.scrollRegion.layoutGrid(this.columns, tileWidth, tileWidth * 3 / 4 + 26, TILE_GAP);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        if (this.open != null) {
            this.renderDetail(context);
        } else if (this.scrollRegion != null) {
            int tileWidth = (this.contentWidth() - (this.columns - 1) * TILE_GAP - 8) / this.columns;
            this.scrollRegion.renderRows(context, mouseX, mouseY, delta);
            this.scrollRegion.renderScrollbarGrid(context, this.columns, tileWidth * 3 / 4 + 26, TILE_GAP);
        }
        // Status width reserves 170 px in the grid view for the page buttons, and 100 px in the
        // detail view, where the text starts past the 90 px back button.
        context.method_25303(this.field_22793, VeloUi.trim(this.loading ? "Loading..." : this.status, this.contentWidth() - (this.open == null ? 170 : 100)),
                this.contentX() + (this.open == null ? 0 : 100), this.contentBottom() - 13, VeloStyle.textMuted());
    }

    private void renderDetail(class_332 context) {
        CommunitySchematicsClient.Item item = this.open;
        int x = this.contentX();
        int y = this.contentY();
        int imageW = 300;
        int imageH = 225;

        // The dark box is drawn first, so a placeholder shows until the preview texture arrives.
        VeloDraw.fillRounded(context, x, y, imageW, imageH, 6, 0xFF1A1A22);
        if (this.openPreview != null) {
            context.method_25302(class_10799.field_56883, this.openPreview, x, y, 0, 0, imageW, imageH, imageW, imageH, imageW, imageH);
        }

        int bx = x + imageW + 14;
        int bw = this.contentWidth() - imageW - 14;
        context.method_25303(this.field_22793, VeloUi.trim(item.title(), bw), bx, y, VeloStyle.text());

        // `createdAt` is read as epoch milliseconds and formatted in the system time zone.
        String when = DateTimeFormatter.ofPattern("d MMM yyyy").format(Instant.ofEpochMilli(item.createdAt()).atZone(ZoneId.systemDefault()));
        context.method_25303(this.field_22793, VeloUi.trim("by " + item.author() + "  \u00b7  " + when, bw), bx, y + 13, VeloStyle.textMuted());

        // Size rounds down to whole KB but never shows below 1: 500 bytes shows as 1 KB, and 2560
        // bytes as 2 KB.
        String info = ("litematic".equals(item.format()) ? "Litematica" : "Velo schematic")
                + "  \u00b7  " + Math.max(1L, item.fileSize() / 1024L) + " KB  \u00b7  " + item.downloads() + " downloads  \u00b7  \u25b2 " + item.votes();
        context.method_25303(this.field_22793, VeloUi.trim(info, bw), bx, y + 26, VeloStyle.textFaint());

        // Tags as chips.
        int ty = y + 42;
        int tx = bx;
        for (String tag : item.tags()) {
            int w = this.field_22793.method_1727(tag) + 10;
            if (tx + w > bx + bw) {
                tx = bx;
                ty += 15;
            }
            VeloDraw.fillRounded(context, tx, ty, w, 13, 4, 0xFF2A2A36);
            context.method_25303(this.field_22793, tag, tx + 5, ty + 3, 0xFFCFCFE0);
            tx += w + 4;
        }
        // Adds a gap after the tags only when there are any.
        ty += item.tags().isEmpty() ? 0 : 20;

        List<String> lines = VeloUi.wrap(item.description().isEmpty() ? "No description." : item.description(), bw);
        // Description lines stop above `y + 182`, which keeps them clear of the buttons placed at
        // `contentY() + 190`.
        for (int i = 0; i < lines.size() && ty + i * 10 < y + 182; i++) {
            context.method_25303(this.field_22793, lines.get(i), bx, ty + i * 10, VeloStyle.text());
        }
    }
}
