/*
 * Shows one resource pack's files in a window with a category rail, a search field and either a
 * pack info page, a thumbnail-and-file grid or a sound event list, and switches between the pack's
 * own files and the game's assets. Scans and loads run as background tasks and hand their results
 * back through execute, where volatile fields such as contents, game and packSounds are filled;
 * the window is not ready until the first scan lands. Every frame rebuilds the hits and tooltip
 * lists, and clicks and wheel events act on what the last frame drew. Editing a game file copies
 * it into the pack first, then opens a texture, code or sound editor or the system file handler.
 */
package net.bravovan.velo.client.gui.packs;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.gui.FileManagerOpener;
import net.bravovan.velo.client.gui.NativeFileDialog;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;

@Environment(EnvType.CLIENT)
public final class PackBrowserScreen extends VeloWindow {
	/**
	 * Width of the left category rail; layoutContent, renderContentLayer and the description
	 * field's width all offset the main area by RAIL_W + 14.
	 */
	private static final int RAIL_W = 156;
	/**
	 * Thumbnail edge lengths in pixels, picked by tileSizeIndex; its default of 1 gives 48 px
	 * tiles.
	 */
	private static final int[] TILE_SIZES = {36, 48, 64};

	private final VeloPacksScreen packs;
	private final Path root;
	private final String packId;
	private final String packTitle;

	/**
	 * Cache of thumbnails keyed by a source prefix plus asset key; flush is called at the start of
	 * every frame, and release only after a close through requestClose.
	 */
	private final ThumbAtlas thumbs = new ThumbAtlas();
	/**
	 * Clickable rectangles from the last frame, in draw order; method_25402 runs the first one
	 * that contains the click.
	 */
	private final List<VeloUi.Hit> hits = new ArrayList<>();

	/**
	 * Result of the latest pack scan; null until the first background scan finishes, which keeps
	 * contentReady false.
	 */
	private volatile PackContents contents;
	/**
	 * The game's assets by category, built once by loadGame; gameLoading blocks a second load
	 * while this is still null.
	 */
	private volatile Map<PackContents.Category, List<PackContents.Item>> game;
	private boolean gameLoading;
	private boolean gameMode;

	/**
	 * Open category; null on the info page, and shownItems falls back to Blocks when it is null.
	 */
	private PackContents.Category category;
	private boolean infoPage = true;
	private net.minecraft.class_342 search;
	private net.minecraft.class_342 descriptionField;
	private String query = "";
	private String description;
	private int tileSizeIndex = 1;
	private float scroll;
	private float scrollTarget;
	private float maxScroll;
	/**
	 * Last list rectangle drawn, as x, y, width, height; wheel events inside it scroll. All zero
	 * until a list has been drawn.
	 */
	private int[] gridArea = new int[4];
	private String status = "";
	/**
	 * Time setStatus was called; the footer shows status for 6 seconds after it, then falls back
	 * to a hint.
	 */
	private long statusAt;
	private List<String> tooltip = List.of();
	/**
	 * Keys of every file in the pack, used to mark game assets already copied; replaced by each
	 * rescan and added to directly on copy or save so marks appear before the scan lands.
	 */
	private Set<String> packKeys = new java.util.HashSet<>();
	/**
	 * Set only by requestClose, so method_25432 frees thumbnails only on a real close.
	 */
	private boolean finished;
	/**
	 * Sound events this pack changes, from SoundIndex.changedBy; null means not loaded yet or
	 * cleared after a save.
	 */
	private volatile Map<String, SoundIndex.Event> packSounds;
	private boolean soundsLoading;
	private SoundIndex.Group soundGroup;
	/**
	 * quickKey names the asset behind quickAudio and quickLoading the key being decoded; a decode
	 * result whose key no longer matches quickLoading is dropped.
	 */
	private AudioData quickAudio;
	private String quickKey;
	private String quickLoading;

	/**
	 * Starts the background scan and reads the description synchronously, so the info page field
	 * has text even before contents arrives.
	 */
	public PackBrowserScreen(VeloPacksScreen packs, Path root, String packId, String title) {
		super(net.minecraft.class_2561.method_43470(title), 940, 540);
		this.packs = packs;
		this.root = root;
		this.packId = packId;
		this.packTitle = title;
		this.returnTo(packs);
		this.rescan();
		this.description = readDescription();
		PreviewModels.warmUp();
	}

	/**
	 * Scans the pack on a pool thread and collects every item's key, then assigns contents and
	 * packKeys together inside execute so the two stay in step. Several scans may be pending at
	 * once; whichever finishes last wins.
	 */
	private void rescan() {
		CompletableFuture.runAsync(() -> {
			PackContents scanned = PackContents.scan(this.root);
			Set<String> keys = new java.util.HashSet<>();
			for (List<PackContents.Item> list : scanned.items.values()) {
				for (PackContents.Item item : list) {
					keys.add(item.key());
				}
			}
			net.minecraft.class_310.method_1551().execute(() -> {
				this.contents = scanned;
				this.packKeys = keys;
			});
		});
	}

	/**
	 * Builds the game-asset map once: gameTextures supplies the texture categories and
	 * addGameFiles appends each file folder to its category. It relies on that map holding a
	 * mutable list for every category named here, since items are added without a null check.
	 */
	private void loadGame() {
		if (this.game != null || this.gameLoading) {
			return;
		}
		this.gameLoading = true;
		CompletableFuture.runAsync(() -> {
			Map<PackContents.Category, List<PackContents.Item>> out = PackContents.gameTextures();
			addGameFiles(out, PackContents.Category.MODELS, "models", ".json");
			addGameFiles(out, PackContents.Category.BLOCKSTATES, "blockstates", ".json");
			addGameFiles(out, PackContents.Category.ITEM_DEFINITIONS, "items", ".json");
			addGameFiles(out, PackContents.Category.LANGUAGES, "lang", ".json");
			addGameFiles(out, PackContents.Category.FONTS, "font", ".json");
			// Shaders takes two folders; each addGameFiles call re-sorts the whole list, so the
			// merged list ends up in key order.
			addGameFiles(out, PackContents.Category.SHADERS, "shaders", "");
			addGameFiles(out, PackContents.Category.SHADERS, "post_effect", ".json");
			addGameFiles(out, PackContents.Category.SPLASHES, "texts", "");
			addGameFiles(out, PackContents.Category.SOUNDS, "sounds", ".ogg");
			// sounds.json is inserted after sorting, at index 0, so it always heads the Sounds
			// list.
			if (PackBridge.readGame("minecraft:sounds.json") != null) {
				out.get(PackContents.Category.SOUNDS).add(0, new PackContents.Item(
						"minecraft:sounds.json", PackContents.Category.SOUNDS, "Sounds", false, false, 0L));
			}
			// These folders share the Other category; as with shaders, the last sort orders their
			// combined entries.
			for (String folder : new String[] {"atlases", "equipment", "particles", "waypoint_style"}) {
				addGameFiles(out, PackContents.Category.OTHER, folder, ".json");
			}
			net.minecraft.class_310.method_1551().execute(() -> {
				this.game = out;
				this.gameLoading = false;
			});
		});
	}

