/*
 * Draws a client-side window that browses remembered storage, villager trades, enchanted items and
 * work stations for one chosen server and world, and walks the player to them. Each frame,
 * renderContentLayer clears the shared click-target list and hover stack, draws the world picker
 * and search row, then hands off to one tab drawer; drawers register click targets into hits, set
 * hoverStack when an item is under the mouse, and record their content heights. Clicks run the
 * first registered target containing the point, and scrolling clamps offsets against the heights
 * recorded by the last frame, so both depend on a frame having been drawn. The merged StorageIndex
 * is cached by index() and collection routes by route(), each keyed on the inputs that would
 * change their result.
 */
package net.bravovan.velo.dev.storage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.theme.Theme;
import net.bravovan.velo.client.theme.ThemeManager;

/**
 * The Storage window: a world picker, a search field and five tabs (items, containers, traders,
 * enchantments, stations) over the storage remembered for a world.
 *
 * <p>Selecting an item on the Items tab shows where it is stored, which remembered villagers sell
 * it, the shortest route to collect it and, for craftable items, its recipe with the ingredients,
 * where they are and the nearest station. Back steps through previously selected items.</p>
 *
 * <p>Each scrollable surface has its own offset and clips its drawing and click targets to its
 * visible band.</p>
 */
@Environment(EnvType.CLIENT)
public final class StorageScreen extends VeloWindow {

	/**
	 * Order matters: renderContentLayer maps index 0 to Items, 1 to Containers, 2 to Traders, 3 to
	 * Enchants and any other value to Stations, and the scroll handler treats index 3 specially
	 * for its shorter list.
	 */
	private static final String[] TABS = {"Items", "Containers", "Traders", "Enchants", "Stations"};
	/**
	 * Pixel pitch of a catalogue cell; cells are drawn CELL - 1 square so neighbours keep a
	 * one-pixel gap, while the recipe grid uses a CELL - 1 pitch with CELL - 2 boxes.
	 */
	private static final int CELL = 20;
	/** Which tab the player last looked at, so reopening comes back where it was. */
	private static int tab;

	/**
	 * Both keys may be null when no server or world is known; world() then returns null and the
	 * window shows its empty message instead of a tab.
	 */
	private String serverKey;
	private String worldKey;
	private class_342 searchField;
	/**
	 * Holds the query text across layoutContent rebuilds, which replace the field and copy this
	 * value back into it.
	 */
	private String search = "";
	/** Item currently shown in the detail panel, or null. */
	private String selected;
	/** Breadcrumb of previously selected items for the back button. */
	private final Deque<String> history = new ArrayDeque<>();
	/**
	 * Changed freely by the recipe pager arrows and wrapped into range by drawRecipe, so it can go
	 * negative or past the end between frames.
	 */
	private int recipeIndex;
	/** How many of a wanted item to plan for, as an index into {@link #AMOUNTS}. */
	private int wantIndex;
	/** How many times to craft a recipe, as an index into {@link #AMOUNTS}. */
	private int craftIndex;
	/**
	 * wantIndex and craftIndex are always clamped to 0..AMOUNTS.length - 1, so planned amounts run
	 * from 1 up to 1728.
	 */
	private static final int[] AMOUNTS = {1, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 1728};
	/** Last computed route and the key it was computed for. */
	private StorageIndex.Route routeCache;
	/**
	 * Compound cache key built in route(); an empty string never equals a built key, so the first
	 * call always computes.
	 */
	private String routeFor = "";

	/** Scroll offsets, one per scrollable surface, clamped when scrolled. */
	private double gridScroll;
	private double detailScroll;
	private double listScroll;
	/**
	 * Content heights recorded at the end of each draw and read by the scroll handler to cap the
	 * matching offsets.
	 */
	private int gridHeight;
	private int detailHeight;
	private int listHeight;
	/** Vertical boundary between the item grid and the detail panel. */
	private int gridSplit;

	/** The merged index, rebuilt only when its inputs changed. */
	private StorageIndex index;
	/**
	 * The -1 values never equal a real version, forcing a rebuild on first use alongside the null
	 * index check.
	 */
	private int indexVersion = -1;
	private int partyVersion = -1;
	private String indexFor = "";
	/**
	 * Also part of the route cache key, so every index rebuild invalidates the cached route.
	 */
	private long indexTime;
	/**
	 * Rows are read as id at [0], display name at [1] and maximum level as a decimal string at
	 * [2]; loaded on first use of the Enchants tab and sorted by name.
	 */
	private List<String[]> enchantments;
	/** Every item id in the registry, for showing recipes the player has none of yet. */
	private List<String> allItems;

	/**
	 * Two-click confirmation state for Forget buttons: the key of the armed button and the time
	 * until which a second click counts.
	 */
	private String confirmKey;
	private long confirmUntil;
	/**
	 * Message shown in the footer instead of the default line until feedbackUntil passes.
	 */
	private String feedback = "";
	private long feedbackUntil;

	/**
	 * Reset each frame and set by whichever drawer finds an item under the mouse;
	 * renderOverlayLayer draws its tooltip with the position stored beside it.
	 */
	private class_1799 hoverStack;
	private int hoverX;
	private int hoverY;
	/**
	 * Rebuilt every frame; registration order decides which target wins when several contain a
	 * click.
	 */
	private final List<VeloUi.Hit> hits = new ArrayList<>();

	/**
	 * Starts on the server and world the player is in; when not connected it falls back to the
	 * first known server and that server's first world.
	 */
	public StorageScreen(class_437 parent) {
		super(class_2561.method_43470("Storage"), 680, 440);
		returnTo(parent);
		serverKey = StorageStore.currentServerKey();
		// Called before the world key is read; its return value is not used here.
		StorageStore.current();
		worldKey = StorageStore.currentWorldKey();
		if (serverKey == null) {
			// Not connected: fall back to the first known server.
			List<String> servers = StorageStore.knownServers();
			// With no known servers serverKey stays null and firstWorld() then also returns null,
			// so the window shows its join-a-world message.
			serverKey = servers.isEmpty() ? null : servers.get(0);
			worldKey = firstWorld();
		}
		// Recipes load in the background; drawRecipe shows a loading line until StorageRecipes
		// reports ready.
		StorageRecipes.loadAsync();
	}

	/** Types a query into the search field for the walkthrough and clears the selection. */
	public void tourSearch(String text) {
		// Requires layoutContent to have created the field already.
		searchField.method_1852(text);
		selected = null;
	}

	/** Select one specific item the way clicking its cell does. */
	public void tourSelect(String id) {
		// Passing false clears the back history, just as a grid click does.
		select(id, false);
	}

	/** Switch tab by index, the way pressing its pill does. */
	public void tourTab(int index) {
		selectHeaderTab(index);
	}

	/** Select a tab before the screen builds, so it opens on the page the walkthrough needs. */
	public static void tourSetTab(int index) {
		// Static, so the value set here is what headerTab() returns once the window builds.
		tab = index;
	}

	@Override
	protected String[] headerTabs() {
		return TABS;
	}

	@Override
	protected int headerTab() {
		return tab;
	}

	@Override
	protected void selectHeaderTab(int index) {
		// Only the list offset resets; the Items tab's grid and detail offsets are kept.
		tab = index;
		listScroll = 0;
	}

	@Override
	protected void layoutContent() {
		// Copies the old field's text out before it is replaced, so a relayout keeps the query.
		if (searchField != null)
			search = searchField.method_1882();
		method_37067();
		searchField = new class_342(field_22793, contentX() + 20, contentY() + 32, 200, 14, class_2561.method_43470("Search"));
		searchField.method_1858(false);
		searchField.method_1880(64);
		searchField.method_47404(VeloUi.placeholder("Search items, enchantments, traders..."));
		searchField.method_1852(search);
		// Any text change scrolls the grid and list back to the top so new results start visible;
		// the detail offset is left alone.
		searchField.method_1863(value -> {
			gridScroll = 0;
			listScroll = 0;
		});
		method_37063(searchField);
		method_48265(searchField);
	}

	private String firstWorld() {
		StorageStore.Server server = StorageStore.server(serverKey);
		// Takes the first key the worlds map yields; null when the server is unknown or has no
		// worlds.
		return server == null || server.worlds.isEmpty() ? null : server.worlds.keySet().iterator().next();
	}

	/**
	 * True only when both keys are set and equal the live server and world keys; routes, the "you
	 * are here" label and the one-second index refresh depend on it.
	 */
	private boolean viewingHere() {
		return serverKey != null && serverKey.equals(StorageStore.currentServerKey())
				&& worldKey != null && worldKey.equals(StorageStore.currentWorldKey());
	}

	private StorageStore.World world() {
		StorageStore.Server server = StorageStore.server(serverKey);
		return server == null || worldKey == null ? null : server.worlds.get(worldKey);
	}

	/**
	 * The index for the current world and party, rebuilt when the stored or party data or the viewed
	 * world changes, and every second while viewing the world the player is in.
	 */
	private StorageIndex index() {
		// Plain concatenation, so null keys become the text "null", for example "null|null"; this
		// still compares correctly against indexFor.
		String key = serverKey + "|" + worldKey;
		boolean here = viewingHere();
		// Because && binds tighter than ||, the one-second age check only triggers a rebuild while
		// viewing the world the player is in; other worlds rebuild only on version or key changes.
		if (index == null || indexVersion != StorageStore.version() || partyVersion != StoragePartySync.version()
				|| !key.equals(indexFor) || here && System.currentTimeMillis() - indexTime > 1000) {
			index = new StorageIndex(world(), here, StoragePartySync.sharesFor(serverKey, worldKey));
			indexVersion = StorageStore.version();
			partyVersion = StoragePartySync.version();
			indexFor = key;
			indexTime = System.currentTimeMillis();
		}
		return index;
	}

	private String query() {
		// Reads the live field when it exists, lower-cases with the root locale and strips
		// surrounding whitespace, so matching is case-insensitive and a query of only spaces
		// counts as empty.
		return (searchField == null ? search : searchField.method_1882()).toLowerCase(Locale.ROOT).strip();
	}

	@Override
	protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
		// Click targets and the hover stack are per frame; clearing them first keeps stale targets
		// from earlier frames from firing.
		hits.clear();
		hoverStack = null;
		final Theme theme = ThemeManager.active();
		final int x = contentX(), y = contentY(), width = contentWidth();

