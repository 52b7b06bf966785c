package net.bravovan.velo.client.gui.media;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.clips.ClipRecorder;
import net.bravovan.velo.client.clips.ClipShare;
import net.bravovan.velo.client.clips.FfmpegTool;
import net.bravovan.velo.client.clips.ProClipRecorder;
import net.bravovan.velo.client.clips.core.ClipTools;
import net.bravovan.velo.client.gui.FileManagerOpener;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.namestyle.NameStyles;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.theme.Theme;
import net.bravovan.velo.client.theme.ThemeManager;

/**
 * Clips & Screenshots gallery. A wrapping grid of thumbnail tiles with a
 * Clips / Screenshots switcher, a large viewer you can flip through, and a
 * video player for clips.
 *
 * <p>Clip thumbnails are the {@code .jpg} saved next to the clip; screenshots
 * are their own image, loaded at a reduced size for the grid.
 */
@Environment(EnvType.CLIENT)
public final class MediaScreen extends VeloWindow implements MenuPage {
	@Override
	public String railId() {
		return "clips";
	}

	/** One gallery item — either a finished clip or a screenshot. */
	@Environment(EnvType.CLIENT)
	public record Item(Path file, boolean clip, long modified, Path thumbnail, JsonObject meta) {
		String title() {
			String n = file.getFileName().toString();
			// Assumes the name has a dot; every scanned item does, since the filter requires an
			// extension.
			return n.substring(0, n.lastIndexOf('.'));
		}
	}