	/**
	 * Adds each game file from folder ending in suffix to c's list as a non-texture item, named
	 * from the part after the namespace colon, then sorts the list by key.
	 */
	private static void addGameFiles(Map<PackContents.Category, List<PackContents.Item>> out, PackContents.Category c,
			String folder, String suffix) {
		List<PackContents.Item> list = out.get(c);
		for (String key : PackBridge.listGame(folder, suffix)) {
			// With an empty suffix every file matches, so .mcmeta sidecars are skipped here rather
			// than listed as files of their own.
			if (key.endsWith(".mcmeta") && suffix.isEmpty()) {
				continue;
			}
			// A key such as ns:a/b.json yields a/b.json; a key without a colon keeps all its text,
			// because indexOf returns -1.
			String path = key.substring(key.indexOf(':') + 1);
			list.add(new PackContents.Item(key, c, PackContents.displayName(path), false, false, 0L));
		}
		list.sort(Comparator.comparing(PackContents.Item::key));
	}

	/**
	 * The window shows content only after the first scan has assigned contents.
	 */
	@Override
	protected boolean contentReady() {
		return this.contents != null;
	}

	/**
	 * Rebuilds the widgets for the current page: the search field always, the description field
	 * only on the info page. Mode and page changes call it again to swap the placeholder and add
	 * or drop the description field; the current query and description are put back into the new
	 * widgets.
	 */
	@Override
	protected void layoutContent() {
		this.method_37067();
		int x = this.contentX() + RAIL_W + 14;
		// The field starts 22 px right of the drawn search frame to leave room for the glyph at
		// mainX + 11, and its width is the frame's min(240, contentWidth / 3) less 28, so frame
		// and field must change together.
		this.search = new net.minecraft.class_342(this.field_22793, x + 22, this.contentY() + 6,
				Math.min(240, this.contentWidth() / 3) - 28, 12, net.minecraft.class_2561.method_43470("Search"));
		this.search.method_47404(VeloUi.placeholder(this.gameMode ? "Search the game's assets" : "Search this pack"));
		this.search.method_1858(false);
		this.search.method_1852(this.query);
		// Each edit stores the text as the query and resets the scroll target so results start at
		// the top.
		this.search.method_1863(v -> {
			this.query = v;
			this.scrollTarget = 0;
		});
		this.method_37063(this.search);
		this.descriptionField = null;
		if (this.infoPage) {
			int fieldX = x + 96;
			// Placed inside the frame drawInfo paints at fx, top + 40, which is contentY + 86
			// because top there is contentY + 46; moving one needs the other moved too.
			this.descriptionField = new net.minecraft.class_342(this.field_22793, fieldX + 6, this.contentY() + 92,
					this.contentWidth() - RAIL_W - 14 - 96 - 12, 12, net.minecraft.class_2561.method_43470("Description"));
			this.descriptionField.method_1858(false);
			this.descriptionField.method_1880(200);
			this.descriptionField.method_1852(this.description == null ? "" : this.description);
			this.descriptionField.method_1863(v -> this.description = v);
			this.method_37063(this.descriptionField);
		}
	}

	private void setStatus(String s) {
		this.status = s;
		this.statusAt = System.currentTimeMillis();
	}

	/**
	 * Each frame clears hits and the tooltip, then redraws rail, toolbar, page and footer, adding
	 * the hit of each button it draws. Until contents arrives the cleared state remains, so clicks
	 * fall through to the base window.
	 */
	@Override
	protected void renderContentLayer(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
		PackUi.frame();
		this.thumbs.flush();
		this.hits.clear();
		this.tooltip = List.of();
		if (this.contents == null) {
			return;
		}
		int x = this.contentX();
		int y = this.contentY();
		int bottom = this.contentBottom();

		drawRail(context, x, y, RAIL_W, bottom - y, mouseX, mouseY);

		int mainX = x + RAIL_W + 14;
		int mainW = this.contentWidth() - RAIL_W - 14;

		int searchW = Math.min(240, this.contentWidth() / 3);
		VeloStyle.drawInputField(context, mainX, y, searchW, 24,
				this.search != null && this.search.method_25370(),
				VeloUi.inside(mouseX, mouseY, mainX, y, searchW, 24));
		VeloDraw.searchGlyph(context, mainX + 11, y + 12, 10, -7437436);
		int modeX = mainX + searchW + 10;
		this.hits.add(PackUi.button(context, modeX, y + 3, 92, 18, "In this pack", this.gameMode ? 0 : 1, true, mouseX, mouseY, () -> setMode(false)));
		this.hits.add(PackUi.button(context, modeX + 96, y + 3, 108, 18, "From the game", this.gameMode ? 1 : 0, true, mouseX, mouseY, () -> setMode(true)));
		int sizeX = mainX + mainW - 66;
		for (int i = 0; i < TILE_SIZES.length; i++) {
			int index = i;
			String glyph = i == 0 ? "small" : i == 1 ? "medium" : "large";
			this.hits.add(PackUi.iconButton(context, sizeX + i * 22, y + 3, 18, glyph, this.tileSizeIndex == i, mouseX, mouseY, () -> this.tileSizeIndex = index));
		}

		int top = y + 34;
		int footer = bottom - 24;
		// The sound list wins when the Sounds category is open; the info page shows only with an
		// empty query, so typing on the info page switches to search results in drawItems.
		if (!this.infoPage && this.category == PackContents.Category.SOUNDS) {
			drawSounds(context, mainX, top + 2, mainW, footer - top - 10, mouseX, mouseY);
		} else if (this.infoPage && this.query.isBlank()) {
			drawInfo(context, mainX, top, mainW, footer - top - 8, mouseX, mouseY);
		} else {
			drawItems(context, mainX, top, mainW, footer - top - 8, mouseX, mouseY);
		}

		// A status message replaces the hint for 6000 ms after setStatus; after that the hint for
		// the current mode returns.
		String hint = !this.status.isEmpty() && System.currentTimeMillis() - this.statusAt < 6000
				? this.status
				: this.gameMode
				? "Click anything to copy it into your pack and edit it."
				: "Click a texture to edit it. Other files open in your system's editor.";
		MenuKit.text(context, this.field_22793, MenuKit.ui(VeloUi.trim(hint, mainW - 300)), mainX, bottom - 13, -7437436);

		// Footer buttons are laid out right to left from the content's right edge: Done, then
		// Apply & reload 114 px further left, then Open folder 96 px further.
		int bx = x + this.contentWidth();
		bx -= 70;
		this.hits.add(PackUi.button(context, bx, bottom - 19, 70, 19, "Done", 0, true, mouseX, mouseY, this::requestClose));
		bx -= 114;
		this.hits.add(PackUi.button(context, bx, bottom - 19, 110, 19, "Apply & reload", 1, true, mouseX, mouseY, this::applyAndReload));
		bx -= 96;
		this.hits.add(PackUi.button(context, bx, bottom - 19, 92, 19, "Open folder", 0, true, mouseX, mouseY,
				() -> FileManagerOpener.open(folderFor(this.category).toFile(), this::setStatus)));
	}

	@Override
	protected void renderOverlayLayer(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
		if (!this.tooltip.isEmpty()) {
			PackUi.tooltip(context, this.tooltip, mouseX, mouseY, this.field_22789, this.field_22790);
		}
	}