		drawWorldPicker(context, x, y, width, mouseX, mouseY, theme);
		int searchY = y + 26;
		VeloUi.Hit clear = null;
		VeloStyle.drawInputField(context, x, searchY, width, 20, searchField.method_25370(),
				VeloUi.inside(mouseX, mouseY, x, searchY, width, 20));
		// Narrows the field so it leaves room for the search glyph on the left and the clear pill
		// on the right.
		searchField.method_25358(Math.max(20, width - 60));
		VeloDraw.searchGlyph(context, x + 10f, searchY + 10f, 9f, VeloUi.muted());
		// The clear pill only exists while there is a query; setting the text to empty also
		// triggers the change callback that resets scrolling.
		if (!query().isEmpty()) {
			clear = VeloUi.pill(context, x + width - 22, searchY + 3, 18, 14, "x", 0, mouseX, mouseY,
					() -> searchField.method_1852(""));
			hits.add(clear);
		}
		// Content band runs from contentY() + 54 to contentBottom() - 14; method_25401 recomputes
		// the same band, so both must change together.
		int top = searchY + 28;
		int bottom = contentBottom() - 14;

		if (world() == null) {
			// The message depends on whether any server is known at all.
			String empty = serverKey == null
					? "Join a world and open some chests - they'll show up here."
					: "Nothing remembered here yet. Open chests, barrels, shulker boxes or your ender chest "
							+ "and trade with villagers.";
			int textY = top + 40;
			for (String line : VeloUi.wrap(empty, width - 80)) {
				context.method_27534(field_22793, class_2561.method_43470(line), x + width / 2, textY, VeloUi.muted());
				textY += 11;
			}
		} else {
			switch (tab) {
				case 0 -> drawItemsTab(context, x, top, width, bottom, mouseX, mouseY, theme);
				case 1 -> drawContainersTab(context, x, top, width, bottom, mouseX, mouseY, theme);
				case 2 -> drawTradersTab(context, x, top, width, bottom, mouseX, mouseY, theme);
				case 3 -> drawEnchantsTab(context, x, top, width, bottom, mouseX, mouseY, theme);
				default -> drawStationsTab(context, x, top, width, bottom, mouseX, mouseY, theme);
			}
		}