	private static final DateTimeFormatter WHEN =
		DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.ENGLISH).withZone(ZoneId.systemDefault());

	private static final int TILE_W = 168;
	private static final int TILE_H = 94; // 16:9-ish

	private static final int GAP = 10;

	private final List<VeloUi.Hit> hits = new ArrayList<>();
	private List<Item> clips = List.of();
	private List<Item> screenshots = List.of();

	private boolean clipsTab = true;
	private double scroll;

	private Item viewing;
	private ClipPlayer clipPlayer;
	/** MP4 clips get the full trim player; AVI keeps the old one. */
	private ClipPlayerPanel proPlayer;
	private boolean savingTrim;
	private boolean confirmDelete;
	private String status;
	// Scrub-bar geometry, recorded at render time for the drag handler.
	private int scrubX, scrubY, scrubW;
	private boolean scrubbing;
	private boolean sharing;
	/** The link the share popover shows — set once a clip is up. */
	private String lastUrl;
	private boolean sharePanel;

	public MediaScreen(class_437 parent) {
		this(parent, null);
	}

	/** Opens straight onto a clip when {@code open} is given. */
	public MediaScreen(class_437 parent, Path open) {
		super(class_2561.method_43470("Clips & Screenshots"), 820, 500);
		returnTo(parent);
		reload();
		if (open != null) {
			for (Item clip : clips) {
				if (clip.file().equals(open)) {
					view(clip);
				}
			}
		}
	}

	/** Walks a folder into gallery items, newest first. */
	public static List<Item> scan(Path dir, boolean clip) {
		if (!Files.isDirectory(dir)) {
			return List.of();
		}
		try (Stream<Path> stream = Files.list(dir)) {
			return stream
				// AVI and MP4 clips; in-flight temp encodes are skipped so a
				// half-written file never shows.
				.filter(p -> {
					String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
					// The && binds tighter than ||, so the ".tmp.mp4" exclusion applies only to
					// MP4 names; a file ending ".avi" always passes. Screenshots accept PNG and
					// JPG.
					return clip ? (n.endsWith(".avi") || n.endsWith(".mp4") && !n.endsWith(".tmp.mp4"))
						: (n.endsWith(".png") || n.endsWith(".jpg"));
				})
				.map(p -> {
					long modified = 0;
					try {
						// An unreadable time leaves 0, which sorts the item last in the
						// newest-first order.
						modified = Files.getLastModifiedTime(p).toMillis();
					} catch (Exception ignored) {
					}
					Path thumb = p;
					JsonObject meta = null;
					if (clip) {
						// Sidecar files share the clip's base name: "x.mp4" pairs with "x.jpg" and
						// "x.json". A missing or malformed JSON leaves meta null.
						String base = p.getFileName().toString().replaceFirst("\\.(avi|mp4)$", "");
						thumb = p.resolveSibling(base + ".jpg");
						try { // The metadata sidecar carries the fight recap + share state.
							Path m = p.resolveSibling(base + ".json");
							if (Files.exists(m)) {
								meta = JsonParser.parseString(
									Files.readString(m, StandardCharsets.UTF_8)).getAsJsonObject();
							}
						} catch (Exception ignored) {
						}
					}
					return new Item(p, clip, modified, thumb, meta);
				})
				.sorted(Comparator.comparingLong(Item::modified).reversed())
				.toList();
		} catch (Exception e) {
			return List.of();
		}
	}

	private void reload() {
		clips = scan(ClipRecorder.clipsDir(), true);
		screenshots = scan(FabricLoader.getInstance().getGameDir().resolve("screenshots"), false);
	}

	/** Opens an item in the viewer, starting the right player for clips. */
	private void view(Item item) {
		// Release any running player before switching so two decoders never run at once; the
		// popover link is reset because it belonged to the previous item.
		closePlayer();
		viewing = item;
		confirmDelete = false;
		lastUrl = null;
		// MP4 clips get the trim player, any other clip the frame player, screenshots neither.
		if (item.clip() && pro(item)) {
			proPlayer = new ClipPlayerPanel(item.file().toString(), true);
		} else if (item.clip()) {
			clipPlayer = new ClipPlayer(item.file());
		}
	}

	private static boolean pro(Item item) {
		return item.file().getFileName().toString().endsWith(".mp4");
	}

	/**
	 * The popover under a clip's Share button: copy the link, or send it to a
	 * friend via DM (SocialClient.sendMessage).
	 */
	private void renderSharePanel(class_332 g, int mx, int my, int anchorRight, int top) {
		// A link from this session takes precedence over the one stored in the sidecar; with
		// neither, the popover closes itself.
		String url = lastUrl != null ? lastUrl : ClipShare.sharedUrl(viewing.meta());
		if (url == null) {
			sharePanel = false;
			return;
		}
		SocialClient.State snap = SocialClient.snapshot();
		List<SocialClient.Friend> friends = snap == null ? List.of()
			: snap.friends.stream()
				.sorted(Comparator.<SocialClient.Friend, Boolean>comparing(
					// Online first, then alphabetical.
					f -> !f.online).thenComparing(f -> f.username.toLowerCase(Locale.ROOT)))
				.limit(8).toList();
		int w = 230;
		// Height reserves one friend row even with no friends, for the hint line; eight friends
		// give 16 + 50 + 176 = 242.
		int h = 16 + 50 + Math.max(1, friends.size()) * 22;
		int x = anchorRight - w;
		VeloDraw.shadow(g, x, top, w, h, 8, 14, 4, 0x66000000);
		VeloDraw.fillRounded(g, x, top, w, h, 8, VeloStyle.glassOr(0xF7131318, 0x14FFFFFF));
		VeloDraw.strokeRounded(g, x, top, w, h, 8, 0x30FFFFFF);
		g.method_25303(field_22793, VeloUi.trim(url, w - 16), x + 8, top + 8, VeloUi.muted());
		int by = top + 22;
		hits.add(iconPill(g, x + 8, by, w - 16, "copy", "Copy link", 1, mx, my, () -> {
			class_310.method_1551().field_1774.method_1455(url);
			status = "Link copied: " + url;
			sharePanel = false;
		}));
		// How long the link stays up, read from the clip's metadata.
		g.method_25303(field_22793, VeloUi.trim(retentionNote(viewing.meta()), w - 16),
			x + 8, by + 26, 0xFF8A8A95);
		int fy = by + 40;
		if (friends.isEmpty()) {
			g.method_25303(field_22793, "Add friends to send it to them.", x + 8, fy + 4, VeloUi.muted());
		}
		for (SocialClient.Friend friend : friends) {
			String label = (friend.online ? "\u25cf " : "") + "Send to " + friend.username;
			hits.add(iconPill(g, x + 8, fy, w - 16, "send",
				VeloUi.trim(label, w - 50), 0, mx, my, () -> {
				sharePanel = false;
				status = "Sending to " + friend.username + "...";
				String msg = "Check out my clip: " + url;
				SocialClient.sendMessage(friend.uuid, msg)
					.thenAccept(err -> field_22787.execute(() ->
						status = err == null ? "Sent to " + friend.username : "Couldn't send: " + err));
			}));
			fy += 22;
		}
	}

	/** Shares the (possibly trimmed) clip and shows its link. */
	private void share() {
		if (sharing || viewing == null) {
			return;
		}
		// Already shared and nothing trimmed since — just toggle the link popover
		// instead of uploading the same clip again. A trim is a different clip,
		// so it still uploads and gets a link of its own.
		String known = lastUrl != null ? lastUrl : ClipShare.sharedUrl(viewing.meta());
		// Toggle instead of uploading when a link exists and either no trim is set or this session
		// already produced a link (lastUrl); a stored link plus a fresh trim falls through to a
		// new upload of just that part.
		if (known != null && (proPlayer == null || !proPlayer.trimmed() || lastUrl != null)) {
			sharePanel = !sharePanel;
			return;
		}
		sharing = true;
		Item item = viewing;
		// -1 for both bounds means share the whole clip.
		double from = proPlayer != null && proPlayer.trimmed() ? proPlayer.trimFrom() : -1;
		double to = proPlayer != null && proPlayer.trimmed() ? proPlayer.trimTo() : -1;
		ClipShare.share(item.file(), item.meta(), from, to,
			m -> status = m,
			url -> {
				sharing = false;
				if (url != null) {
					// Remember the link and open the popover to copy it or send
					// it to friends.
					lastUrl = url;
					status = "Link copied: " + url;
					sharePanel = true;
					reload(); // pick up the persisted shareUrl
					// Swap the viewer onto the reloaded item so it carries the
					// fresh metadata.
					for (Item fresh : clips) {
						// Both checks are needed because the upload callback can arrive after the
						// user has backed out or opened another item; the viewer is swapped only
						// if it still shows the shared file.
						if (fresh.file().equals(item.file())
							&& viewing != null && viewing.file().equals(item.file())) {
							viewing = fresh;
						}
					}
				}
			});
	}

	private void closePlayer() {
		if (clipPlayer != null) {
			clipPlayer.release();
			clipPlayer = null;
		}
		if (proPlayer != null) {
			proPlayer.release();
			proPlayer = null;
		}
	}

	/** Writes the trimmed window out next to the clip as a new file. */
	private void saveTrimmed() {
		// The savingTrim flag prevents a second encode while one is still running.
		if (savingTrim || proPlayer == null || !proPlayer.trimmed()) {
			return;
		}
		savingTrim = true;
		Item item = viewing;
		double from = proPlayer.trimFrom();
		double to = proPlayer.trimTo();
		status = "Saving the trimmed part...";
		Thread.ofVirtual().name("velo-clip-trim").start(() -> {
			String result;
			try {
				String base = item.file().getFileName().toString().replaceFirst("\\.mp4$", "");
				// Seconds since the epoch keep repeated trims of one clip from overwriting each
				// other unless saved within the same second.
				String name = base + "-trim-" + System.currentTimeMillis() / 1000;
				Path out = item.file().resolveSibling(name + ".mp4");
				ClipTools.trim(FfmpegTool.binary(), item.file(), out, from, to);
				// Give the trimmed clip its own thumbnail so it shows in the gallery.
				ClipTools.thumbnail(FfmpegTool.binary(), out, (to - from) * 2 / 3, out.resolveSibling(name + ".jpg"));
				// Copy the original's metadata, minus its share link: this is a
				// new file with no link of its own yet.
				JsonObject meta = item.meta() == null ? new JsonObject() : item.meta().deepCopy();
				meta.remove("shareUrl");
				meta.remove("shareExpires");
				meta.addProperty("seconds", to - from);
				meta.addProperty("trimmedFrom", item.file().getFileName().toString());
				Files.writeString(out.resolveSibling(name + ".json"), meta.toString(), StandardCharsets.UTF_8);
				String durations = "Saved the trimmed clip (" + Math.round(to - from) + "s)";
				result = durations;
			} catch (Exception e) {
				result = "Couldn't trim: " + e.getMessage();
			}
			final String message = result;
			// Results go back through the client executor so state and the gallery list change
			// only on the main thread.
			class_310.method_1551().execute(() -> {
				savingTrim = false;
				status = message;
				reload();
			});
		});
	}

	@Override
	protected void layoutContent() {
		// No widgets; everything is drawn immediate mode in renderContentLayer.
		method_37067();
	}

	@Override
	protected void renderContentLayer(class_332 g, int mx, int my, float pt) {
		hits.clear();
		if (viewing != null) {
			renderViewer(g, mx, my);
		} else {
			renderGallery(g, mx, my);
		}
	}

	// --------------------------------------------------------------- gallery

	private void renderGallery(class_332 g, int mx, int my) {
		Theme theme = ThemeManager.active();
		// A counted switcher: clips, screenshots — and the folder they live in.
		int x = contentX();
		int y = contentY();
		int content = contentWidth();
		hits.add(VeloUi.pill(g, x, y, 110, 20, "Clips (" + clips.size() + ")",
			clipsTab ? 1 : 0, mx, my, () -> {
				clipsTab = true;
				scroll = 0;
			}));
		hits.add(VeloUi.pill(g, x + 116, y, 130, 20, "Screenshots (" + screenshots.size() + ")",
			clipsTab ? 0 : 1, mx, my, () -> {
				clipsTab = false;
				scroll = 0;
			}));
		Path folder = clipsTab ? ClipRecorder.clipsDir()
			: FabricLoader.getInstance().getGameDir().resolve("screenshots");
		hits.add(VeloUi.pill(g, x + content - 100, y, 100, 20, "Open folder", 0, mx, my, () -> openFolder(folder)));
		// The recorder's state, or how to turn it on.
		String hint = clipsTab
			? !ProClipRecorder.status().isEmpty()
				? ProClipRecorder.status()
				: ClipRecorder.active()
					? String.format(Locale.ROOT, "%s - %.0fs buffered. Save with the Clips key.",
						ProClipRecorder.active() ? "Clips Pro recording" : "Recording",
						ClipRecorder.bufferedSeconds())
					: "Turn on the Clips module to keep the last 30 seconds ready to save."
			: "F2 takes a screenshot.";
		g.method_25303(field_22793, VeloUi.trim(hint, content - 360), x + 256, y + 6, VeloUi.muted());

		List<Item> items = clipsTab ? clips : screenshots;
		int gridTop = y + 30;
		int gridBottom = contentBottom();
		// Columns fit as many tiles of TILE_W plus GAP as possible, at least one; the extra GAP in
		// the numerator accounts for no gap after the last column. At 800 wide, (810)/(178) = 4
		// columns and tileW = (800 - 30)/4 = 192.
		int cols = Math.max(1, (content + GAP) / (TILE_W + GAP));
		int tileW = (content - GAP * (cols - 1)) / cols;
		// Tile height keeps 16:9 from the stretched width, so 192 wide gives 108 tall; the 26
		// added elsewhere is the caption strip under each thumbnail.
		int tileH = Math.round(tileW * 9 / 16f);
		int rows = (items.size() + cols - 1) / cols;
		// Content height is rows times (tile, caption, gap); scroll is clamped here every frame so
		// a shrinking list or a tab switch never leaves it past the end.
		double maxScroll = Math.max(0, rows * (tileH + 26 + GAP) - (gridBottom - gridTop));
		scroll = Math.max(0, Math.min(maxScroll, scroll));

		if (items.isEmpty()) {
			String empty = clipsTab ? "No clips yet." : "No screenshots yet.";
			g.method_25300(field_22793, empty, x + content / 2, gridTop + 60, VeloUi.muted());
			return;
		}

		// The scissor clip keeps scrolled tiles from drawing over the switcher; it must be popped
		// at the end.
		g.method_44379(x, gridTop, x + content, gridBottom);
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			int tx = x + (i % cols) * (tileW + GAP);
			int ty = gridTop + (i / cols) * (tileH + 26 + GAP) - (int) scroll;
			// Tiles wholly above or below the grid are skipped, so off-screen thumbnails are not
			// requested.
			if (ty + tileH + 26 < gridTop || ty > gridBottom) {
				continue;
			}
			boolean hover = VeloUi.inside(mx, my, tx, ty, tileW, tileH + 26) && my >= gridTop && my < gridBottom;
			VeloDraw.fillRounded(g, tx, ty, tileW, tileH + 26, 6, hover ? VeloUi.withAlpha(theme.accentStart(), 64) : VeloStyle.card());

			MediaTextures.Tex thumb = Files.exists(item.thumbnail()) ? MediaTextures.get(item.thumbnail(), 320) : null;
			if (thumb != null) {
				MediaTextures.drawCover(g, thumb, tx + 3, ty + 3, tileW - 6, tileH - 6);
			} else {
				VeloDraw.fillRounded(g, tx + 3, ty + 3, tileW - 6, tileH - 6, 4, VeloStyle.glassOr(0xFF1A1A22, 0x1FFFFFFF));
			}
			if (item.clip()) {
				// Duration badge and a play mark.
				String len = item.meta() != null && item.meta().has("seconds")
					? Math.round(item.meta().get("seconds").getAsDouble()) + "s" : "clip";
				int lw = field_22793.method_1727(len) + 8;
				VeloDraw.fillRounded(g, tx + tileW - lw - 6, ty + tileH - 18, lw, 12, 3, 0xC0000000);
				g.method_25303(field_22793, len, tx + tileW - lw - 2, ty + tileH - 16, 0xFFFFFFFF);
				VeloDraw.fillCircle(g, tx + tileW / 2, ty + tileH / 2 - 2, 11, 0xA0000000);
				VeloDraw.chevron(g, tx + tileW / 2 + 1, ty + tileH / 2 - 2, 5, 2, 1, 0xFFFFFFFF);
			}
			g.method_25303(field_22793, VeloUi.trim(label(item), tileW - 10), tx + 6, ty + tileH + 2, theme.text());
			g.method_25303(field_22793, WHEN.format(Instant.ofEpochMilli(item.modified())), tx + 6, ty + tileH + 13, VeloUi.muted());

			if (ty >= gridTop - (tileH + 26) && ty < gridBottom) {
				// The clickable area is clipped to the visible grid.
				int hy = Math.max(ty, gridTop);
				// The hit box is cut to the grid band so a half-hidden tile cannot be clicked
				// through the header or below the grid.
				int hh = Math.min(ty + tileH + 26, gridBottom) - hy;
				if (hh > 0) {
					hits.add(new VeloUi.Hit(tx, hy, tileW, hh, () -> view(item)));
				}
			}
		}
		g.method_44380();
	}

	/** Fight clips read as the fight they show, not a timestamped file name. */
	private static String label(Item item) {
		// Any outcome other than WON or LOST reads as a plain fight; a null opponent shows as "?".
		if (item.clip() && item.meta() != null && item.meta().has("recap")) {
			JsonObject r = item.meta().getAsJsonObject("recap");
			String result = r.has("outcome") ? r.get("outcome").getAsString() : "";
			String opp = r.has("opponent") && !r.get("opponent").isJsonNull()
				? r.get("opponent").getAsString() : "?";
			return (result.equals("WON") ? "Won vs " : result.equals("LOST") ? "Lost vs " : "Fight vs ") + opp;
		}
		// Otherwise the server recorded in the clip's metadata.
		if (item.clip() && item.meta() != null && item.meta().has("server")) {
			return item.meta().get("server").getAsString();
		}
		return item.title();
	}

	// ---------------------------------------------------------------- viewer

	private void renderViewer(class_332 g, int mx, int my) {
		Theme theme = ThemeManager.active();
		int x = contentX();
		int y = contentY();
		int content = contentWidth();
		// Back and title on the left, the actions on the right.
		hits.add(iconPill(g, x, y, 70, "d_chev_l", "Back", 0, mx, my, this::backToGallery));
		g.method_25303(field_22793,
			VeloUi.trim(label(viewing), content - (proPlayer != null && proPlayer.trimmed() ? 540 : 420)),
			x + 80, y + 6, theme.text());
		hits.add(iconPill(g, x + content - 214, y, 100, "mods_folder", "Folder", 0, mx, my,
			() -> openFolder(viewing.file().getParent())));
		if (viewing.clip()) {
			boolean member = NameStyles.plus();
			boolean trimmed = proPlayer != null && proPlayer.trimmed();
			String label = sharing ? "Sharing..." : trimmed ? "Share part" : "Share";
			hits.add(iconPill(g, x + content - 324, y, 104, "share", label, 1, mx, my, () -> {
				// First time on a free account, say once what the tier does.
				if (!member && lastUrl == null && ClipShare.sharedUrl(viewing.meta()) == null) {
					status = "Sharing at 720p30 \u00b7 online for 30 days \u00b7 Velo+ shares in 1080p60 for 60 days";
				}
				share();
			}));
			if (trimmed) {
				hits.add(iconPill(g, x + content - 444, y, 114, "scissors", savingTrim ? "Saving..." : "Save trimmed", 1, mx, my, this::saveTrimmed));
			}
		}
		hits.add(iconPill(g, x + content - 108, y, 108, "trash", confirmDelete ? "Really delete?" : "Delete", 3, mx, my, this::delete));

		// A fight recap shares the row with its own panel; everything else
		// keeps the full width.
		boolean recap = viewing.clip() && viewing.meta() != null && viewing.meta().has("recap");
		int recapW = recap ? 170 : 0;
		int vx = x;
		int vy = y + 28;
		int vw = content - (recap ? recapW + 10 : 0);
		// Legacy clips leave 30 pixels under the viewer for the control row; screenshots leave 26
		// for the pager.
		int viewerH = contentBottom() - vy - (viewing.clip() ? 30 : 26);
		VeloDraw.fillRounded(g, vx, vy, vw, viewerH, 6, 0xFF0B0B0F);

		if (viewing.clip() && pro(viewing) && proPlayer != null) {
			// MP4 clips: the full player with the trim strip.
			proPlayer.render(g, field_22793, vx, vy, vw, contentBottom() - vy - 14, mx, my);
			// Say what the keys do rather than leaving them to chance.
			if (status == null) {
				String tip = "Space play/pause \u00b7 \u2190/\u2192 5s \u00b7 M mute \u00b7 drag the timeline's ends to trim";
				g.method_25303(field_22793, VeloUi.trim(tip, vw), x, contentBottom() + 4, 0xFF6E6E78);
			}
			if (recap) {
				renderRecap(g, viewing.meta().getAsJsonObject("recap"), x + content - recapW, vy, recapW);
			}
		} else if (viewing.clip()) {
			MediaTextures.Tex frame = clipPlayer == null ? null : clipPlayer.frame();
			if (frame != null) {
				MediaTextures.drawFit(g, frame, vx + 2, vy + 2, vw - 4, viewerH - 4);
			}
			if (clipPlayer != null && clipPlayer.error() != null) {
				g.method_25300(field_22793, clipPlayer.error(), vx + vw / 2, vy + viewerH / 2, 0xFFFF7070);
			} else if (frame == null) {
				g.method_25300(field_22793, "Loading...", vx + vw / 2, vy + viewerH / 2, VeloUi.muted());
			}
			hits.add(new VeloUi.Hit(vx, vy, vw, viewerH, () -> {
				if (clipPlayer != null) {
					clipPlayer.togglePlay();
				}
			}));
			renderControls(g, mx, my, x, contentBottom() - 22, vw);
			if (recap) {
				renderRecap(g, viewing.meta().getAsJsonObject("recap"), x + content - recapW, vy, recapW);
			}
		} else {
			MediaTextures.Tex image = MediaTextures.get(viewing.file(), 1920);
			if (image != null) {
				MediaTextures.drawFit(g, image, vx + 2, vy + 2, vw - 4, viewerH - 4);
			} else {
				g.method_25300(field_22793, "Loading...", vx + vw / 2, vy + viewerH / 2, VeloUi.muted());
			}
			int index = screenshots.indexOf(viewing);
			int ny = contentBottom() - 20;
			hits.add(VeloUi.pill(g, x, ny, 90, 20, "< Previous", 0, mx, my, () -> page(-1)));
			hits.add(VeloUi.pill(g, x + content - 90, ny, 90, 20, "Next >", 0, mx, my, () -> page(1)));
			String caption = (index + 1) + " / " + screenshots.size()
				+ "   \u00b7   " + WHEN.format(Instant.ofEpochMilli(viewing.modified()));
			g.method_25300(field_22793, caption, x + content / 2, ny + 6, VeloUi.muted());
		}

		if (status != null) {
			g.method_25303(field_22793, status, x, contentBottom() + 4, VeloUi.muted());
		}
		// Drawn last so the popover floats above the timeline.
		if (sharePanel && viewing != null) {
			// Popover hits are recorded from here so they can be moved to the front afterwards.
			int start = hits.size();
			renderSharePanel(g, mx, my, x + content - 216, y + 24);
			// Move the popover's hits to the front of the list so a click on it
			// wins over whatever lies underneath.
			List<VeloUi.Hit> panel = new ArrayList<>(hits.subList(start, hits.size()));
			hits.subList(start, hits.size()).clear();
			hits.addAll(0, panel);
		}
	}

	private void renderControls(class_332 g, int mx, int my, int x, int y, int vw) {
		Theme theme = ThemeManager.active();
		boolean playing = clipPlayer != null && clipPlayer.playing();
		hits.add(VeloUi.pill(g, x, y, 56, 20, playing ? "Pause" : "Play", 1, mx, my, () -> {
			if (clipPlayer != null) {
				clipPlayer.togglePlay();
			}
		}));
		hits.add(VeloUi.pill(g, x + 60, y, 22, 20, "<", 0, mx, my, () -> {
			if (clipPlayer != null) {
				clipPlayer.step(-1);
			}
		}));
		hits.add(VeloUi.pill(g, x + 86, y, 22, 20, ">", 0, mx, my, () -> {
			if (clipPlayer != null) {
				clipPlayer.step(1);
			}
		}));
		String time = clipPlayer == null ? ""
			: String.format(Locale.ROOT, "%.1f / %.1fs", clipPlayer.currentSeconds(), clipPlayer.seconds());
		int timeW = field_22793.method_1727(time);
		// The scrub bar's geometry is kept for the mouse handlers.
		scrubX = x + 116;
		scrubY = y + 7;
		// The bar fills the row between the step buttons and the time label; these fields are
		// reused by the mouse handlers until the next render.
		scrubW = vw - 116 - timeW - 10;
		VeloDraw.fillRounded(g, scrubX, scrubY, scrubW, 6, 3, 0xFF2A2A33);
		double progress = clipPlayer == null ? 0 : clipPlayer.progress();
		VeloDraw.fillRounded(g, scrubX, scrubY, Math.max(6, (int) (scrubW * progress)), 6, 3, theme.accentStart() | 0xFF000000);
		VeloDraw.fillCircle(g, scrubX + (int) (scrubW * progress), scrubY + 3, 5, 0xFFFFFFFF);
		g.method_25303(field_22793, time, x + vw - timeW, y + 6, VeloUi.muted());
	}

	/** The fight this clip shows, pinned beside the playback. */
	private void renderRecap(class_332 g, JsonObject recap, int x, int y, int width) {
		Theme theme = ThemeManager.active();
		VeloDraw.fillRounded(g, x, y, width, contentBottom() - y, 6, VeloStyle.card());
		String result = str(recap, "outcome");
		int verdict = "WON".equals(result) ? 0xFF6FE39A
			: "LOST".equals(result) ? 0xFFFF5555 : 0xFFFFC53D;
		g.method_25303(field_22793, "WON".equals(result) ? "Victory" : "LOST".equals(result) ? "Defeat" : "Fight",
			x + 8, y + 8, verdict);
		g.method_25303(field_22793, VeloUi.trim("vs " + str(recap, "opponent"), width - 16),
			x + 8, y + 20, theme.text());

		int ry = y + 38;
		for (String[] row : FightRecapRows.rows(recap)) {
			g.method_25303(field_22793, row[0], x + 8, ry, VeloUi.muted());
			int vw = field_22793.method_1727(row[1]);
			g.method_25303(field_22793, row[1], x + width - 8 - vw, ry, theme.text());
			ry += 13;
		}
	}

	/**
	 * Missing or JSON-null keys yield an empty string instead of throwing.
	 */
	static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private void page(int direction) {
		// The isEmpty check must stay before floorMod, which throws on a zero divisor.
		int index = screenshots.indexOf(viewing);
		if (screenshots.isEmpty()) {
			return;
		}
		// floorMod wraps both ways: from index 0 with direction -1 over 5 items the target is 4.
		// When viewing is not in the list, indexOf gives -1, so Next lands on 0.
		int target = Math.floorMod(index + direction, screenshots.size());
		view(screenshots.get(target));
	}

	/**
	 * How long a shared clip stays online: its expiry date when the metadata
	 * has one, otherwise the default retention.
	 */
	private static String retentionNote(JsonObject meta) {
		// A missing or zero expiry falls back to the default wording.
		long expiresAt = meta != null && meta.has("shareExpires") ? meta.get("shareExpires").getAsLong() : 0L;
		int days = 60;
		if (expiresAt > 0) {
			return "Online until " + DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
				.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(expiresAt))
				+ " \u00b7 then deleted";
		}
		return "Shared clips stay online for " + days + " days";
	}

	/** A rounded pill with a leading icon. */
	private VeloUi.Hit iconPill(class_332 g, int x, int y, int w, String icon, String label,
		int tone, int mx, int my, Runnable action) {
		int h = 22;
		boolean hover = VeloUi.inside(mx, my, x, y, w, h);
		int background;
		int text;
		int stroke;
		switch (tone) {
			case 1 -> {
				background = hover ? VeloAnim.lerpArgb(VeloStyle.accent() | 0xFF000000, 0xFFFFFFFF, 0.12f) : (VeloStyle.accent() | 0xFF000000);
				text = VeloStyle.onAccent();
				stroke = 0;
			}
			case 3 -> {
				background = hover ? 0xFFC24242 : 0x26C24242;
				text = hover ? 0xFFFFFFFF : 0xFFFF8A8A;
				stroke = hover ? 0 : 0x66C24242;
			}
			default -> {
				background = hover ? 0x24FFFFFF : 0x12FFFFFF;
				text = 0xFFF0F0F4;
				stroke = hover ? 0x40FFFFFF : 0x1FFFFFFF;
			}
		}
		VeloDraw.fillRounded(g, x, y, w, h, h / 2, background);
		if (stroke != 0) {
			VeloDraw.strokeRounded(g, x, y, w, h, h / 2, stroke);
		}
		class_2561 component = MenuKit.uiBold(label);
		int iconSize = 12;
		int textX = x + (w - (18 + field_22793.method_27525(component))) / 2;
		MenuKit.icon(g, icon, textX, y + 5, iconSize, text);
		MenuKit.text(g, field_22793, component, textX + 18, y + 7, text);
		return new VeloUi.Hit(x, y, w, h, action);
	}

	private void backToGallery() {
		sharePanel = false;
		closePlayer();
		viewing = null;
		confirmDelete = false;
		status = null;
	}

	/** Two-click delete: the first arms it, the second commits. */
	private void delete() {
		if (!confirmDelete) {
			confirmDelete = true;
			return;
		}
		Item item = viewing;
		// Leave the viewer first so the player lets go of the file before it is deleted.
		backToGallery();
		try {
			// Cached textures are dropped so a later file with the same path does not show stale
			// pixels.
			MediaTextures.forget(item.file());
			MediaTextures.forget(item.thumbnail());
			Files.deleteIfExists(item.file());
			if (item.clip()) {
				String base = item.file().getFileName().toString().replaceFirst("\\.(avi|mp4)$", "");
				Files.deleteIfExists(item.file().resolveSibling(base + ".jpg"));
				Files.deleteIfExists(item.file().resolveSibling(base + ".json"));
			}
		} catch (Exception e) {
			status = "Couldn't delete: " + e.getMessage();
		}
		reload();
	}

	private void openFolder(Path folder) {
		try {
			Files.createDirectories(folder);
		} catch (Exception ignored) {
		}
		FileManagerOpener.open(folder.toFile(),
			message -> status = message);
	}

	// ---------------------------------------------------------------- input

	@Override
	public boolean method_25402(class_11909 event, boolean doubled) {
		// The Pro player claims its own area first, unless the share popover is open.
		if (proPlayer != null && !sharePanel
			&& proPlayer.mouseClicked(event.comp_4798(), event.comp_4799())) {
			return true;
		}
		if (viewing != null && viewing.clip() && clipPlayer != null
			&& VeloUi.inside(event.comp_4798(), event.comp_4799(), scrubX - 4, scrubY - 6, scrubW + 8, 18)) {
			scrubbing = true;
			// Seeking takes a fraction of the bar; Math.max guards a zero or negative width when
			// the row is very narrow.
			clipPlayer.seek((event.comp_4798() - scrubX) / Math.max(1, scrubW));
			return true;
		}
		// The first hit in the list wins; the share popover's hits sit in front.
		for (VeloUi.Hit hit : List.copyOf(hits)) {
			if (hit.contains(event.comp_4798(), event.comp_4799())) {
				hit.action().run();
				return true;
			}
		}
		return super.method_25402(event, doubled);
	}

	@Override
	public boolean method_25403(class_11909 event, double dx, double dy) {
		if (proPlayer != null && proPlayer.mouseDragged(event.comp_4798(), event.comp_4799())) {
			return true;
		}
		if (scrubbing && clipPlayer != null) {
			clipPlayer.seek((event.comp_4798() - scrubX) / Math.max(1, scrubW));
			return true;
		}
		return super.method_25403(event, dx, dy);
	}

	@Override
	public boolean method_25406(class_11909 event) {
		// The release is always forwarded so a trim drag ends even if the pointer left the player.
		if (proPlayer != null) {
			proPlayer.mouseReleased();
		}
		scrubbing = false;
		return super.method_25406(event);
	}

	@Override
	public boolean method_25401(double mx, double my, double horizontalAmount, double verticalAmount) {
		if (viewing == null) {
			// Each wheel notch moves 30 pixels; clamping happens on the next render.
			scroll -= verticalAmount * 30;
		}
		return true;
	}

	@Override
	public boolean method_25404(class_11908 event) {
		int key = event.comp_4795();
		if (viewing != null) {
			if (key == 256) { // escape backs out of the viewer
				backToGallery();
				return true;
			}
			// Pro player keys first — then the legacy AVI player and the
			// screenshot pager as fallback.
			if (proPlayer != null && proPlayer.keyPressed(key)) {
				return true;
			}
			if (key == 32 && clipPlayer != null) { // space
				clipPlayer.togglePlay();
				return true;
			}
			if (key == 263 || key == 262) { // arrows
				int direction = key == 263 ? -1 : 1;
				if (clipPlayer != null) {
					clipPlayer.step(direction);
				} else {
					page(direction);
				}
				return true;
			}
		}
		return super.method_25404(event);
	}

	@Override
	public void method_25432() {
		// Players and every loaded texture are freed when the screen closes.
		closePlayer();
		MediaTextures.releaseAll();
		super.method_25432();
	}
}