	/**
	 * Draws the pack header, the Pack info entry and one entry per category with its count,
	 * reading counts from the game map in game mode and from the scan otherwise.
	 */
	private void drawRail(net.minecraft.class_332 context, int x, int y, int w, int h, int mouseX, int mouseY) {
		MenuKit.panel(context, x, y, w, h, 8);
		ThumbAtlas.Thumb icon = this.thumbs.get("root|" + "pack.png", this::read);
		VeloDraw.fillRounded(context, x + 8, y + 8, 28, 28, 5, 352321535);
		this.thumbs.draw(context, icon, x + 8, y + 8, 28);
		MenuKit.text(context, this.field_22793, MenuKit.fit(this.field_22793, MenuKit.uiBold(this.packTitle), w - 52),
				x + 42, y + 11, -1186074);
		MenuKit.text(context, this.field_22793, MenuKit.small(this.contents.count() + " files"), x + 42, y + 23, -7437436);

		int ry = y + 44;
		ry = railItem(context, x, ry, w, "Pack info", -1, this.infoPage && this.query.isBlank(), mouseX, mouseY, () -> {
			this.infoPage = true;
			this.category = null;
			this.search.method_1852("");
			restartPageIn();
			this.layoutContent();
		});
		ry += 4;

		// In game mode the map may still be loading; then only a loading line is drawn below Pack
		// info.
		Map<PackContents.Category, List<PackContents.Item>> source = this.gameMode ? this.game : this.contents.items;
		if (source == null) {
			MenuKit.text(context, this.field_22793, MenuKit.ui("Loading..."), x + 12, ry + 6, -7437436);
			return;
		}
		for (PackContents.Category c : PackContents.Category.values()) {
			int count = source.get(c).size();
			// Empty categories are hidden in game mode and for non-texture categories in the pack,
			// so an empty pack still lists its texture categories; Sounds is always listed.
			if (count == 0 && (this.gameMode || !c.textures) && c != PackContents.Category.SOUNDS) {
				continue;
			}
			// Entries that would pass the panel's bottom are dropped rather than clipped.
			if (ry + 18 > y + h - 4) {
				break;
			}
			ry = railItem(context, x, ry, w, c.label, count, !this.infoPage && c == this.category && this.query.isBlank(),
					mouseX, mouseY, () -> openCategory(c));
		}
	}

	/**
	 * Draws one 17 px rail row with a hover fade, an accent marker when active and a right-aligned
	 * count when count is not negative, registers its hit, and returns the next row's y, 2 px
	 * below.
	 */
	private int railItem(net.minecraft.class_332 context, int x, int y, int w, String label, int count,
			boolean active, int mouseX, int mouseY, Runnable action) {
		boolean hovered = VeloUi.inside(mouseX, mouseY, x + 6, y, w - 12, 17);
		float h = PackUi.hover("rail:" + label, hovered || active);
		if (h > 0.01f) {
			VeloDraw.fillRounded(context, x + 6, y, w - 12, 17, 5,
					active ? VeloUi.withAlpha(VeloStyle.accent(), 0x40) : VeloUi.withAlpha(-1, Math.round(0x14 * h)));
		}
		if (active) {
			VeloDraw.fillRounded(context, x + 6, y + 4, 2, 9, 1, VeloStyle.accent());
		}
		MenuKit.text(context, this.field_22793, MenuKit.ui(label), x + 14 + Math.round(h * 2), y + 5,
				active ? -1186074 : VeloAnim.lerpArgb(-5003095, -1186074, h));
		if (count >= 0) {
			net.minecraft.class_2561 n = MenuKit.small(String.valueOf(count));
			MenuKit.text(context, this.field_22793, n, x + w - 14 - this.field_22793.method_27525(n), y + 6, -7437436);
		}
		this.hits.add(new VeloUi.Hit(x + 6, y, w - 12, 17, action));
		return y + 19;
	}

	/**
	 * Leaves the info page for category c, resets scroll and clears any search. Widgets are
	 * rebuilt only when coming from the info page, the one case where the description field must
	 * go.
	 */
	private void openCategory(PackContents.Category c) {
		boolean wasInfo = this.infoPage;
		this.infoPage = false;
		this.category = c;
		this.scroll = 0;
		this.scrollTarget = 0;
		if (!this.query.isBlank()) {
			this.search.method_1852("");
		}
		restartPageIn();
		if (wasInfo) {
			layoutContent();
		}
	}

	/**
	 * Switches between pack and game sources; entering game mode starts loadGame. Leaving the info
	 * page lands on Blocks, and layoutContent rebuilds the widgets so the search placeholder
	 * matches the mode.
	 */
	private void setMode(boolean toGame) {
		if (this.gameMode == toGame) {
			return;
		}
		this.gameMode = toGame;
		if (toGame) {
			loadGame();
		}
		this.scroll = 0;
		this.scrollTarget = 0;
		if (this.infoPage) {
			this.infoPage = false;
			this.category = PackContents.Category.BLOCKS;
		}
		restartPageIn();
		this.layoutContent();
	}

	/**
	 * With a query, gathers items whose key or display name contains it, ignoring case, from every
	 * category; otherwise returns the current category's list itself, not a copy. Returns an empty
	 * list while the game map is still loading.
	 */
	private List<PackContents.Item> shownItems() {
		Map<PackContents.Category, List<PackContents.Item>> source = this.gameMode ? this.game : this.contents.items;
		if (source == null) {
			return List.of();
		}
		List<PackContents.Item> out = new ArrayList<>();
		if (!this.query.isBlank()) {
			String q = this.query.toLowerCase(Locale.ROOT);
			for (List<PackContents.Item> list : source.values()) {
				for (PackContents.Item item : list) {
					if (item.key().toLowerCase(Locale.ROOT).contains(q)
							|| item.name().toLowerCase(Locale.ROOT).contains(q)) {
						out.add(item);
					}
				}
				// The cap is checked after each whole category, so the result can exceed 2000 by
				// up to one category's size.
				if (out.size() > 2000) {
					break;
				}
			}
			// false sorts before true, so textures come first; the sort is stable, so each group
			// keeps its category order.
			out.sort(Comparator.comparing(i -> !i.texture()));
			return out;
		}
		if (this.category == null) {
			this.category = PackContents.Category.BLOCKS;
		}
		return source.get(this.category);
	}