		// Footer priority: a fresh flash message first, then the capture module's last skip note
		// if non-empty, then the default hint.
		String footer = System.currentTimeMillis() < feedbackUntil ? feedback
				: !StorageCapture.lastSkip().isEmpty() ? StorageCapture.lastSkip()
				: "Only containers you open are remembered - server shop menus are left out.";
		context.method_25303(field_22793, VeloUi.trim(footer, width), x, contentBottom() - 8, VeloUi.muted());
	}

	@Override
	protected void renderOverlayLayer(class_332 context, int mouseX, int mouseY, float delta) {
		// Item tooltips draw above the whole window.
		if (hoverStack != null)
			StorageMc.drawTooltip(context, hoverStack, hoverX, hoverY);
	}

	// -- shared chrome ----------------------------------------------------

	private void drawWorldPicker(class_332 context, int x, int y, int width, int mouseX, int mouseY,
								 Theme theme) {
		StorageStore.Server server = StorageStore.server(serverKey);
		// Copied into a list because cycleWorld steps by position and the label shows the 1-based
		// position.
		List<String> worlds = server == null ? List.of() : new ArrayList<>(server.worlds.keySet());
		int serverWidth = Math.min(170, width / 4);
		int partyWidth = Math.min(120, width / 5);

		hits.add(VeloUi.pill(context, x, y, 20, 20, "<", 0, mouseX, mouseY,
				() -> cycleWorld(worlds, -1)));
		// The label box spans the gap between the back arrow and the party pill, 62 pixels
		// narrower than the remaining width to fit both arrows and gaps.
		VeloDraw.fillRounded(context, x + 24, y, width - serverWidth - partyWidth - 62, 20, 5,
				VeloUi.withAlpha(0xFF000000, 64));
		StorageStore.World world = world();
		String label;
		if (world == null)
			label = "No world";
		else
			label = world.name + (worlds.size() > 1 ? "  (" + (worlds.indexOf(worldKey) + 1) + "/" + worlds.size() + ")" : "")
					+ (viewingHere() ? "  - you are here" : "  - last here " + VeloUi.ago(world.lastSeen));
		context.method_25303(field_22793, VeloUi.trim(label, width - serverWidth - partyWidth - 76), x + 32, y + 6, theme.text());
		hits.add(VeloUi.pill(context, x + 28 + width - serverWidth - partyWidth - 62, y, 20, 20, ">", 0, mouseX, mouseY,
				() -> cycleWorld(worlds, 1)));

		String serverLabel = serverKey == null ? "No server" : StorageStore.serverLabel(serverKey);
		hits.add(VeloUi.pill(context, x + width - serverWidth, y, serverWidth, 20, serverLabel, 0, mouseX, mouseY,
				this::cycleServer));

		// Party sync toggle, highlighted while on.
		boolean sync = StorageMemoryModule.partySync();
		// Three states: sync off, sync on without a party, and sync on with the count of members
		// sharing.
		String party = !sync ? "Party sync: off"
				: !SocialClient.inParty() ? "Party sync: no party"
				: "Party sync: " + StoragePartySync.sharingCount() + " sharing";
		hits.add(VeloUi.pill(context, x + width - serverWidth - partyWidth - 6, y, partyWidth, 20, party, sync ? 1 : 0,
				mouseX, mouseY, () -> {
					// The lambda captured the state at draw time, so a click sets the opposite and
					// picks its message from the old value.
					StorageMemoryModule.setPartySync(!sync);
					flash(sync ? "Party sync off - nothing is shared." : "Party sync on - your Velo party sees this world's storage and you see theirs.");
				}));
	}

	private void cycleWorld(List<String> worlds, int direction) {
		if (worlds.isEmpty())
			return;
		// floorMod wraps both ways; with 3 worlds, stepping back from index 0 gives (0 - 1) mod 3
		// = 2, and an unknown key (index -1) stepping forward lands on 0.
		int i = Math.floorMod(worlds.indexOf(worldKey) + direction, worlds.size());
		worldKey = worlds.get(i);
		resetScroll();
	}

	private void cycleServer() {
		List<String> servers = StorageStore.knownServers();
		if (servers.isEmpty())
			return;
		// An unknown or null server key gives index -1, so one step lands on the first server.
		int i = Math.floorMod(servers.indexOf(serverKey) + 1, servers.size());
		serverKey = servers.get(i);
		// Landing on the live server opens its live world; any other server opens its first
		// remembered world.
		worldKey = serverKey.equals(StorageStore.currentServerKey()) ? StorageStore.currentWorldKey() : firstWorld();
		resetScroll();
	}

	/**
	 * Switching world or server also drops the selection and back history, since those items
	 * belong to the previous world.
	 */
	private void resetScroll() {
		gridScroll = detailScroll = listScroll = 0;
		selected = null;
		history.clear();
	}

	// -- item catalogue ----------------------------------------------------

	private void drawItemsTab(class_332 context, int x, int top, int width, int bottom, int mouseX, int mouseY,
							  Theme theme) {
		StorageIndex index = index();
		String query = query();

		// The grid takes 46% of the width but at least 100 pixels; for width 600 that is 276
		// pixels and (276 - 6) / 20 = 13 columns.
		int gridWidth = Math.max(100, (int) (width * 0.46));
		int cols = Math.max(1, (gridWidth - 6) / CELL);
		gridSplit = x + gridWidth;

		// Items found in storage for this query, in the index's order; this order also picks the
		// default selection below.
		Map<String, Integer> totals = index.totals(query);
		List<String> missing = new ArrayList<>();
		// Only a non-empty query lists registry items the player has none of, so an empty search
		// does not show the whole registry.
		if (!query.isEmpty()) {
			if (allItems == null) {
				// Loaded once and kept; air is removed because it has no item to show.
				allItems = StorageMc.allItemIds();
				allItems.remove("minecraft:air");
			}
			for (String id : allItems)
				if (!totals.containsKey(id) && StorageIndex.name(id).toLowerCase(Locale.ROOT).contains(query)) {
					missing.add(id);
					// Capped at 120 entries so a short query does not fill the grid with the whole
					// registry.
					if (missing.size() >= 120)
						break;
				}
		}

		// Default the detail panel to something useful rather than leaving it empty.
		if (selected == null && !totals.isEmpty() && !query.isEmpty())
			selected = totals.keySet().iterator().next();
		else if (selected == null && totals.isEmpty() && !missing.isEmpty())
			selected = missing.get(0);

		// -- the catalogue grid, clipped to its rectangle and scrolled as one -------------

		VeloDraw.fillRounded(context, x, top, gridWidth, bottom - top, 6, VeloUi.withAlpha(0xFF000000, 48));
		context.method_44379(x, top, x + gridWidth, bottom);
		// Content positions are shifted up by the scroll offset; startY remembers the unscrolled
		// start so the total height can be measured afterwards.
		int cy = top + 4 - (int) gridScroll;
		int startY = cy;
		// Header text depends on whether there is a query and whether anything matched it.
		String header = query.isEmpty() ? "Everything here (" + totals.size() + ")"
				: totals.isEmpty() ? "Not in your storage" : "In your storage";
		context.method_25303(field_22793, header, x + 6, cy + 2, VeloUi.muted());
		cy += 13;
		cy = drawGrid(context, totals, x + 3, cy, cols, top, bottom, mouseX, mouseY, theme, false);
		if (!missing.isEmpty()) {
			cy += 6;
			if (!totals.isEmpty()) {
				context.method_25303(field_22793, "Not stored - see the recipe", x + 6, cy + 2, VeloUi.muted());
				cy += 13;
			}
			// Unstored items get a zero count and are drawn as ghosts: no count label and a dark
			// overlay.
			Map<String, Integer> zero = new LinkedHashMap<>();
			for (String id : missing)
				zero.put(id, 0);
			cy = drawGrid(context, zero, x + 3, cy, cols, top, bottom, mouseX, mouseY, theme, true);
		}
		if (totals.isEmpty() && missing.isEmpty()) {
			context.method_25303(field_22793, query.isEmpty() ? "Open some containers first." : "No item called that.",
					x + 6, cy + 4, VeloUi.muted());
			cy += 16;
		}
		context.method_44380();
		// Measured height plus four pixels of bottom padding; the scroll handler caps gridScroll
		// at this minus the visible band.
		gridHeight = (cy - startY) + 4;
		scrollbar(context, x + gridWidth - 3, top, bottom, gridScroll, gridHeight, theme);

		// -- detail panel ---------------------------------------------------------------

		int detailX = x + gridWidth + 8;
		int detailWidth = width - gridWidth - 8;
		VeloDraw.fillRounded(context, detailX, top, detailWidth, bottom - top, 6, VeloUi.withAlpha(0xFF000000, 48));
		// Without a selection the panel only shows a hint and returns early, leaving detailHeight
		// at its last value.
		if (selected == null) {
			int textY = top + 30;
			for (String line : VeloUi.wrap("Pick an item, or search for one - even one you don't have, to see its recipe "
					+ "and where the ingredients are.", detailWidth - 30)) {
				context.method_27534(field_22793, class_2561.method_43470(line), detailX + detailWidth / 2, textY, VeloUi.muted());
				textY += 11;
			}
			return;
		}
		context.method_44379(detailX, top, detailX + detailWidth, bottom);
		// The detail content is offset by its own scroll value, independent of the grid.
		int dy = top + 6 - (int) detailScroll;
		int detailBottom = drawDetail(context, index, selected, detailX + 8, dy, detailWidth - 16, top, bottom,
				mouseX, mouseY, theme);
		context.method_44380();
		detailHeight = (detailBottom - dy) + 8;
		scrollbar(context, detailX + detailWidth - 3, top, bottom, detailScroll, detailHeight, theme);
	}

	private int drawGrid(class_332 context, Map<String, Integer> items, int x, int y, int cols,
						 int clipTop, int clipBottom, int mouseX, int mouseY, Theme theme, boolean ghost) {
		// The running index i fixes each cell's position, so cells skipped below still keep later
		// cells in place.
		int i = 0;
		for (var entry : items.entrySet()) {
			// Position from the index: with 13 columns, entry 14 sits at column 1, row 1.
			int cx = x + (i % cols) * CELL;
			int cy = y + (i / cols) * CELL;
			i++;
			// Cells wholly outside the clip band are not drawn and get no click target.
			if (cy + CELL < clipTop || cy > clipBottom)
				continue;
			String id = entry.getKey();
			// Also requires the mouse to be inside the band, so a cell scrolled under the panel
			// edge cannot be hovered through it.
			boolean hovered = VeloUi.inside(mouseX, mouseY, cx, cy, CELL - 1, CELL - 1) && mouseY >= clipTop
					&& mouseY < clipBottom;
			// Selected cells use the theme accent, hovered cells a brighter fill, and ghost cells
			// a fainter one than stored cells.
			int bg = id.equals(selected) ? VeloUi.withAlpha(theme.accentStart(), 0x90)
					: hovered ? VeloUi.withAlpha(0xFFFFFFFF, 34) : VeloUi.withAlpha(0xFFFFFFFF, ghost ? 6 : 14);
			VeloDraw.fillRounded(context, cx, cy, CELL - 1, CELL - 1, 3, bg);
			class_1799 stack = displayStack(id, 1);
			if (!StorageMc.isEmpty(stack)) {
				StorageMc.drawItem(context, stack, cx + 1, cy + 1, ghost ? "" : compact(entry.getValue()));
				if (ghost)
					context.method_25294(cx, cy, cx + CELL - 1, cy + CELL - 1, 0x50000000);
			}
			if (hovered) {
				hoverStack = stack;
				hoverX = mouseX;
				hoverY = mouseY;
				// Registering only while hovered keeps the hit list short; remember false starts a
				// fresh history.
				hits.add(new VeloUi.Hit(cx, cy, CELL - 1, CELL - 1, () -> select(id, false)));
			}
		}
		// Returns the y below the last row using a ceiling division: 14 items in 13 columns is 2
		// rows, so y + 40.
		return y + ((items.size() + cols - 1) / cols) * CELL;
	}

	/** Display stack for an index key, decorated with its custom name and a stored sample's extra data. */
	private class_1799 displayStack(String key, int count) {
		// The key may carry a custom name; idOf and customOf split it, and a stored sample
		// supplies extra data when the index exists.
		class_1799 stack = StorageMc.stack(StorageIndex.idOf(key), count);
		StorageStore.Item sample = index == null ? null : index.sample(key);
		return StorageMc.decorate(stack, StorageIndex.customOf(key), sample == null ? null : sample.m);
	}

	/** Display stack for a stored item with its count, custom name and extra data. */
	private class_1799 displayStack(StorageStore.Item item) {
		// Stored items already carry their own count, custom name and extra data.
		return StorageMc.decorate(StorageMc.stack(item.id, item.c), item.n, item.m);
	}

	// -- item detail ------------------------------------------------------

	private void select(String id, boolean remember) {
		// With remember set, the previous item is pushed unless re-selecting the same one; without
		// it, history is cleared so Back only follows in-panel navigation.
		if (remember && selected != null && !selected.equals(id))
			history.push(selected);
		if (!remember)
			history.clear();
		selected = id;
		// Recipe page, amounts and scroll all restart for the new item.
		recipeIndex = wantIndex = craftIndex = 0;
		detailScroll = 0;
	}

	/** Draw the detail panel content at (x, y) and return the y where it ended. */
	private int drawDetail(class_332 context, StorageIndex index, String id, int x, int y, int width,
						   int clipTop, int clipBottom, int mouseX, int mouseY, Theme theme) {
		class_1799 stack = displayStack(id, 1);
		int total = index.count(id);
		// An item counts as custom if its key has a custom name or its stored sample has extra
		// data; custom items skip the route and recipe sections.
		boolean custom = StorageIndex.customOf(id) != null || (index.sample(id) != null && index.sample(id).m != null);

		if (!history.isEmpty())
			addClipped(VeloUi.pill(context, x + width - 46, y, 46, 16, "< Back", 0, mouseX, mouseY, () -> {
				selected = history.pop();
				recipeIndex = 0;
				detailScroll = 0;
			}), clipTop, clipBottom);

		VeloDraw.fillRounded(context, x, y, 24, 24, 5, VeloUi.withAlpha(0xFF000000, 80));
		if (!StorageMc.isEmpty(stack))
			StorageMc.drawItem(context, stack, x + 4, y + 4, "");
		context.method_25303(field_22793, VeloUi.trim(StorageIndex.keyName(id), width - 84), x + 30, y + 3, theme.text());
		String have = total > 0 ? "You have " + total + (index.here() ? "" : " on that world")
				: "Not in your storage";
		context.method_25303(field_22793, have, x + 30, y + 14, total > 0 ? 0xFF6FDC8C : 0xFFE5A04D);
		y += 32;

		List<StorageIndex.Hit> where = index.where(id);
		if (!where.isEmpty()) {
			y = section(context, "Stored in", where.size(), x, y, width);
			int shown = 0;
			for (StorageIndex.Hit hit : where) {
				// The post-increment lets exactly 40 rows through; with 45 locations the 41st
				// iteration prints "+ 5 more" and stops.
				if (shown++ >= 40) {
					context.method_25303(field_22793, "+ " + (where.size() - 40) + " more", x + 4, y + 2, VeloUi.muted());
					y += 12;
					break;
				}
				y = drawHitRow(context, index, hit, x, y, width, clipTop, clipBottom, mouseX, mouseY, theme);
			}
			y += 4;
		}

		List<StorageIndex.TradeHit> sellers = index.sellers(id);
		if (!sellers.isEmpty()) {
			y = section(context, "Villagers selling it", sellers.size(), x, y, width);
			for (StorageIndex.TradeHit trade : sellers)
				y = drawTradeRow(context, index, trade, x, y, width, clipTop, clipBottom, mouseX, mouseY, theme);
			y += 4;
		}

		// Routes and recipes only apply to plain items.
		if (!custom) {
			y = drawItemRoute(context, index, id, x, y, width, clipTop, clipBottom, mouseX, mouseY, theme);
			y = drawRecipe(context, index, id, x, y, width, clipTop, clipBottom, mouseX, mouseY, theme);
		}

		// The fallback text appears only when nothing is stored or sold, and the item is custom or
		// recipes have loaded and list none; while recipes load it stays hidden.
		if (where.isEmpty() && sellers.isEmpty() && (custom || (StorageRecipes.ready() && StorageRecipes.forItem(id).isEmpty()))) {
			for (String line : VeloUi.wrap(custom
					? "A custom item - it's only where you've seen it."
					: "Not stored, no villager you've traded with sells it, and it can't be crafted - it has to be "
							+ "found, mined or dropped.", width - 8)) {
				context.method_25303(field_22793, line, x + 2, y, VeloUi.muted());
				y += 11;
			}
		}
		return y;
	}

	private int section(class_332 context, String title, int count, int x, int y, int width) {
		String label = count > 0 ? title + "  " + count : title;
		context.method_25303(field_22793, label, x, y, ThemeManager.active().accentStart());
		context.method_25294(x + field_22793.method_1727(label) + 6, y + 4, x + width, y + 5, VeloUi.withAlpha(0xFFFFFFFF, 20));
		return y + 13;
	}

	private int drawHitRow(class_332 context, StorageIndex index, StorageIndex.Hit hit, int x, int y,
						   int width, int clipTop, int clipBottom, int mouseX, int mouseY, Theme theme) {
		int h = 24;
		boolean hovered = VeloUi.inside(mouseX, mouseY, x, y, width, h) && mouseY >= clipTop && mouseY < clipBottom;
		VeloDraw.fillRounded(context, x, y, width, h - 2, 5, hovered ? VeloUi.withAlpha(0xFFFFFFFF, 22) : VeloUi.withAlpha(0xFFFFFFFF, 8));

		String icon;
		String place;
		String detail;
		// The four carried and party cases have no block position; every other case reads the
		// hit's container for its block, coordinates and who saw it.
		switch (hit.where()) {
			case INVENTORY -> {
				icon = "minecraft:player_head";
				place = "Your inventory";
				detail = "";
			}
			case ENDER -> {
				icon = "minecraft:ender_chest";
				place = StorageIndex.name("minecraft:ender_chest");
				detail = "any ender chest";
			}
			case PARTY_INVENTORY -> {
				icon = "minecraft:player_head";
				place = hit.owner() + "'s inventory";
				detail = "party member - ask them";
			}
			case PARTY_ENDER -> {
				icon = "minecraft:ender_chest";
				place = hit.owner() + "'s ender chest";
				detail = "party member - ask them";
			}
			default -> {
				StorageStore.Container c = hit.container();
				icon = c.block == null ? "minecraft:chest" : c.block;
				place = StorageHighlight.describe(c.block);
				// Distance is measured to the block centre, hence the half-block offsets.
				detail = c.x + ", " + c.y + ", " + c.z + "  -  "
						+ index.distanceLabel(c.dim, c.x + 0.5, c.y + 0.5, c.z + 0.5)
						+ (c.by != null ? "  -  seen by " + c.by : "");
			}
		}
		class_1799 iconStack = StorageMc.stack(icon, 1);
		if (!StorageMc.isEmpty(iconStack))
			StorageMc.drawItem(context, iconStack, x + 3, y + 3, "");

		StringBuilder path = new StringBuilder();
		// Builds a path of enclosing items, so outer entries a and b read "in A > B" using their
		// display names.
		for (String outer : hit.path())
			path.append(path.isEmpty() ? "in " : " > ").append(StorageIndex.name(outer));
		String subtitle = path.isEmpty() ? detail : path + (detail.isEmpty() ? "" : "  -  " + detail);
		String count = "x" + hit.item().c;
		// The count is right-aligned and the title is trimmed to leave room for it.
		int right = field_22793.method_1727(count);
		String title = place + (hit.item().n != null ? "  \"" + hit.item().n + "\"" : "");
		if (hit.item().e != null)
			title += "  " + enchantSummary(hit.item().e);
		context.method_25303(field_22793, VeloUi.trim(title, width - 34 - right), x + 24, y + 2, theme.text());
		context.method_25303(field_22793, VeloUi.trim(subtitle, width - 30), x + 24, y + 12, VeloUi.muted());
		context.method_25303(field_22793, count, x + width - right - 5, y + 2, 0xFFFFFFFF);

		// Only the player's own storage can be shown in the world; party members' rows are not clickable.
		if (hovered && hit.owner() == null)
			hits.add(new VeloUi.Hit(x, Math.max(y, clipTop), width, h - 2, () -> showHit(hit)));
		return y + h;
	}

	private String enchantSummary(List<String> enchants) {
		StringBuilder out = new StringBuilder();
		for (String enchant : enchants) {
			if (!out.isEmpty())
				out.append(", ");
			out.append(StorageIndex.enchantLabel(enchant));
		}
		return out.toString();
	}

	private int drawTradeRow(class_332 context, StorageIndex index, StorageIndex.TradeHit trade, int x, int y,
							 int width, int clipTop, int clipBottom, int mouseX, int mouseY, Theme theme) {
		int h = 24;
		StorageStore.Trader trader = trade.trader();
		StorageStore.Offer offer = trade.offer();
		boolean hovered = VeloUi.inside(mouseX, mouseY, x, y, width, h) && mouseY >= clipTop && mouseY < clipBottom;
		VeloDraw.fillRounded(context, x, y, width, h - 2, 5, hovered ? VeloUi.withAlpha(0xFFFFFFFF, 22) : VeloUi.withAlpha(0xFFFFFFFF, 8));

		int ix = x + 3;
		// Draws first input, optional second input, a ">" and the result, each call advancing ix
		// by 17 pixels.
		ix = drawOfferItem(context, offer.a, ix, y + 3, mouseX, mouseY, clipTop, clipBottom);
		if (offer.b != null)
			ix = drawOfferItem(context, offer.b, ix, y + 3, mouseX, mouseY, clipTop, clipBottom);
		context.method_25303(field_22793, ">", ix + 1, y + 7, VeloUi.muted());
		ix += 9;
		ix = drawOfferItem(context, offer.r, ix, y + 3, mouseX, mouseY, clipTop, clipBottom);

		String who = traderLabel(trader);
		// Coordinates are truncated to whole blocks; an offer is sold out only when it has a
		// positive limit and uses have reached it.
		String detail = (int) trader.x + ", " + (int) trader.y + ", " + (int) trader.z + "  -  "
				+ index.distanceLabel(trader.dim, trader.x, trader.y, trader.z)
				+ (offer.max > 0 && offer.uses >= offer.max ? "  -  sold out" : "");
		if (offer.r != null && offer.r.e != null)
			who += "  " + enchantSummary(offer.r.e);
		if (trader.by != null)
			detail += "  -  seen by " + trader.by;
		context.method_25303(field_22793, VeloUi.trim(who, x + width - ix - 6), ix + 4, y + 2, theme.text());
		context.method_25303(field_22793, VeloUi.trim(detail, x + width - ix - 6), ix + 4, y + 12, VeloUi.muted());

		// Item icons register their own targets earlier and set hoverStack, so the row target is
		// skipped while an icon is hovered and the icon click wins.
		if (hovered && hoverStack == null)
			hits.add(new VeloUi.Hit(x, Math.max(y, clipTop), width, h - 2, () -> showTrader(trader,
					offer.r == null ? null : offer.r.id)));
		return y + h;
	}

	/** Draws one side of a trade and hit-tests it as an item. Returns the x after it. */
	private int drawOfferItem(class_332 context, StorageStore.Item item, int x, int y,
							  int mouseX, int mouseY, int clipTop, int clipBottom) {
		// A missing side leaves x unchanged so the following item closes the gap.
		if (item == null)
			return x;
		class_1799 stack = displayStack(item);
		if (!StorageMc.isEmpty(stack)) {
			StorageMc.drawItem(context, stack, x, y, null);
			if (VeloUi.inside(mouseX, mouseY, x, y, 16, 16) && mouseY >= clipTop && mouseY < clipBottom) {
				hoverStack = stack;
				hoverX = mouseX;
				hoverY = mouseY;
				String id = item.key();
				// Clicking a trade item jumps to the Items tab and selects it with history, so
				// Back returns to the previous item.
				hits.add(new VeloUi.Hit(x, y, 16, 16, () -> {
					tab = 0;
					select(id, true);
				}));
			}
		}
		return x + 17;
	}

	// -- traders ----------------------------------------------------------

	private String traderLabel(StorageStore.Trader trader) {
		// Wandering traders have no level; others show the profession text followed by two spaces
		// and the level name, for example "  Journeyman" for level 3.
		String profession = trader.wandering ? "Wandering Trader" : StorageStore.pretty(trader.profession);
		String level = trader.wandering ? "" : "  " + levelName(trader.level);
		return (trader.name != null ? trader.name + " (" + profession + ")" : profession) + level;
	}

	/**
	 * Levels outside 1..5 give an empty name, leaving only the two-space separator.
	 */
	private static String levelName(int level) {
		return switch (level) {
			case 1 -> "Novice";
			case 2 -> "Apprentice";
			case 3 -> "Journeyman";
			case 4 -> "Expert";
			case 5 -> "Master";
			default -> "";
		};
	}

	// -- recipes ----------------------------------------------------------

	/** Draw the recipe section for an item; returns the y it ended at. */
	private int drawRecipe(class_332 context, StorageIndex index, String id, int x, int y, int width,
						   int clipTop, int clipBottom, int mouseX, int mouseY, Theme theme) {
		// Until recipes load, a single placeholder line stands in for the whole section.
		if (!StorageRecipes.ready()) {
			context.method_25303(field_22793, "Loading recipes...", x, y, VeloUi.muted());
			return y + 14;
		}
		List<StorageRecipes.Recipe> recipes = StorageRecipes.forItem(id);
		if (recipes.isEmpty())
			return y;
		// Wraps the pager value: with 3 recipes, -1 becomes 2 and 3 becomes 0.
		recipeIndex = Math.floorMod(recipeIndex, recipes.size());
		StorageRecipes.Recipe recipe = recipes.get(recipeIndex);

		// The divider is shortened by 70 pixels when the pager is shown, so it does not run under
		// the arrows.
		y = section(context, "Recipe - " + kindLabel(recipe.kind()), 0, x, y, width - (recipes.size() > 1 ? 70 : 0));
		if (recipes.size() > 1) {
			int px = x + width - 64;
			// Pager controls sit at y - 15 because section() already advanced y past the heading
			// line.
			addClipped(VeloUi.pill(context, px, y - 15, 16, 14, "<", 0, mouseX, mouseY,
					() -> recipeIndex--), clipTop, clipBottom);
			context.method_27534(field_22793, class_2561.method_43470((recipeIndex + 1) + "/" + recipes.size()), px + 32, y - 12, VeloUi.muted());
			addClipped(VeloUi.pill(context, px + 48, y - 15, 16, 14, ">", 0, mouseX, mouseY,
					() -> recipeIndex++), clipTop, clipBottom);
		}

		// The ingredient grid: shaped recipes use their own width, shapeless crafting wraps at 3,
		// anything else is a single row.
		int cols = recipe.shaped() ? recipe.width() : recipe.kind().equals("crafting") ? 3 : recipe.inputs().size();
		int rows = (recipe.inputs().size() + cols - 1) / Math.max(1, cols);
		int gx = x + 4;
		for (int i = 0; i < recipe.inputs().size(); i++) {
			int cx = gx + (i % cols) * (CELL - 1);
			int cy = y + (i / cols) * (CELL - 1);
			VeloDraw.fillRounded(context, cx, cy, CELL - 2, CELL - 2, 3, VeloUi.withAlpha(0xFF000000, 85));
			StorageRecipes.Ingredient ingredient = recipe.inputs().get(i);
			// Empty slots in a shaped grid keep their dark box but draw no item.
			if (ingredient == null || ingredient.options().isEmpty())
				continue;
			// The icon cycles through acceptable options unless one is already usable.
			String option = shownOption(index, ingredient);
			class_1799 stack = StorageMc.stack(option, 1);
			if (!StorageMc.isEmpty(stack)) {
				StorageMc.drawItem(context, stack, cx + 1, cy + 1, "");
				if (VeloUi.inside(mouseX, mouseY, cx, cy, CELL - 2, CELL - 2) && mouseY >= clipTop && mouseY < clipBottom) {
					hoverStack = stack;
					hoverX = mouseX;
					hoverY = mouseY;
					hits.add(new VeloUi.Hit(cx, cy, CELL - 2, CELL - 2, () -> select(option, true)));
				}
			}
		}
		int gridW = cols * (CELL - 1);
		// Centres the 22-pixel result box on the grid: for 3 rows, 3 * 19 / 2 - 9 = 19 pixels
		// below y.
		int midY = y + rows * (CELL - 1) / 2 - 9;
		VeloDraw.chevron(context, gx + gridW + 12, midY + 9, 5f, 2f, 0, VeloUi.muted());
		int rx = gx + gridW + 24;
		VeloDraw.fillRounded(context, rx, midY, 22, 22, 4, VeloUi.withAlpha(theme.accentStart(), 0x50));
		class_1799 result = StorageMc.stack(recipe.result(), recipe.count());
		if (!StorageMc.isEmpty(result))
			StorageMc.drawItem(context, result, rx + 3, midY + 3, null);
		y += rows * (CELL - 1) + 6;

		// Where to craft it: the nearest remembered station, or the inventory grid.
		String stationId = recipe.station();
		if (stationId == null) {
			context.method_25303(field_22793, "Fits your inventory crafting grid", x + 2, y, VeloUi.muted());
			y += 13;
		} else {
			// The nearest remembered station of the required block, or null when none is known.
			StorageStore.Station station = index.nearestStation(stationId);
			String text = StorageIndex.name(stationId)
					+ (station == null ? "  -  none remembered"
					: "  -  nearest " + index.distanceLabel(station.dim, station.x + 0.5, station.y + 0.5, station.z + 0.5)
							+ " (" + station.x + ", " + station.y + ", " + station.z + ")");
			boolean hovered = station != null && VeloUi.inside(mouseX, mouseY, x, y - 2, width, 12)
					&& mouseY >= clipTop && mouseY < clipBottom;
			context.method_25303(field_22793, VeloUi.trim(text, width - 4), x + 2, y, hovered ? 0xFFFFFFFF : VeloUi.muted());
			if (hovered)
				hits.add(new VeloUi.Hit(x, y - 2, width, 12, () -> showStation(station)));
			y += 14;
		}

		// Ingredients, each showing what is stored and where the nearest copy is.
		for (var need : recipe.needs().entrySet()) {
			StorageRecipes.Ingredient ingredient = need.getKey();
			if (ingredient.options().isEmpty())
				continue;
			String option = shownOption(index, ingredient);
			int have = 0;
			for (String alternative : ingredient.options())
				have += index.usableCount(alternative);
			// Scales by the chosen craft amount: a need of 2 at craftIndex 2 (8 crafts) asks for
			// 16.
			int amount = need.getValue() * AMOUNTS[craftIndex];
			boolean hovered = VeloUi.inside(mouseX, mouseY, x, y, width, 20) && mouseY >= clipTop && mouseY < clipBottom;
			VeloDraw.fillRounded(context, x, y, width, 19, 4,
					hovered ? VeloUi.withAlpha(0xFFFFFFFF, 22) : VeloUi.withAlpha(0xFFFFFFFF, 8));
			class_1799 stack = StorageMc.stack(option, 1);
			if (!StorageMc.isEmpty(stack))
				StorageMc.drawItem(context, stack, x + 2, y + 1, "");
			String name = (ingredient.label() != null ? ingredient.label() : StorageIndex.name(option))
					+ "  x" + amount;
			String haveText = have > 0 ? "have " + have : "none";
			String nearest = nearestPlace(index, ingredient);
			int haveWidth = field_22793.method_1727(haveText);
			context.method_25303(field_22793, VeloUi.trim(name + (nearest.isEmpty() ? "" : "  -  " + nearest), width - haveWidth - 30),
					x + 22, y + 6, theme.text());
			// Green when enough is stored, yellow when some is, red when none.
			context.method_25303(field_22793, haveText, x + width - haveWidth - 5, y + 6,
					have >= amount ? 0xFF6FDC8C : have > 0 ? 0xFFE5C84D : 0xFFE5604D);
			if (hovered)
				hits.add(new VeloUi.Hit(x, Math.max(y, clipTop), width, 19, () -> select(bestOption(index, ingredient), true)));
			y += 21;
		}

		// The suffix shows output: a recipe making 4 crafted 8 times reads "(makes 32)".
		y = stepper(context, "Craft", craftIndex, " x  (makes " + (recipe.count() * AMOUNTS[craftIndex]) + ")",
				x, y + 2, width, clipTop, clipBottom, mouseX, mouseY,
				delta -> craftIndex = Math.max(0, Math.min(AMOUNTS.length - 1, craftIndex + delta)));
		// Route to collect every ingredient for the chosen amount.
		List<List<String>> options = new ArrayList<>();
		List<Integer> amounts = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		for (var need : recipe.needs().entrySet()) {
			if (need.getKey().options().isEmpty())
				continue;
			options.add(need.getKey().options());
			amounts.add(need.getValue() * AMOUNTS[craftIndex]);
			labels.add(need.getKey().label() != null ? need.getKey().label()
					: StorageIndex.name(need.getKey().options().get(0)));
		}
		// Keyed on recipe id and craft amount so changing either recomputes the route.
		StorageIndex.Route route = route(index, "r:" + recipe.id() + ":" + craftIndex, options, amounts, labels);
		// Every acceptable ingredient id, passed to the world highlight along with the stops.
		Set<String> frame = new HashSet<>();
		options.forEach(frame::addAll);
		y = drawRouteBox(context, index, route, frame, x, y, width, clipTop, clipBottom, mouseX, mouseY, theme);
		return y + 4;
	}

	/**
	 * index is a position in AMOUNTS; the buttons report -1 or +1 to the caller, which does its
	 * own clamping.
	 */
	private int stepper(class_332 context, String label, int index, String suffix, int x, int y, int width,
						int clipTop, int clipBottom, int mouseX, int mouseY, IntConsumer change) {
		context.method_25303(field_22793, label, x + 2, y + 4, VeloUi.muted());
		int bx = x + 6 + field_22793.method_1727(label);
		addClipped(VeloUi.pill(context, bx, y, 16, 14, "-", 0, mouseX, mouseY, () -> change.accept(-1)), clipTop, clipBottom);
		String value = String.valueOf(AMOUNTS[index]);
		int valueWidth = Math.max(24, field_22793.method_1727(value) + 8);
		context.method_27534(field_22793, class_2561.method_43470(value), bx + 18 + valueWidth / 2, y + 4, ThemeManager.active().text());
		addClipped(VeloUi.pill(context, bx + 20 + valueWidth, y, 16, 14, "+", 0, mouseX, mouseY,
				() -> change.accept(1)), clipTop, clipBottom);
		context.method_25303(field_22793, VeloUi.trim(suffix, width - (bx + 40 + valueWidth - x)), bx + 40 + valueWidth, y + 4, VeloUi.muted());
		return y + 18;
	}

	/**
	 * Shortest way to collect the wanted amount of this item, shown only in the world the player is
	 * in and when some of it can be reached.
	 */
	private int drawItemRoute(class_332 context, StorageIndex index, String id, int x, int y, int width,
							  int clipTop, int clipBottom, int mouseX, int mouseY, Theme theme) {
		// Routes only make sense in the live world and when some of the item can be reached.
		if (!index.here() || index.usableCount(id) == 0)
			return y;
		y = section(context, "Shortest way to get it", 0, x, y, width);
		y = stepper(context, "Need", wantIndex, "", x, y, width, clipTop, clipBottom, mouseX, mouseY,
				delta -> wantIndex = Math.max(0, Math.min(AMOUNTS.length - 1, wantIndex + delta)));
		// A single-ingredient route: the item itself, the wanted amount, and its display name as
		// label.
		StorageIndex.Route route = route(index, "i:" + id + ":" + wantIndex, List.of(List.of(id)),
				List.of(AMOUNTS[wantIndex]), List.of(StorageIndex.name(id)));
		return drawRouteBox(context, index, route, Set.of(id), x, y, width, clipTop, clipBottom, mouseX, mouseY, theme) + 4;
	}

	private StorageIndex.Route route(StorageIndex index, String key, List<List<String>> options, List<Integer> amounts,
									 List<String> labels) {
		// Recomputed only when the key, the index or the player's block position changes.
		double[] me = StorageMc.playerPos();
		String full = key + "@" + indexTime + "@" + (me == null ? "" : (int) me[0] + "," + (int) me[1] + "," + (int) me[2]);
		if (!full.equals(routeFor)) {
			routeFor = full;
			// Only one route is cached, so each call with a different key replaces it.
			routeCache = index.route(options, amounts, labels);
		}
		return routeCache;
	}

	private int drawRouteBox(class_332 context, StorageIndex index, StorageIndex.Route route, Set<String> frame,
							 int x, int y, int width, int clipTop, int clipBottom, int mouseX, int mouseY, Theme theme) {
		// A null route shows the off-world message only when viewing another world; otherwise the
		// section is omitted.
		if (route == null) {
			if (!index.here()) {
				context.method_25303(field_22793, "Routes work in the world you're in.", x + 2, y, VeloUi.muted());
				return y + 13;
			}
			return y;
		}
		int top = y;
		// One line per stop, per missing item and per party note, one for the carried items if
		// any, plus the heading; each line is 11 pixels with 8 of padding.
		int lines = route.stops().size() + (route.fromInventory().isEmpty() ? 0 : 1)
				+ route.missing().size() + route.party().size() + 1;
		int h = lines * 11 + 8;
		VeloDraw.fillRounded(context, x, y, width, h, 5, VeloUi.withAlpha(theme.accentStart(), 34));
		y += 5;
		// With no stops the heading says whether the carried items already suffice or nothing
		// reachable does.
		String head = route.stops().isEmpty()
				? route.missing().isEmpty() ? "You already carry enough." : "Not enough stored anywhere you can walk to."
				: route.stops().size() + (route.stops().size() == 1 ? " stop" : " stops")
						+ ", about " + Math.round(route.length()) + "m";
		context.method_25303(field_22793, VeloUi.trim(head, width - 60), x + 6, y, theme.text());
		if (!route.stops().isEmpty()) {
			List<StorageIndex.Stop> stops = route.stops();
			// Go hands the stops and ingredient set to the world highlight for this world and
			// closes to the game.
			addClipped(VeloUi.pill(context, x + width - 50, top + 3, 46, 14, "Go", 1, mouseX, mouseY, () -> {
				StorageHighlight.route(worldKey, stops, frame);
				closeToGame();
			}), clipTop, clipBottom);
		}
		y += 11;
		if (!route.fromInventory().isEmpty()) {
			context.method_25303(field_22793, VeloUi.trim("Already with you: " + takeText(route.fromInventory()), width - 12),
					x + 6, y, 0xFF6FDC8C);
			y += 11;
		}
		// The first stop's distance is from the player, later ones from the previous stop, giving
		// per-leg distances.
		int n = 1;
		double[] at = StorageMc.playerPos();
		for (StorageIndex.Stop stop : route.stops()) {
			double d = at == null ? 0 : Math.sqrt(Math.pow(stop.x() - at[0], 2) + Math.pow(stop.y() - at[1], 2)
					+ Math.pow(stop.z() - at[2], 2));
			at = new double[] {stop.x(), stop.y(), stop.z()};
			// n++ runs before the ternary, so while printing the first stop n is already 2 and it
			// reads "(Xm)"; later stops read "(+Xm)".
			String line = n++ + ". " + stop.label() + (n == 2 ? " (" + Math.round(d) + "m)" : " (+" + Math.round(d) + "m)")
					+ ": " + takeText(stop.take());
			context.method_25303(field_22793, VeloUi.trim(line, width - 12), x + 6, y, 0xFFD6DCE6);
			y += 11;
		}
		for (var missing : route.missing().entrySet()) {
			context.method_25303(field_22793, VeloUi.trim("Still missing " + missing.getValue() + " " + missing.getKey(), width - 12),
					x + 6, y, 0xFFE5A04D);
			y += 11;
		}
		for (String mate : route.party()) {
			context.method_25303(field_22793, VeloUi.trim(mate, width - 12), x + 6, y, 0xFF9FC6FF);
			y += 11;
		}
		// Returns from the precomputed box height rather than the text cursor, so the box and
		// following content stay aligned.
		return top + h + 4;
	}

	private static String takeText(Map<String, Integer> take) {
		StringBuilder out = new StringBuilder();
		// Joins entries in map order: amounts 3 and 1 of two items read "3 A, 1 B" using display
		// names.
		take.forEach((id, count) -> out.append(out.isEmpty() ? "" : ", ").append(count).append(" ").append(StorageIndex.name(id)));
		return out.toString();
	}

	private static String kindLabel(String kind) {
		return switch (kind) {
			case "crafting" -> "Crafting";
			case "smelting" -> "Furnace";
			case "blasting" -> "Blast Furnace";
			case "smoking" -> "Smoker";
			case "campfire" -> "Campfire";
			case "stonecutting" -> "Stonecutter";
			case "smithing" -> "Smithing";
			// Unlisted kinds fall back to the prettified kind string.
			default -> StorageStore.pretty(kind);
		};
	}

	/** Which acceptable ingredient to show: one the player already has, else a once-a-second cycle. */
	private String shownOption(StorageIndex index, StorageRecipes.Ingredient ingredient) {
		String best = bestOption(index, ingredient);
		// A usable option is shown directly; otherwise the icon steps once a second through the
		// options.
		if (index.usableCount(best) > 0)
			return best;
		List<String> options = ingredient.options();
		// Index is whole seconds modulo the option count: 3 options at second 7 show index 1.
		return options.get((int) ((System.currentTimeMillis() / 1000) % options.size()));
	}

	private String bestOption(StorageIndex index, StorageRecipes.Ingredient ingredient) {
		// Picks the option with the highest usable count; ties keep the earlier one, and with
		// nothing usable the first option is returned.
		String best = ingredient.options().get(0);
		int bestCount = 0;
		for (String option : ingredient.options()) {
			int count = index.usableCount(option);
			if (count > bestCount) {
				bestCount = count;
				best = option;
			}
		}
		return best;
	}

	/** Label for the best-ranked place holding any option of this ingredient, or empty. */
	private String nearestPlace(StorageIndex index, StorageRecipes.Ingredient ingredient) {
		// Compares each option's nearest usable location by the index's rank and keeps the lowest.
		StorageIndex.Hit best = null;
		for (String option : ingredient.options()) {
			StorageIndex.Hit hit = index.nearestUsable(option);
			if (hit != null && (best == null || index.rank(hit) < index.rank(best)))
				best = hit;
		}
		return best == null ? "" : nearestLabel(index, best);
	}

	// -- containers tab ---------------------------------------------------

	private void drawContainersTab(class_332 context, int x, int top, int width, int bottom, int mouseX,
								   int mouseY, Theme theme) {
		StorageIndex index = index();
		String query = query();
		// Copies before filtering and sorting so the remembered map is untouched; containers are
		// ordered by distance from the player.
		List<StorageStore.Container> containers = new ArrayList<>(index.world().containers.values());
		if (!query.isEmpty())
			containers.removeIf(c -> c.items.stream().noneMatch(item -> deepMatch(item, query)));
		containers.sort(Comparator.comparingDouble(c -> index.distance(c.dim, c.x, c.y, c.z)));
		List<StorageStore.Item> ender = index.world().ender;

		// Rows start above the band by the list offset; startY measures the full content height.
		int y = top - (int) listScroll;
		int startY = y;
		context.method_44379(x, top, x + width, bottom);
		// The ender chest row comes first when remembered, and only when it matches the query; a
		// null container marks it.
		if (ender != null && (query.isEmpty() || ender.stream().anyMatch(item -> deepMatch(item, query))))
			y = drawContainerRow(context, index, null, ender, x, y, width - 6, top, bottom, mouseX, mouseY, theme);
		for (StorageStore.Container container : containers) {
			if (y > bottom) {
				// Rows below the band are not drawn but still count toward the content height.
				y += 44;
				continue;
			}
			y = drawContainerRow(context, index, container, container.items, x, y, width - 6, top, bottom, mouseX, mouseY, theme);
		}
		// The empty message needs both no containers and no ender list.
		if (containers.isEmpty() && ender == null)
			context.method_27534(field_22793, class_2561.method_43470("No containers remembered here yet."), x + width / 2, top + 30, VeloUi.muted());
		context.method_44380();
		listHeight = y - startY;
		scrollbar(context, x + width - 3, top, bottom, listScroll, listHeight, theme);
	}

	/**
	 * Matches an item or anything nested inside it, recursing through each level's contents.
	 */
	private static boolean deepMatch(StorageStore.Item item, String query) {
		if (StorageIndex.matches(item, query))
			return true;
		if (item.in != null)
			for (StorageStore.Item nested : item.in)
				if (deepMatch(nested, query))
					return true;
		return false;
	}

	private int drawContainerRow(class_332 context, StorageIndex index, StorageStore.Container container,
								 List<StorageStore.Item> items, int x, int y, int width, int clipTop, int clipBottom,
								 int mouseX, int mouseY, Theme theme) {
		int h = 44;
		// Rows above the band return early but still report their height so later rows keep their
		// positions.
		if (y + h < clipTop)
			return y + h;
		// Targets in a row are only registered while the mouse is inside the list band.
		boolean rowVisible = mouseY >= clipTop && mouseY < clipBottom;
		boolean hovered = rowVisible && VeloUi.inside(mouseX, mouseY, x, y, width, h - 3);
		VeloDraw.fillRounded(context, x, y, width, h - 3, 6, hovered ? VeloUi.withAlpha(0xFFFFFFFF, 20) : VeloUi.withAlpha(0xFFFFFFFF, 8));

		String block = container == null ? "minecraft:ender_chest" : container.block != null ? container.block : "minecraft:chest";
		class_1799 icon = StorageMc.stack(block, 1);
		if (!StorageMc.isEmpty(icon))
			StorageMc.drawItem(context, icon, x + 5, y + 4, "");

		int stacks = items.size();
		String title = StorageHighlight.describe(block) + (container != null && container.other != null ? " (double)" : "");
		String detail = container == null
				? "Shared by every ender chest  -  " + stacks + " stacks  -  seen " + VeloUi.ago(index.world().enderTime)
				: container.x + ", " + container.y + ", " + container.z + "  -  "
				+ index.distanceLabel(container.dim, container.x + 0.5, container.y + 0.5, container.z + 0.5)
				+ "  -  " + stacks + " stacks  -  seen " + VeloUi.ago(container.time)
				+ (container.by != null ? " by " + container.by : "");
		// Reserves 108 pixels for the Show and Forget buttons; the ender row has neither.
		int actions = container == null ? 0 : 108;
		context.method_25303(field_22793, VeloUi.trim(title, width - actions - 34), x + 26, y + 4, theme.text());
		context.method_25303(field_22793, VeloUi.trim(detail, width - actions - 34), x + 26, y + 14, VeloUi.muted());

		int ix = x + 26;
		// Icons fit at 17 pixels each: width 400 gives (400 - 34 - 108) / 17 = 15 icons.
		int max = Math.max(1, (width - 34 - actions) / 17);
		for (int i = 0; i < items.size() && i < max; i++) {
			StorageStore.Item item = items.get(i);
			class_1799 stack = displayStack(item);
			if (!StorageMc.isEmpty(stack)) {
				int sy = y + 24;
				// Counts are drawn only above 99, in compact form.
				StorageMc.drawItem(context, stack, ix, sy, item.c > 99 ? compact(item.c) : null);
				if (rowVisible && VeloUi.inside(mouseX, mouseY, ix, sy, 16, 16)) {
					hoverStack = stack;
					hoverX = mouseX;
					hoverY = mouseY;
					String id = item.key();
					hits.add(new VeloUi.Hit(ix, sy, 16, 16, () -> {
						tab = 0;
						select(id, false);
					}));
				}
				ix += 17;
			}
		}

		// Show and Forget are created and registered only for real containers while the mouse is
		// inside the band.
		if (container != null && rowVisible) {
			hits.add(VeloUi.pill(context, x + width - 104, y + 12, 46, 16, "Show", 1, mouseX, mouseY,
					() -> showContainer(container, null)));
			hits.add(confirmPill(context, x + width - 54, y + 12, 50, "Forget",
					"c:" + container.x + "," + container.y + "," + container.z + container.dim, mouseX, mouseY,
					() -> {
						// Finds the map key whose value is this exact container object, then
						// removes it through the store and marks the server dirty.
						index.world().containers.entrySet().stream().filter(e -> e.getValue() == container)
								.map(Map.Entry::getKey).findFirst().ifPresent(key -> StorageStore.removeContainer(index.world(), key));
						StorageStore.markDirty(serverKey);
					}));
		}
		return y + h;
	}

	// -- traders tab ------------------------------------------------------

	private void drawTradersTab(class_332 context, int x, int top, int width, int bottom, int mouseX, int mouseY,
								Theme theme) {
		StorageIndex index = index();
		String query = query();
		List<StorageStore.Trader> traders = new ArrayList<>(index.world().traders.values());
		if (!query.isEmpty())
			traders.removeIf(t -> t.offers.stream().noneMatch(o -> StorageIndex.matches(o, query))
					&& !StorageStore.pretty(t.profession).toLowerCase(Locale.ROOT).contains(query));
		traders.sort(Comparator.comparingDouble(t -> index.distance(t.dim, t.x, t.y, t.z)));

		int y = top - (int) listScroll;
		int startY = y;
		context.method_44379(x, top, x + width, bottom);
		int chip = 84;
		for (StorageStore.Trader trader : traders) {
			// Row height follows the offer grid: 7 offers at width 400 fit (400 - 40) / 84 = 4 per
			// row, so 2 rows and 26 + 38 + 4 = 68 pixels.
			int perRow = Math.max(1, (width - 40) / chip);
			int rows = (trader.offers.size() + perRow - 1) / perRow;
			int h = 26 + rows * 19 + 4;
			// Drawing is skipped outside the band, but y still advances by h below.
			if (y + h >= top && y <= bottom) {
				boolean rowVisible = mouseY >= top && mouseY < bottom;
				VeloDraw.fillRounded(context, x, y, width - 6, h - 3, 6, VeloUi.withAlpha(0xFFFFFFFF, 8));
				context.method_25303(field_22793, VeloUi.trim(traderLabel(trader), width - 130), x + 8, y + 4, theme.text());
				String detail = (int) trader.x + ", " + (int) trader.y + ", " + (int) trader.z + "  -  "
						+ index.distanceLabel(trader.dim, trader.x, trader.y, trader.z)
						+ "  -  traded " + VeloUi.ago(trader.time);
				context.method_25303(field_22793, VeloUi.trim(detail, width - 130), x + 8, y + 14, VeloUi.muted());
				if (rowVisible) {
					hits.add(VeloUi.pill(context, x + width - 110, y + 5, 46, 16, "Show", 1, mouseX, mouseY,
							() -> showTrader(trader, null)));
					hits.add(confirmPill(context, x + width - 60, y + 5, 50, "Forget", "t:" + trader.uuid, mouseX, mouseY,
							() -> {
								index.world().traders.remove(trader.uuid);
								StorageStore.markDirty(serverKey);
							}));
				}
				for (int i = 0; i < trader.offers.size(); i++) {
					StorageStore.Offer offer = trader.offers.get(i);
					int cx = x + 8 + (i % perRow) * chip;
					int cy = y + 26 + (i / perRow) * 19;
					// Matching offers take the accent colour; sold-out ones get a darker fill
					// (alpha 112 instead of 53).
					boolean match = !query.isEmpty() && StorageIndex.matches(offer, query);
					VeloDraw.fillRounded(context, cx - 2, cy - 1, chip - 4, 18, 3,
							match ? VeloUi.withAlpha(theme.accentStart(), 96)
									: VeloUi.withAlpha(0xFF000000, offer.max > 0 && offer.uses >= offer.max ? 112 : 53));
					int ix = drawOfferItem(context, offer.a, cx, cy, mouseX, mouseY, top, bottom);
					if (offer.b != null)
						ix = drawOfferItem(context, offer.b, ix + 1, cy, mouseX, mouseY, top, bottom);
					// The result sits at the chip's right edge with the chevron centred between
					// the inputs and the result.
					int rx = cx + chip - 24;
					VeloDraw.chevron(context, (ix + rx) / 2f, cy + 8, 5f, 1.5f, 0, VeloUi.muted());
					drawOfferItem(context, offer.r, rx, cy, mouseX, mouseY, top, bottom);
				}
			}
			y += h;
		}
		if (traders.isEmpty())
			context.method_27534(field_22793, class_2561.method_43470(query.isEmpty()
					? "Trade with a villager and its offers show up here."
					: "No trader you've met offers that."), x + width / 2, top + 30, VeloUi.muted());
		context.method_44380();
		listHeight = y - startY;
		scrollbar(context, x + width - 3, top, bottom, listScroll, listHeight, theme);
	}

	// -- enchantments tab -------------------------------------------------

	private void drawEnchantsTab(class_332 context, int x, int top, int width, int bottom, int mouseX, int mouseY,
								 Theme theme) {
		StorageIndex index = index();
		String query = query();
		// Loaded lazily and reloaded while empty, then sorted by display name.
		if (enchantments == null || enchantments.isEmpty()) {
			enchantments = StorageMc.enchantments();
			enchantments.sort(Comparator.comparing(e -> e[1]));
		}

		// Nearest remembered enchanting stations; a pill is clickable only when one is known.
		int px = x;
		// One pill per station block; the hit is registered only when a station is known, so
		// unknown ones show "none" and do nothing.
		for (String block : List.of("minecraft:enchanting_table", "minecraft:anvil", "minecraft:grindstone")) {
			StorageStore.Station station = index.nearestStation(block);
			String label = StorageIndex.name(block) + ": "
					+ (station == null ? "none"
					: index.distanceLabel(station.dim, station.x + 0.5, station.y + 0.5, station.z + 0.5));
			// Each pill fits its label plus 20 pixels but never more than a third of the row.
			int w = Math.min((width - 12) / 3, field_22793.method_1727(label) + 20);
			var pill = VeloUi.pill(context, px, top, w, 16, label, 0, mouseX, mouseY,
					() -> {
						if (station != null)
							showStation(station);
					});
			if (station != null)
				hits.add(pill);
			px += w + 6;
		}

		// The list starts 22 pixels below the pills; the scroll handler subtracts the same 22 for
		// this tab.
		int listTop = top + 22;
		int y = listTop - (int) listScroll;
		int startY = y;
		context.method_44379(x, listTop, x + width, bottom);
		for (String[] enchantment : enchantments) {
			String id = enchantment[0];
			String name = enchantment[1];
			// Filters by lower-cased name or by raw id.
			if (!query.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(query) && !id.contains(query))
				continue;
			int h = 34;
			if (y + h >= listTop && y <= bottom) {
				// Where items with this enchantment are, and who sells one.
				int books = 0;
				int bestLevel = 0;
				StorageIndex.Hit nearest = null;
				for (StorageIndex.Hit hit : index.hits()) {
					if (hit.item().e == null)
						continue;
					for (String entry : hit.item().e) {
						if (StorageIndex.enchantId(entry).equals(id) && hit.owner() == null) {
							books += hit.item().c;
							bestLevel = Math.max(bestLevel, StorageIndex.enchantLevel(entry));
							if (nearest == null || index.rank(hit) < index.rank(nearest))
								nearest = hit;
						}
					}
				}
				StorageIndex.TradeHit seller = null;
				int sellerLevel = 0;
				// Example of the choice below: two level-3 sellers priced 20 and 12 items resolve
				// to the one at 12.
				for (StorageIndex.TradeHit trade : index.trades()) {
					if (trade.offer().r == null || trade.offer().r.e == null)
						continue;
					for (String entry : trade.offer().r.e) {
						if (!StorageIndex.enchantId(entry).equals(id))
							continue;
						int level = StorageIndex.enchantLevel(entry);
						// Prefer the highest level, then the cheapest price.
						if (seller == null || level > sellerLevel
								|| level == sellerLevel && price(trade.offer()) < price(seller.offer())) {
							seller = trade;
							sellerLevel = level;
						}
					}
				}

				boolean rowVisible = mouseY >= listTop && mouseY < bottom;
				boolean hovered = rowVisible && VeloUi.inside(mouseX, mouseY, x, y, width - 6, h - 3);
				VeloDraw.fillRounded(context, x, y, width - 6, h - 3, 6,
						hovered ? VeloUi.withAlpha(0xFFFFFFFF, 20) : VeloUi.withAlpha(0xFFFFFFFF, 8));

				// The maximum level is parsed from the string column; levels above 1 are shown in
				// roman numerals.
				int maxLevel = Integer.parseInt(enchantment[2]);
				String title = name + (maxLevel > 1 ? "  (max " + roman(maxLevel) + ")" : "");
				context.method_25303(field_22793, VeloUi.trim(title, width / 2), x + 8, y + 4, theme.text());
				StringBuilder line = new StringBuilder();
				if (books > 0) {
					line.append(books).append(books == 1 ? " stored" : " stored")
							.append(" (best ").append(roman(bestLevel)).append(")");
					if (nearest != null)
						line.append(" - ").append(nearestLabel(index, nearest));
				}
				if (seller != null) {
					if (!line.isEmpty())
						line.append("   |   ");
					StorageStore.Offer offer = seller.offer();
					// The price text shows only the first input's count, then names the second
					// input without its count.
					line.append(StorageStore.pretty(seller.trader().profession)).append(" sells ")
							.append(roman(sellerLevel)).append(" for ").append(offer.a.c).append(" ")
							.append(StorageIndex.name(offer.a.id))
							.append(offer.b != null ? " + " + StorageIndex.name(offer.b.id) : "")
							.append(" - ").append(index.distanceLabel(seller.trader().dim,
									seller.trader().x, seller.trader().y, seller.trader().z));
				}
				if (line.isEmpty())
					line.append("Not stored and no villager you've met sells it.");
				context.method_25303(field_22793, VeloUi.trim(line.toString(), width - 24), x + 8, y + 16,
						books <= 0 && seller == null ? VeloUi.muted() : 0xFFB8C4D6);

				if (hovered) {
					StorageIndex.Hit target = nearest;
					StorageIndex.TradeHit trade = seller;
					// A click prefers the stored copy's location and falls back to the seller.
					hits.add(new VeloUi.Hit(x, Math.max(y, listTop), width - 6, h - 3, () -> {
						if (target != null)
							showHit(target);
						else if (trade != null)
							showTrader(trade.trader(), trade.offer().r.id);
					}));
				}
			}
			y += h;
		}
		context.method_44380();
		listHeight = y - startY;
		scrollbar(context, x + width - 3, listTop, bottom, listScroll, listHeight, theme);
	}

	/**
	 * Sums both input counts, treating a missing side as zero.
	 */
	private static int price(StorageStore.Offer offer) {
		return (offer.a == null ? 0 : offer.a.c) + (offer.b == null ? 0 : offer.b.c);
	}

	private String nearestLabel(StorageIndex index, StorageIndex.Hit hit) {
		// A switch expression over the enum, so every Where value must be covered for it to
		// compile.
		return switch (hit.where()) {
			case INVENTORY -> "in your inventory";
			case ENDER -> "in your ender chest";
			case PARTY_INVENTORY -> "with " + hit.owner();
			case PARTY_ENDER -> "in " + hit.owner() + "'s ender chest";
			case CONTAINER -> StorageHighlight.describe(hit.container().block) + " "
					+ index.distanceLabel(hit.container().dim, hit.container().x + 0.5, hit.container().y + 0.5,
					hit.container().z + 0.5);
		};
	}

	/**
	 * Roman numerals for 1 to 10; anything else is printed as digits.
	 */
	private static String roman(int n) {
		return switch (n) {
			case 1 -> "I";
			case 2 -> "II";
			case 3 -> "III";
			case 4 -> "IV";
			case 5 -> "V";
			case 6 -> "VI";
			case 7 -> "VII";
			case 8 -> "VIII";
			case 9 -> "IX";
			case 10 -> "X";
			default -> String.valueOf(n);
		};
	}

	// -- stations tab -----------------------------------------------------

	private void drawStationsTab(class_332 context, int x, int top, int width, int bottom, int mouseX, int mouseY,
								 Theme theme) {
		StorageIndex index = index();
		String query = query();
		// Sorted by display name, then distance, so each block's stations are consecutive and a
		// header is emitted whenever the block changes.
		List<StorageStore.Station> stations = new ArrayList<>(index.world().stations.values());
		if (!query.isEmpty())
			stations.removeIf(s -> !StorageIndex.name(s.block).toLowerCase(Locale.ROOT).contains(query));
		stations.sort(Comparator.comparing((StorageStore.Station s) -> StorageIndex.name(s.block))
				.thenComparingDouble(s -> index.distance(s.dim, s.x, s.y, s.z)));

		int y = top - (int) listScroll;
		int startY = y;
		context.method_44379(x, top, x + width, bottom);
		String group = null;
		for (StorageStore.Station station : stations) {
			if (!station.block.equals(group)) {
				group = station.block;
				String g = group;
				// Counts the group's size from the filtered list, so the header number follows the
				// search.
				long count = stations.stream().filter(s -> s.block.equals(g)).count();
				// The header is drawn only when visible but always takes 16 pixels.
				if (y + 14 >= top && y <= bottom)
					section(context, StorageIndex.name(group), (int) count, x, y + 2, width - 10);
				y += 16;
			}
			int h = 22;
			if (y + h >= top && y <= bottom) {
				boolean rowVisible = mouseY >= top && mouseY < bottom;
				boolean hovered = rowVisible && VeloUi.inside(mouseX, mouseY, x, y, width - 6, h - 2);
				VeloDraw.fillRounded(context, x, y, width - 6, h - 2, 5, hovered ? VeloUi.withAlpha(0xFFFFFFFF, 20) : VeloUi.withAlpha(0xFFFFFFFF, 8));
				class_1799 icon = StorageMc.stack(station.block, 1);
				if (!StorageMc.isEmpty(icon))
					StorageMc.drawItem(context, icon, x + 3, y + 2, "");
				String line = station.x + ", " + station.y + ", " + station.z + "  -  "
						+ index.distanceLabel(station.dim, station.x + 0.5, station.y + 0.5, station.z + 0.5)
						+ "  -  " + StorageStore.dimensionLabel(station.dim);
				context.method_25303(field_22793, VeloUi.trim(line, width - 90), x + 24, y + 6, theme.text());
				if (rowVisible) {
					hits.add(confirmPill(context, x + width - 60, y + 2, 50, "Forget",
							"s:" + station.x + "," + station.y + "," + station.z + station.dim, mouseX, mouseY,
							() -> {
								// Removes the first map value equal to this station through the
								// values view.
								index.world().stations.values().remove(station);
								StorageStore.markDirty(serverKey);
							}));
					// The row target stops 70 pixels short of the right edge so it does not
					// overlap the Forget pill.
					if (hovered)
						hits.add(new VeloUi.Hit(x, y, width - 70, h - 2, () -> showStation(station)));
				}
			}
			y += h;
		}
		if (stations.isEmpty())
			context.method_27534(field_22793, class_2561.method_43470("Work stations near you are picked up automatically as you walk around."),
					x + width / 2, top + 30, VeloUi.muted());
		context.method_44380();
		listHeight = y - startY;
		scrollbar(context, x + width - 3, top, bottom, listScroll, listHeight, theme);
	}

	// -- navigation actions -----------------------------------------------

	/** Marks the container holding a hit, or says where a carried item is. */
	private void showHit(StorageIndex.Hit hit) {
		// Carried items only get a message; other locations mark their container with the item.
		switch (hit.where()) {
			case INVENTORY -> flash("It's in your inventory.");
			case ENDER -> flash("It's in your ender chest - open any ender chest.");
			default -> showContainer(hit.container(), hit.item().id);
		}
		// For any non-container hit a highlight with no position and just the item id is set.
		if (hit.where() != StorageIndex.Where.CONTAINER)
			StorageHighlight.block(worldKey, null, 0, 0, 0, null, "", hit.item().id);
	}

	private void showContainer(StorageStore.Container container, String itemId) {
		StorageHighlight.block(worldKey, container.dim, container.x, container.y, container.z, container.other,
				StorageHighlight.describe(container.block), itemId != null ? itemId : selected);
		leaveOrExplain(container.dim);
	}

	private void showTrader(StorageStore.Trader trader, String itemId) {
		StorageHighlight.entity(worldKey, trader.dim, trader.x, trader.y, trader.z, traderLabel(trader), itemId);
		leaveOrExplain(trader.dim);
	}

	private void showStation(StorageStore.Station station) {
		StorageHighlight.block(worldKey, station.dim, station.x, station.y, station.z, null,
				StorageIndex.name(station.block), null);
		leaveOrExplain(station.dim);
	}

	/**
	 * Stays open with a message when the target is on another world or in another dimension; a
	 * null dimension counts as here, and otherwise the window closes to the game.
	 */
	private void leaveOrExplain(String dim) {
		if (!viewingHere())
			flash("That's on another world - the marker shows up once you're there.");
		else if (dim != null && !dim.equals(StorageStore.here()))
			flash("That's in the " + StorageStore.dimensionLabel(dim) + " - the marker shows up once you're there.");
		else
			closeToGame();
	}

	/** Registers a click target only if it overlaps the clip band. */
	private void addClipped(VeloUi.Hit hit, int clipTop, int clipBottom) {
		// Overlap test: with a band of 100 to 300, a target at y 90 with height 14 ends at 104, so
		// it is kept.
		if (hit.y() + hit.height() > clipTop && hit.y() < clipBottom)
			hits.add(hit);
	}

	private void scrollbar(class_332 context, int x, int top, int bottom, double scroll, int contentHeight,
						   Theme theme) {
		// No bar is drawn when everything fits.
		int visible = bottom - top;
		if (contentHeight <= visible)
			return;
		// Thumb size is proportional to the visible share, at least 14 pixels: 300 visible of 900
		// gives 100.
		int thumb = Math.max(14, visible * visible / contentHeight);
		// Position follows scroll over its range: scroll 300 of a 600 range puts the thumb halfway
		// along the 200-pixel track, top + 100.
		int thumbY = top + (int) ((visible - thumb) * (scroll / Math.max(1, contentHeight - visible)));
		context.method_25294(x, thumbY, x + 2, thumbY + thumb, VeloUi.withAlpha(theme.accentStart(), 170));
	}

	private static String compact(int count) {
		// 12345 becomes "12k", 1500 becomes "1.5k", and 999 stays "999".
		if (count >= 10000)
			return count / 1000 + "k";
		if (count >= 1000)
			return String.format(Locale.ROOT, "%.1fk", count / 1000.0);
		return String.valueOf(count);
	}

	private VeloUi.Hit confirmPill(class_332 context, int x, int y, int width, String label, String key,
								   int mouseX, int mouseY, Runnable action) {
		// Armed state is read when drawn; the first click arms the key for 3000 ms and relabels
		// the pill, and a second click inside that window runs the action.
		boolean armed = key.equals(confirmKey) && System.currentTimeMillis() < confirmUntil;
		return VeloUi.pill(context, x, y, width, 16, armed ? "Sure?" : label, armed ? 3 : 0, mouseX, mouseY, () -> {
			if (armed) {
				confirmKey = null;
				action.run();
			} else {
				confirmKey = key;
				confirmUntil = System.currentTimeMillis() + 3000;
			}
		});
	}

	private void flash(String message) {
		feedback = message;
		feedbackUntil = System.currentTimeMillis() + 5000;
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		// Iterates a copy so an action that changes the list cannot disturb the loop; the first
		// target containing the click wins and consumes it.
		for (VeloUi.Hit hit : List.copyOf(hits))
			if (hit.contains(click.comp_4798(), click.comp_4799())) {
				hit.action().run();
				return true;
			}
		return super.method_25402(click, doubled);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// Twenty pixels per wheel notch, subtracted because a positive amount scrolls content down
		// toward the top.
		double step = verticalAmount * 20;
		// Same band as renderContentLayer: from contentY() + 54 to contentBottom() - 14.
		int visible = contentBottom() - 14 - (contentY() + 54);
		// On the Items tab the pointer's side of gridSplit decides whether the grid or the detail
		// panel scrolls.
		if (tab == 0)
			if (mouseX < gridSplit)
				gridScroll = clamp(gridScroll - step, gridHeight, visible);
			else
				detailScroll = clamp(detailScroll - step, detailHeight, visible);
		else
			listScroll = clamp(listScroll - step, listHeight, tab == 3 ? visible - 22 : visible);
		return true;
	}

	private static double clamp(double scroll, int content, int visible) {
		// Caps the offset to 0..content - visible: 900 content in 300 visible allows 0..600, and
		// content shorter than the band pins it to 0.
		return Math.max(0, Math.min(scroll, Math.max(0, content - visible)));
	}
}