	/**
	 * Lays textures out as a tile grid with other files as 24 px rows below it, inside one
	 * scrolled and clipped panel. Only tiles and rows that meet the visible band are drawn, and
	 * the scroll target is clamped to the content height each frame.
	 */
	private void drawItems(net.minecraft.class_332 context, int x, int y, int w, int h, int mouseX, int mouseY) {
		this.gridArea = new int[] {x, y, w, h};
		List<PackContents.Item> items = shownItems();

		String heading = !this.query.isBlank() ? items.size() + " results"
				: (this.category != null ? this.category.label : "") + "  " + items.size();
		PackUi.heading(context, heading, x + 2, y);

		int top = y + 12;
		int height = h - 12;
		VeloDraw.fillRounded(context, x, top, w, height, 8, 184549375);
		if (this.gameMode && this.game == null) {
			MenuKit.text(context, this.field_22793, MenuKit.ui("Reading the game's assets..."), x + 12, top + 12, -7437436);
			return;
		}
		if (items.isEmpty()) {
			String empty = !this.query.isBlank() ? "Nothing matches."
					: this.gameMode ? "Nothing here."
					: "Nothing in this category yet - switch to \"From the game\" to add some.";
			MenuKit.text(context, this.field_22793, MenuKit.ui(VeloUi.trim(empty, w - 24)), x + 12, top + 12, -7437436);
			return;
		}

		// Eases scroll 35% of the way to the target each frame; from 0 toward 100 it reads 35,
		// then about 57.8, then about 72.5.
		this.scroll += (this.scrollTarget - this.scroll) * 0.35f;
		context.method_44379(x + 1, top + 1, x + w - 1, top + height - 1);

		int tile = TILE_SIZES[this.tileSizeIndex];
		int cellW = tile + 16;
		int cellH = tile + 24;
		// Example with 48 px tiles and w = 700: cellW 64, columns (700 - 12) / 64 = 10, and pad
		// (700 - 640) / 2 = 30 centres the grid. At least one column is kept on narrow panels.
		int columns = Math.max(1, (w - 12) / cellW);
		int pad = (w - columns * cellW) / 2;

		int textures = 0;
		for (PackContents.Item item : items) {
			if (item.texture()) {
				textures++;
			}
		}
		// Ceiling division: 23 textures in 10 columns make 3 rows. File rows start after the grid
		// plus an 8 px gap, or right after the top padding when there are no textures.
		int rows = (textures + columns - 1) / columns;
		int fileTop = top + 8 + rows * cellH + (rows > 0 ? 8 : 0);
		int files = items.size() - textures;
		// maxScroll is how far grid plus file rows overflow the panel height, never below 0.
		this.maxScroll = Math.max(0, fileTop - top + files * 24 + 8 - height);
		this.scrollTarget = Math.max(0, Math.min(this.maxScroll, this.scrollTarget));

		int s = Math.round(this.scroll);
		int i = 0;
		int fileIndex = 0;
		for (PackContents.Item item : items) {
			if (item.texture()) {
				int cx = x + pad + (i % columns) * cellW;
				int cy = top + 8 + (i / columns) * cellH - s;
				i++;
				// Tiles outside the visible band still advance i, so later tiles keep their
				// positions.
				if (cy + cellH < top || cy > top + height) {
					continue;
				}
				drawTile(context, item, cx, cy, tile, mouseX, mouseY, VeloUi.inside(mouseX, mouseY, x, top, w, height));
			} else {
				int ry = fileTop + fileIndex * 24 - s;
				fileIndex++;
				if (ry + 24 < top || ry > top + height) {
					continue;
				}
				drawFileRow(context, item, x + 8, ry, w - 16, mouseX, mouseY,
						VeloUi.inside(mouseX, mouseY, x, top, w, height));
			}
		}
		context.method_44380();

		// Thumb length is height squared over height + maxScroll, at least 20: height 400 and
		// maxScroll 400 give 200 px, offset by scroll / maxScroll of the remaining 200 px.
		if (this.maxScroll > 0) {
			int barH = Math.max(20, Math.round(height * height / (height + this.maxScroll)));
			int barY = top + Math.round((height - barH) * (this.scroll / this.maxScroll));
			VeloDraw.fillRounded(context, x + w - 5, barY, 3, barH, 1, 0x40FFFFFF);
		}
	}

	/**
	 * Draws one texture tile with hover lift, shadow and outline, its thumbnail or a placeholder,
	 * badges and a fitted name. Only a hovered tile sets the tooltip and registers a hit, which
	 * opens the texture.
	 */
	private void drawTile(net.minecraft.class_332 context, PackContents.Item item, int x, int y, int tile,
			int mouseX, int mouseY, boolean inArea) {
		int w = tile + 12;
		boolean hovered = inArea && VeloUi.inside(mouseX, mouseY, x, y, w, tile + 20);
		float h = PackUi.hover("tile:" + item.key(), hovered);
		int lift = Math.round(h * 2);
		int ty = y - lift;
		if (h > 0.01f) {
			VeloDraw.shadow(context, x, ty, w, tile + 12, 7, 8, 3, VeloUi.withAlpha(-16777216, Math.round(0x60 * h)));
		}
		VeloDraw.fillRounded(context, x, ty, w, tile + 12, 7, VeloAnim.lerpArgb(285212671, 587202559, h));
		if (h > 0.01f) {
			VeloDraw.strokeRounded(context, x, ty, w, tile + 12, 7, VeloUi.withAlpha(VeloStyle.accent(), Math.round(0xB0 * h)));
		}

		// The prefix tells read where the bytes come from: the game's assets in game mode, the
		// pack folder otherwise.
		String thumbKey = (this.gameMode ? "game|" : "pack|") + item.key();
		ThumbAtlas.Thumb thumb = this.thumbs.get(thumbKey, this::read);
		// While no thumbnail is available, a half-size square is drawn whose alpha pulses between
		// 8 and 24 with a period of about 1.57 s.
		if (thumb == null) {
			float pulse = 0.5f + 0.5f * (float) Math.sin(System.nanoTime() / 250_000_000.0);
			VeloDraw.fillRounded(context, x + 6 + tile / 4, ty + 6 + tile / 4, tile / 2, tile / 2, 4,
					VeloUi.withAlpha(-1, Math.round(8 + 16 * pulse)));
		} else {
			this.thumbs.draw(context, thumb, x + 6, ty + 6, tile);
		}

		if (item.animated()) {
			PackUi.badge(context, x + 2, ty + 2, "ANIM", -540598);
		}
		// A dot marks game textures that packKeys says the pack already has.
		if (this.gameMode && this.packKeys.contains(item.key())) {
			VeloDraw.fillCircle(context, x + w - 6.0f, ty + 6.0f, 4.0f, -12723049);
		}

		net.minecraft.class_2561 name = MenuKit.fit(this.field_22793, MenuKit.small(item.name()), w);
		MenuKit.text(context, this.field_22793, name, x + (w - this.field_22793.method_27525(name)) / 2, y + tile + 15,
				hovered ? -1186074 : -5003095);

		if (hovered) {
			List<String> lines = new ArrayList<>();
			lines.add(item.name());
			lines.add(item.key());
			if (thumb != null && thumb.sourceWidth() > 0) {
				lines.add(thumb.sourceWidth() + " x " + thumb.sourceHeight()
						+ (item.animated() ? " - animated" : ""));
			}
			if (this.gameMode) {
				lines.add(this.packKeys.contains(item.key()) ? "Already in your pack - click to edit"
						: "Click to copy into your pack and edit");
			}
			this.tooltip = lines;
			// The hit covers the tile and its name line, tile + 20 px tall.
			this.hits.add(new VeloUi.Hit(x, y, w, tile + 20, () -> openTexture(item)));
		}
	}

	/**
	 * Draws one non-texture file as a 22 px row with an extension badge, name and key. Buttons
	 * appear on hover, and in game mode also for files already in the pack; the size shows only
	 * when not hovered, since buttons use that space.
	 */
	private void drawFileRow(net.minecraft.class_332 context, PackContents.Item item, int x, int y, int w,
			int mouseX, int mouseY, boolean inArea) {
		boolean hovered = inArea && VeloUi.inside(mouseX, mouseY, x, y, w, 22);
		float h = PackUi.hover("file:" + item.key(), hovered);
		VeloDraw.fillRounded(context, x, y, w, 22, 6, VeloAnim.lerpArgb(184549375, 486539263, h));

		// Text after the last dot, upper-cased; a path without a dot is labelled FILE.
		String ext = item.path().contains(".") ? item.path().substring(item.path().lastIndexOf('.') + 1).toUpperCase(Locale.ROOT)
				: "FILE";
		int bw = PackUi.badge(context, x + 6, y + 6, ext, ext.equals("JSON") ? -10835457 : ext.equals("OGG") ? -540598 : -5003095);
		MenuKit.text(context, this.field_22793, MenuKit.ui(item.name()), x + 12 + bw, y + 7, -1186074);
		int nameW = this.field_22793.method_27525(MenuKit.ui(item.name()));
		// The key is trimmed to leave about 220 px for the buttons on the right.
		MenuKit.text(context, this.field_22793, MenuKit.small(VeloUi.trim(item.key(), w - nameW - bw - 220)),
				x + 20 + bw + nameW, y + 8, -7437436);

		boolean editable = CodeEditorScreen.canEdit(item.path());
		boolean sound = item.path().endsWith(".ogg");
		if (this.gameMode) {
			boolean inPack = this.packKeys.contains(item.key());
			if (hovered || inPack) {
				String label = inPack ? (editable ? "Edit (in pack)" : "Open (in pack)")
						: (editable ? "Copy to pack & edit" : "Copy to pack & open");
				this.hits.add(PackUi.button(context, x + w - 132, y + 2, 128, 18, label, inPack ? 0 : 1, true,
						mouseX, mouseY, () -> copyFromGame(item, true)));
			}
			if (hovered && sound) {
				this.hits.add(playButton(context, item.key(), x + w - 156, y + 2, mouseX, mouseY));
			}
		} else if (hovered) {
			// Pack-mode buttons stack right to left in 64 px steps: Folder, System or Open, Edit
			// for editable files, then a 24 px play button for .ogg files.
			int bx = x + w - 64;
			this.hits.add(PackUi.button(context, bx, y + 2, 60, 18, "Folder", 0, true, mouseX, mouseY,
					() -> FileManagerOpener.open(PackContents.file(this.root, item.key()).getParent().toFile(), this::setStatus)));
			bx -= 64;
			this.hits.add(PackUi.button(context, bx, y + 2, 60, 18, editable ? "System" : "Open",
					editable ? 0 : 1, true, mouseX, mouseY,
					() -> FileManagerOpener.open(PackContents.file(this.root, item.key()).toFile(), this::setStatus)));
			if (editable) {
				bx -= 64;
				this.hits.add(PackUi.button(context, bx, y + 2, 60, 18, "Edit", 1, true, mouseX, mouseY,
						() -> openFile(item)));
			}
			if (sound) {
				bx -= 24;
				this.hits.add(playButton(context, item.key(), bx, y + 2, mouseX, mouseY));
			}
		}
		// The row-wide hit is added after the buttons and the first matching hit wins, so pressing
		// a button never also triggers the row. In pack mode a row that is not editable does
		// nothing on click.
		if (hovered) {
			this.hits.add(new VeloUi.Hit(x, y, w, 22, () -> {
				if (this.gameMode) {
					copyFromGame(item, true);
				} else if (editable) {
					openFile(item);
				}
			}));
		}
		if (!this.gameMode && item.bytes() > 0 && !hovered) {
			// Below 10240 bytes the size is shown in bytes, else in whole kilobytes by integer
			// division: 15000 bytes shows as 14 KB.
			net.minecraft.class_2561 size = MenuKit.small(item.bytes() < 10240 ? item.bytes() + " B" : item.bytes() / 1024 + " KB");
			MenuKit.text(context, this.field_22793, size, x + w - 8 - this.field_22793.method_27525(size), y + 8, -7437436);
		}
	}

	/**
	 * Draws the info page: a clickable icon, the title, the frame the description field sits in,
	 * buttons for description, cover and pack.mcmeta, the format line and a grid of non-empty
	 * categories that open on click.
	 */
	private void drawInfo(net.minecraft.class_332 context, int x, int y, int w, int h, int mouseX, int mouseY) {
		PackUi.heading(context, "Pack info", x + 2, y);
		int top = y + 12;
		MenuKit.panel(context, x, top, w, h - 12, 8);

		ThumbAtlas.Thumb icon = this.thumbs.get("root|pack.png", this::read);
		VeloDraw.fillRounded(context, x + 12, top + 12, 72, 72, 8, 352321535);
		this.thumbs.draw(context, icon, x + 16, top + 16, 64);
		boolean iconHovered = VeloUi.inside(mouseX, mouseY, x + 12, top + 12, 72, 72);
		if (iconHovered) {
			VeloDraw.fillRounded(context, x + 12, top + 12, 72, 72, 8, 0x66000000);
			PackUi.glyph(context, "edit", x + 48, top + 48, 18, -1);
			this.tooltip = List.of("Edit the pack icon");
		}
		// The icon hit is registered even when not hovered; only the dark overlay and tooltip
		// depend on hover.
		this.hits.add(new VeloUi.Hit(x + 12, top + 12, 72, 72, this::editIcon));

		int fx = x + 96;
		MenuKit.text(context, this.field_22793, MenuKit.uiBold(this.packTitle), fx, top + 14, -1186074);
		MenuKit.text(context, this.field_22793, MenuKit.small("Description"), fx, top + 30, -7437436);
		VeloStyle.drawInputField(context, fx, top + 40, w - 96 - 12, 22,
				this.descriptionField != null && this.descriptionField.method_25370(), false);

		int sy = top + 72;
		this.hits.add(PackUi.button(context, fx, sy, 120, 18, "Save description", 1, true, mouseX, mouseY, this::saveDescription));
		this.hits.add(PackUi.button(context, fx + 126, sy, 120, 18, "Choose cover...", 0, true, mouseX, mouseY, this::chooseCover));
		this.hits.add(PackUi.button(context, fx + 252, sy, 100, 18, "Edit cover", 0, true, mouseX, mouseY, this::editIcon));
		this.hits.add(PackUi.button(context, fx + 358, sy, 120, 18, "Edit pack.mcmeta", 0, true, mouseX, mouseY,
				() -> this.field_22787.method_1507(new CodeEditorScreen(this, this.root.resolve("pack.mcmeta"), null))));
		if (VeloUi.inside(mouseX, mouseY, fx + 126, sy, 120, 18)) {
			this.tooltip = List.of("Set the pack's cover", "Any PNG or JPG - cropped to a square", "and saved as pack.png");
		}

		int line = top + 104;
		// Shows the pack's declared format next to the one PackBridge reports for the running
		// game.
		MenuKit.text(context, this.field_22793, MenuKit.small("Pack format " + readFormat()
				+ "  -  this game uses " + PackBridge.packFormat()),
				x + 12, line, -7437436);
		MenuKit.text(context, this.field_22793, MenuKit.small(VeloUi.trim(this.root.toString(), w - 24)), x + 12, line + 12, -7437436);

		int cy = line + 34;
		PackUi.heading(context, "In this pack", x + 12, cy);
		cy += 14;
		int col = 0;
		// Four columns of at least 120 px; rows are 30 px apart and stop when one would cross the
		// panel's bottom.
		int colW = Math.max(120, (w - 24) / 4);
		for (PackContents.Category c : PackContents.Category.values()) {
			int count = this.contents.items.get(c).size();
			if (count == 0) {
				continue;
			}
			int cx = x + 12 + (col % 4) * colW;
			int ry = cy + (col / 4) * 30;
			if (ry + 26 > top + h - 12) {
				break;
			}
			boolean hovered = VeloUi.inside(mouseX, mouseY, cx, ry, colW - 8, 26);
			float hv = PackUi.hover("info:" + c, hovered);
			VeloDraw.fillRounded(context, cx, ry, colW - 8, 26, 6, VeloAnim.lerpArgb(285212671, 620756991, hv));
			MenuKit.text(context, this.field_22793, MenuKit.ui(c.label), cx + 8, ry + 5, -1186074);
			MenuKit.text(context, this.field_22793, MenuKit.small(count + (count == 1 ? " file" : " files")), cx + 8, ry + 16, -7437436);
			this.hits.add(new VeloUi.Hit(cx, ry, colW - 8, 26, () -> openCategory(c)));
			col++;
		}
		// No non-empty category means the pack holds nothing yet, so a guide and a button into
		// game mode replace the grid.
		if (col == 0) {
			List<String> lines = VeloUi.wrap("This pack is empty so far. Switch to \"From the game\" at the top, pick any block, item, entity or interface texture and it's copied into this pack, ready to paint.", w - 24);
			for (String l : lines) {
				MenuKit.text(context, this.field_22793, MenuKit.ui(l), x + 12, cy, -5003095);
				cy += 11;
			}
			this.hits.add(PackUi.button(context, x + 12, cy + 6, 140, 18, "Browse the game", 1, true, mouseX, mouseY, () -> setMode(true)));
		}
	}

	/**
	 * Loads bytes for a prefixed key: root| resolves against the pack folder, pack| goes through
	 * PackContents.file, game| reads the game's assets. Each prefix is 5 characters, which
	 * substring(5) strips. Unknown prefixes, missing files and I/O errors give null.
	 */
	private byte[] read(String key) {
		try {
			if (key.startsWith("root|")) {
				Path file = this.root.resolve(key.substring(5));
				return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			}
			if (key.startsWith("pack|")) {
				Path file = PackContents.file(this.root, key.substring(5));
				return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			}
			if (!key.startsWith("game|")) {
				return null;
			}
			return PackBridge.readGame(key.substring(5));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Picks the folder Open folder shows: the pack root on the info page or with no category, else
	 * the category's subfolder under assets/minecraft; categories without a mapping use
	 * assets/minecraft itself.
	 */
	private Path folderFor(PackContents.Category c) {
		if (c == null || this.infoPage) {
			return this.root;
		}
		Path assets = this.root.resolve("assets/minecraft");
		String sub = switch (c) {
			case BLOCKS -> "textures/block";
			case ITEMS -> "textures/item";
			case ENTITIES -> "textures/entity";
			case INTERFACE -> "textures/gui";
			case PARTICLES -> "textures/particle";
			case ENVIRONMENT -> "textures/environment";
			case PAINTINGS -> "textures/painting";
			case EFFECTS -> "textures/mob_effect";
			case ARMOR -> "textures/trims";
			case FONTS -> "font";
			case MODELS -> "models";
			case BLOCKSTATES -> "blockstates";
			case ITEM_DEFINITIONS -> "items";
			case SOUNDS -> "sounds";
			case LANGUAGES -> "lang";
			case SHADERS -> "shaders";
			case SPLASHES -> "texts";
			default -> "";
		};
		Path dir = assets.resolve(sub);
		// Climbs to the nearest existing folder, stopping at the root: for Blocks in a pack that
		// has assets/minecraft but no textures/block, the result is assets/minecraft.
		while (!Files.isDirectory(dir) && !dir.equals(this.root)) {
			dir = dir.getParent();
		}
		return dir;
	}

	/**
	 * Opens editable files in the in-game code editor and anything else with the system's file
	 * handler, passing setStatus for its messages.
	 */
	private void openFile(PackContents.Item item) {
		Path file = PackContents.file(this.root, item.key());
		if (CodeEditorScreen.canEdit(item.path())) {
			this.field_22787.method_1507(new CodeEditorScreen(this, file, item.key()));
		} else {
			FileManagerOpener.open(file.toFile(), this::setStatus);
		}
	}

	/**
	 * Builds sound data on a pool thread, calling SoundIndex.game() before changedBy computes the
	 * pack's changes. soundsLoading keeps drawSounds from starting another load every frame while
	 * one runs.
	 */
	private void loadSounds() {
		if (this.soundsLoading) {
			return;
		}
		this.soundsLoading = true;
		CompletableFuture.runAsync(() -> {
			SoundIndex.game();
			Map<String, SoundIndex.Event> changed = SoundIndex.changedBy(this.root);
			net.minecraft.class_310.method_1551().execute(() -> {
				this.packSounds = changed;
				this.soundsLoading = false;
			});
		});
	}

	/**
	 * Draws the play button for one sound asset: stop while that asset plays, a waves icon while
	 * it decodes, play otherwise.
	 */
	private VeloUi.Hit playButton(net.minecraft.class_332 context, String key, int x, int y, int mouseX, int mouseY) {
		boolean playing = key.equals(this.quickKey) && this.quickAudio != null && AudioPreview.playing(this.quickAudio);
		boolean loading = key.equals(this.quickLoading);
		return PackUi.iconButton(context, x, y, 18, playing ? "stop" : loading ? "waves" : "play", playing,
				mouseX, mouseY, () -> quickPlay(key));
	}

	/**
	 * Toggles playback of one asset: pressing the playing key stops it; otherwise the file is read
	 * from the pack and decoded on a pool thread, then played inside execute. A newer request
	 * replaces quickLoading, so an older result that finishes late is dropped.
	 */
	private void quickPlay(String key) {
		if (key.equals(this.quickKey) && this.quickAudio != null && AudioPreview.playing(this.quickAudio)) {
			AudioPreview.stop();
			return;
		}
		this.quickLoading = key;
		CompletableFuture.runAsync(() -> {
			try {
				byte[] ogg = PackContents.read(this.root, key);
				AudioData audio = ogg == null ? null : AudioData.decodeOgg(ogg);
				net.minecraft.class_310.method_1551().execute(() -> {
					if (!key.equals(this.quickLoading)) {
						return;
					}
					this.quickLoading = null;
					if (audio == null) {
						setStatus("Couldn't find " + key);
						return;
					}
					this.quickAudio = audio;
					this.quickKey = key;
					AudioPreview.play(audio);
				});
			} catch (Exception e) {
				net.minecraft.class_310.method_1551().execute(() -> {
					this.quickLoading = null;
					setStatus("Couldn't play it: " + e.getMessage());
				});
			}
		});
	}

	/**
	 * Lists sound events as 26 px rows, filtered by group buttons and the query, from the game's
	 * index in game mode or the pack's changed events otherwise. Loading starts lazily here; rows
	 * get a play button for the first variant, a PACK badge in game mode for events the pack
	 * changes, and an Edit button on hover.
	 */
	private void drawSounds(net.minecraft.class_332 context, int x, int y, int w, int h, int mouseX, int mouseY) {
		this.gridArea = new int[] {x, y, w, h};
		if (!SoundIndex.gameReady() || this.packSounds == null) {
			loadSounds();
		}
		Map<String, SoundIndex.Event> all = this.gameMode ? (SoundIndex.gameReady() ? SoundIndex.game() : null) : this.packSounds;

		// Group filter buttons above the list.
		int px = x;
		this.hits.add(PackUi.button(context, px, y - 2, 40, 16, "All", this.soundGroup == null ? 1 : 0, true, mouseX, mouseY,
				() -> {
					this.soundGroup = null;
					this.scrollTarget = 0;
				}));
		px += 44;
		for (SoundIndex.Group g : SoundIndex.Group.values()) {
			int gw = this.field_22793.method_27525(MenuKit.ui(g.label)) + 14;
			// Group buttons stop before the last 130 px, which is kept for the Edit sounds.json
			// button.
			if (px + gw > x + w - 130) {
				break;
			}
			this.hits.add(PackUi.button(context, px, y - 2, gw, 16, g.label, this.soundGroup == g ? 1 : 0, true, mouseX, mouseY,
					() -> {
						this.soundGroup = g;
						this.scrollTarget = 0;
					}));
			px += gw + 4;
		}
		Path soundsJson = this.root.resolve("assets/minecraft/sounds.json");
		if (!this.gameMode && Files.exists(soundsJson)) {
			this.hits.add(PackUi.button(context, x + w - 124, y - 2, 124, 16, "Edit sounds.json", 0, true, mouseX, mouseY,
					() -> this.field_22787.method_1507(new CodeEditorScreen(this, soundsJson, "minecraft:sounds.json"))));
		}

		int top = y + 20;
		int height = h - 20;
		VeloDraw.fillRounded(context, x, top, w, height, 8, 184549375);
		if (all == null) {
			MenuKit.text(context, this.field_22793, MenuKit.ui("Reading the game's sounds..."), x + 12, top + 12, -7437436);
			return;
		}

		String q = this.query.toLowerCase(Locale.ROOT);
		List<SoundIndex.Event> events = new ArrayList<>();
		for (SoundIndex.Event e : all.values()) {
			if (this.soundGroup != null && e.group() != this.soundGroup) {
				continue;
			}
			if (!q.isBlank() && !e.id().contains(q) && !SoundIndex.label(e.id()).toLowerCase(Locale.ROOT).contains(q)) {
				continue;
			}
			events.add(e);
		}
		if (events.isEmpty()) {
			String empty = this.gameMode ? "No sounds match."
					: "This pack doesn't change any sounds yet - switch to \"From the game\" and pick one.";
			MenuKit.text(context, this.field_22793, MenuKit.ui(VeloUi.trim(empty, w - 24)), x + 12, top + 12, -7437436);
			return;
		}

		this.scroll += (this.scrollTarget - this.scroll) * 0.35f;
		// Each event takes 26 px plus 8 px of padding in all: 30 events in a 400 px panel give
		// maxScroll 388.
		this.maxScroll = Math.max(0, events.size() * 26 + 8 - height);
		this.scrollTarget = Math.max(0, Math.min(this.maxScroll, this.scrollTarget));
		// Starts one row before the first visible one so a partly scrolled row is still drawn; at
		// scroll 130, first is 4.
		int first = Math.max(0, (int) (this.scroll / 26) - 1);
		context.method_44379(x + 1, top + 1, x + w - 1, top + height - 1);
		for (int i = first; i < events.size(); i++) {
			int ry = top + 6 + i * 26 - Math.round(this.scroll);
			if (ry > top + height) {
				break;
			}
			SoundIndex.Event e = events.get(i);
			boolean inArea = VeloUi.inside(mouseX, mouseY, x, top, w, height);
			boolean hovered = inArea && VeloUi.inside(mouseX, mouseY, x + 6, ry, w - 12, 24);
			float hv = PackUi.hover("sound:" + e.id(), hovered);
			VeloDraw.fillRounded(context, x + 6, ry, w - 12, 24, 6, VeloAnim.lerpArgb(184549375, 486539263, hv));

			// The play button needs a variant and the mouse inside the list; otherwise a plain
			// icon holds its place.
			if (!e.variants().isEmpty() && inArea) {
				this.hits.add(playButton(context, e.variants().get(0).assetKey(), x + 10, ry + 3, mouseX, mouseY));
			} else {
				PackUi.glyph(context, e.group() == SoundIndex.Group.MUSIC ? "music" : "sound", x + 19, ry + 12, 11, -7437436);
			}
			PackUi.glyph(context, e.group() == SoundIndex.Group.MUSIC ? "music" : "sound", x + 40, ry + 12, 10,
					e.group() == SoundIndex.Group.MUSIC ? -540598 : -7437436);
			net.minecraft.class_2561 label = MenuKit.ui(SoundIndex.label(e.id()));
			MenuKit.text(context, this.field_22793, label, x + 52, ry + 8, -1186074);
			int lw = this.field_22793.method_27525(label);
			MenuKit.text(context, this.field_22793, MenuKit.small(VeloUi.trim(e.id(), w - lw - 260)),
					x + 60 + lw, ry + 9, -7437436);

			int bx = x + w - 18;
			net.minecraft.class_2561 count = MenuKit.small(e.variants().size() + (e.variants().size() == 1 ? " file" : " files"));
			bx -= this.field_22793.method_27525(count);
			if (!hovered) {
				MenuKit.text(context, this.field_22793, count, bx, ry + 9, -7437436);
			}
			if (this.gameMode && this.packSounds != null && this.packSounds.containsKey(e.id())) {
				PackUi.badge(context, bx - 44, ry + 7, "PACK", -12723049);
			}
			if (hovered) {
				this.hits.add(PackUi.button(context, x + w - 86, ry + 3, 74, 18, "Edit", 1, true, mouseX, mouseY,
						() -> openSound(e.id())));
				// The row hit starts at x + 34, right of the play button, and ends before the Edit
				// button, whose hit was added first.
				this.hits.add(new VeloUi.Hit(x + 34, ry, w - 130, 24, () -> openSound(e.id())));
			}
		}
		context.method_44380();

		if (this.maxScroll > 0) {
			int barH = Math.max(20, Math.round(height * height / (height + this.maxScroll)));
			int barY = top + Math.round((height - barH) * (this.scroll / this.maxScroll));
			VeloDraw.fillRounded(context, x + w - 5, barY, 3, barH, 1, 0x40FFFFFF);
		}
	}

	/**
	 * Stops any preview before opening the sound editor for the event.
	 */
	private void openSound(String eventId) {
		AudioPreview.stop();
		this.field_22787.method_1507(new SoundEditorScreen(this, this.root, eventId));
	}

	/**
	 * In game mode a texture not yet in the pack is copied in first, and the editor is not opened
	 * if that copy fails; the editor then works on the pack's copy.
	 */
	private void openTexture(PackContents.Item item) {
		if (this.gameMode && !this.packKeys.contains(item.key()) && !copyFromGame(item, false)) {
			return;
		}
		this.field_22787.method_1507(new TextureEditorScreen(this, this.root, item.key(), PackContents.file(this.root, item.key())));
	}

	/**
	 * Copies a game asset, and its .mcmeta sidecar when the game has one, to the same key's place
	 * in the pack unless a file is already there; it marks the key in packKeys at once and starts
	 * a rescan. Returns false with a status message when the game bytes can't be read or writing
	 * fails; with open set, the file then goes through openFile.
	 */
	private boolean copyFromGame(PackContents.Item item, boolean open) {
		Path target = PackContents.file(this.root, item.key());
		try {
			if (!Files.exists(target)) {
				byte[] data = PackBridge.readGame(item.key());
				if (data == null) {
					this.setStatus("Couldn't read " + item.key());
					return false;
				}
				Files.createDirectories(target.getParent());
				Files.write(target, data);
				byte[] meta = PackBridge.readGame(item.key() + ".mcmeta");
				if (meta != null) {
					Files.write(target.resolveSibling(target.getFileName() + ".mcmeta"), meta);
				}
				this.packKeys.add(item.key());
				rescan();
				this.setStatus("Copied " + item.name() + " into the pack.");
			}
			if (open) {
				openFile(item);
			}
			return true;
		} catch (IOException e) {
			this.setStatus("Couldn't copy: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Opens pack.png in the texture editor with no asset key, first saving a blank 64 x 64 image
	 * when the file doesn't exist.
	 */
	private void editIcon() {
		Path icon = this.root.resolve("pack.png");
		if (!Files.exists(icon)) {
			try {
				TexDoc.blank(64, 64).save(icon);
			} catch (IOException e) {
				this.setStatus("Couldn't create pack.png: " + e.getMessage());
				return;
			}
		}
		this.field_22787.method_1507(new TextureEditorScreen(this, this.root, null, icon));
	}

	/**
	 * Picks an image, crops it to the largest centered square, scales it to at
	 * most 256 pixels and saves it as pack.png. Runs off the render thread.
	 */
	private void chooseCover() {
		this.setStatus("Opening file picker...");
		// The picker and image work run on a new virtual thread; every field update goes back
		// through execute.
		java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor().submit(() -> {
			try {
				Path picked = NativeFileDialog.pickFile("Choose a cover for " + this.packTitle,
						"Images", "png", "jpg", "jpeg");
				// A cancelled picker clears the status message.
				if (picked == null) {
					net.minecraft.class_310.method_1551().execute(() -> this.setStatus(""));
					return;
				}
				BufferedImage source = javax.imageio.ImageIO.read(picked.toFile());
				if (source == null) {
					throw new IOException("not an image");
				}
				// An 800 x 600 image gives side 600, out 256, sx 100 and sy 0, so the centred 600
				// px square is scaled to 256 px.
				int side = Math.min(source.getWidth(), source.getHeight());
				int out = Math.min(256, side);
				BufferedImage cover = new BufferedImage(out, out, BufferedImage.TYPE_INT_ARGB);
				java.awt.Graphics2D g = cover.createGraphics();
				// For squares of 128 px or less, out equals side and nearest neighbour keeps every
				// pixel exact; larger sources use bicubic.
				boolean pixelArt = side <= 128;
				g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, pixelArt
						? java.awt.RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
						: java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
				int sx = (source.getWidth() - side) / 2;
				int sy = (source.getHeight() - side) / 2;
				g.drawImage(source, 0, 0, out, out, sx, sy, sx + side, sy + side, null);
				g.dispose();
				Path target = this.root.resolve("pack.png");
				javax.imageio.ImageIO.write(cover, "png", target.toFile());
				net.minecraft.class_310.method_1551().execute(() -> {
					onSaved(null);
					this.setStatus("Cover set from " + picked.getFileName());
				});
			} catch (Exception e) {
				net.minecraft.class_310.method_1551().execute(() -> this.setStatus("Couldn't set the cover: " + e.getMessage()));
			}
		});
	}

	/**
	 * Parses pack.mcmeta as a JSON object; a missing file, bad JSON or a non-object root all give
	 * an empty object, so callers need no error handling.
	 */
	private com.google.gson.JsonObject readMeta() {
		try {
			return com.google.gson.JsonParser.parseString(Files.readString(this.root.resolve("pack.mcmeta"),
					java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception e) {
			return new com.google.gson.JsonObject();
		}
	}

	private String readDescription() {
		com.google.gson.JsonObject meta = readMeta();
		if (meta.has("pack") && meta.getAsJsonObject("pack").has("description")) {
			com.google.gson.JsonElement d = meta.getAsJsonObject("pack").get("description");
			// A text description is returned as is; an object or array description is returned as
			// its JSON text.
			return d.isJsonPrimitive() ? d.getAsString() : d.toString();
		}
		return "";
	}

	/**
	 * Prefers the min_format and max_format range, written min-max with ? for a missing end, so
	 * only min_format 34 gives 34-?; otherwise pack_format, otherwise ?.
	 */
	private String readFormat() {
		com.google.gson.JsonObject meta = readMeta();
		if (meta.has("pack")) {
			com.google.gson.JsonObject pack = meta.getAsJsonObject("pack");
			if (pack.has("min_format") || pack.has("max_format")) {
				return (pack.has("min_format") ? pack.get("min_format").toString() : "?")
						+ "-" + (pack.has("max_format") ? pack.get("max_format").toString() : "?");
			}
			if (pack.has("pack_format")) {
				return pack.get("pack_format").toString();
			}
		}
		return "?";
	}

	/**
	 * Rewrites pack.mcmeta with the current description, keeping every other field. A pack section
	 * with neither pack_format nor min_format gets all three format fields set to the game's
	 * format.
	 */
	private void saveDescription() {
		com.google.gson.JsonObject meta = readMeta();
		com.google.gson.JsonObject pack = meta.has("pack") ? meta.getAsJsonObject("pack") : new com.google.gson.JsonObject();
		pack.addProperty("description", this.description == null ? "" : this.description);
		if (!pack.has("pack_format") && !pack.has("min_format")) {
			int format = PackBridge.packFormat();
			pack.addProperty("pack_format", format);
			pack.addProperty("min_format", format);
			pack.addProperty("max_format", format);
		}
		meta.add("pack", pack);
		try {
			// Pretty-printed without HTML escaping, so characters such as < and = stay literal in
			// the file.
			Files.writeString(this.root.resolve("pack.mcmeta"),
					new com.google.gson.GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(meta),
					java.nio.charset.StandardCharsets.UTF_8);
			this.setStatus("Description saved.");
		} catch (IOException e) {
			this.setStatus("Couldn't save: " + e.getMessage());
		}
	}

	/**
	 * Refreshes after a save: a non-null key is a pack file whose thumbnail is invalidated and
	 * whose key is marked present; null means the pack icon, which also refreshes icons on the
	 * pack list. Pack sounds are cleared for reloading and the pack is rescanned.
	 */
	void onSaved(String key) {
		this.packSounds = null;
		if (key != null) {
			this.thumbs.invalidate("pack|" + key);
			this.packKeys.add(key);
		} else {
			this.thumbs.invalidate("root|pack.png");
			this.packs.refreshIcons();
		}
		rescan();
	}

	void applyAndReload() {
		this.packs.selectAndReload(this.packId);
		this.setStatus("Reloading - your changes are applied in a moment.");
	}

	/**
	 * Runs the action of the first hit that contains the click, looping over a copy of hits so an
	 * action may change the list; other clicks go to the base window.
	 */
	@Override
	public boolean method_25402(net.minecraft.class_11909 click, boolean doubled) {
		for (VeloUi.Hit hit : List.copyOf(this.hits)) {
			if (hit.contains(click.comp_4798(), click.comp_4799())) {
				hit.action().run();
				return true;
			}
		}
		return super.method_25402(click, doubled);
	}

	/**
	 * Wheel input over the last drawn list moves the scroll target 40 px per unit, clamped to
	 * 0..maxScroll; drawing then eases toward it.
	 */
	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		if (VeloUi.inside(mouseX, mouseY, this.gridArea[0], this.gridArea[1], this.gridArea[2], this.gridArea[3])) {
			this.scrollTarget = Math.max(0, Math.min(this.maxScroll, this.scrollTarget - (float) verticalAmount * 40));
			return true;
		}
		return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	/**
	 * Marks the close as final and stops any preview before the base close runs.
	 */
	@Override
	protected void requestClose() {
		this.finished = true;
		AudioPreview.stop();
		super.requestClose();
	}

	/**
	 * Thumbnails are released only after requestClose; any other call keeps the cache.
	 */
	@Override
	public void method_25432() {
		if (this.finished) {
			this.thumbs.release();
		}
		super.method_25432();
	}

	/**
	 * Item count per category from the latest scan; empty before the first scan lands.
	 */
	Map<PackContents.Category, Integer> counts() {
		Map<PackContents.Category, Integer> out = new java.util.EnumMap<>(PackContents.Category.class);
		if (this.contents != null) {
			this.contents.items.forEach((c, l) -> out.put(c, l.size()));
		}
		return out;
	}

	/** Tour hook: switches the mode and opens a category. */
	public void showForTour(boolean fromGame, PackContents.Category c) {
		setMode(fromGame);
		openCategory(c);
	}

	/**
	 * Sets scroll and target together so the view jumps without easing; drawing later clamps the
	 * target to maxScroll.
	 */
	public void scrollForTour(float y) {
		this.scroll = y;
		this.scrollTarget = y;
	}

	/**
	 * Needs layoutContent to have created the search field first.
	 */
	public void searchForTour(String text) {
		this.search.method_1852(text);
	}

	VeloPacksScreen packs() {
		return this.packs;
	}

	String packId() {
		return this.packId;
	}
}
