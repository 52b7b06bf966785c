/*
 * Runs a client-side editing window for one texture document. The TexDoc loaded in the constructor
 * is changed by tool, selection, filter, clipboard and frame actions, most of them bracketed by
 * doc.checkpoint before the change and doc.changed after it. Every frame, renderContentLayer
 * recomputes the layout, clears the hit list and redraws the toolbar, options bar, viewport,
 * timeline and right panel, and each of these registers the clickable rectangles that the next
 * mouse press walks in order. A press sets the drag field, mouse motion feeds that gesture, and
 * release commits it, so the Drag value ties the three input handlers together. Canvas pixels
 * reach the GPU through ensureTextures, which uploads again only when the revision or frame
 * changes or a live overlay is showing; the textures are released in method_25432 once
 * requestClose has marked the screen finished.
 */
package net.bravovan.velo.client.gui.packs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.DoubleConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.bravovan.velo.client.gui.NativeFileDialog;
import net.bravovan.velo.client.gui.VeloConfirmScreen;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.theme.ThemeManager;
import net.bravovan.velo.client.util.Keys;
import org.lwjgl.glfw.GLFW;

/**
 * The texture editor: painting and shape tools, selections with a floating
 * move layer, colour filters, animation frames, PNG import / export and a
 * live flat or 3D preview of the texture being edited.
 */
@Environment(EnvType.CLIENT)
public final class TextureEditorScreen extends VeloWindow {

	// --------------------------------------------------------------- model

	@Environment(EnvType.CLIENT)
	private enum Tool {
		/**
		 * Each constant carries the glyph name handed to PackUi.iconButton, the toolbar label, the
		 * single-letter shortcut that method_25404 matches through Keys.letter, and the tooltip
		 * hint. Declaration order fixes each tool's toolbar slot, two per row, so reordering the
		 * constants moves the buttons.
		 */
		PENCIL("pencil", "Pencil", 'B', "Hard pixels. Shift+click draws a line from the last point."),
		BRUSH("brush", "Brush", 'N', "A round, semi-transparent brush for soft shading."),
		ERASER("eraser", "Eraser", 'E', "Erases to transparent (lower opacity erases partly)."),
		FILL("fill", "Fill", 'G', "Fills similar connected pixels (or every match with Contiguous off)."),
		GRADIENT("gradient", "Gradient", 'D', "Drag: primary to secondary colour over the selection."),
		LINE("line", "Line", 'L', "Drag a straight line."),
		RECT("rect", "Rectangle", 'U', "Drag a rectangle."),
		ELLIPSE("ellipse", "Ellipse", 'O', "Drag an ellipse."),
		PICKER("picker", "Color picker", 'I', "Left: primary colour, right: secondary. Alt+click works with any tool."),
		SHADE("shade", "Shade", 'S', "Left lightens, right darkens the pixels you paint over."),
		DITHER("dither", "Dither", 'K', "Paints a checker pattern - classic pixel-art blending."),
		SELECT_RECT("select", "Rectangle select", 'M', "Drag to select. Shift adds, Alt subtracts."),
		SELECT_ELLIPSE("select_ellipse", "Ellipse select", 'J', "Drag to select an ellipse. Shift adds, Alt subtracts."),
		LASSO("lasso", "Lasso", 'Q', "Draw around an area to select it."),
		WAND("wand", "Magic wand", 'W', "Selects similar colours. Shift adds, Alt subtracts."),
		MOVE("move", "Move", 'V', "Drag the selection (or everything). Arrow keys nudge, Enter drops it."),
		HAND("hand", "Hand", 'H', "Drag to pan. Middle mouse or Space+drag pan with any tool too.");

		final String glyph;
		final String label;
		final char key;
		final String hint;

		Tool(final String glyph, final String label, final char key, final String hint) {
			this.glyph = glyph;
			this.label = label;
			this.key = key;
			this.hint = hint;
		}

		/**
		 * These groupings steer which options appear, whether the mirror guides show and how
		 * presses are routed. FILL, PICKER, MOVE and HAND belong to none of them and are named
		 * explicitly where needed. GRADIENT counts as a shape here but gets no Size stepper in
		 * drawOptions.
		 */
		boolean paints() { return this == PENCIL || this == BRUSH || this == ERASER || this == SHADE || this == DITHER; }
		boolean selects() { return this == SELECT_RECT || this == SELECT_ELLIPSE || this == LASSO || this == WAND; }
		boolean shapes() { return this == LINE || this == RECT || this == ELLIPSE || this == GRADIENT; }
	}

	/** Per-tool settings so switching keeps every tool's own feel. */
	@Environment(EnvType.CLIENT)
	private static final class ToolSettings {
		/**
		 * One instance per tool is created in the constructor, so changing size or opacity on one
		 * tool leaves the others untouched; the stepper and Shift+scroll keep size within 1 to 64.
		 */
		int size = 1;
		/**
		 * Set by the Opacity slider between 0.05 and 1; dab treats anything at or above 0.999 on
		 * the Pencil as exactly 1.
		 */
		float opacity = 1f;
		boolean round = true;
		/**
		 * Colour similarity threshold from 0 to 1, used by Fill and the magic wand.
		 */
		float tolerance = 0.12f;
		boolean contiguous = true;
		boolean filled;
		/**
		 * Gradient band count from the Steps slider, 0 to 16; 0 and 1 are both labelled Smooth.
		 */
		int steps;
		/**
		 * Index into New, Add, Subtract, Intersect as listed in drawOptions; selectionOp returns
		 * it unless Shift (1) or left Alt (2) overrides it.
		 */
		int mode; // selection combine op
	}

	@Environment(EnvType.CLIENT)
	private enum Filter {
		/**
		 * The label is both the button text in the Adjust tab and the undo checkpoint name in
		 * applyFilter. What fa, fb and fc mean differs per constant and is set up in startFilter
		 * and drawAdjust.
		 */
		HSB("Hue / Saturation"),
		COLORIZE("Colorize (GIMP)"),
		REPLACE("Replace color"),
		CONTRAST("Brightness / Contrast"),
		POSTERIZE("Posterize"),
		NOISE("Noise");

		final String label;

		Filter(final String label) { this.label = label; }
	}

	@Environment(EnvType.CLIENT)
	private enum Drag {
		/**
		 * The gesture in progress. method_25402 or a hit action sets it, method_25403 routes
		 * pointer motion by it, and method_25406 resets it to NONE before committing. Tooltips and
		 * the footprint cursor also read it.
		 */
		NONE, PAINT, SHAPE, SELECT, LASSO, MOVE, PAN, SV, HUE, ALPHA, SLIDER, PREVIEW, FRAME_SCROLL
	}

	// ---------------------------------------------------------------- data

	private static final float[] ZOOMS = {0.25f, 0.5f, 0.75f, 1f, 1.5f, 2f, 3f, 4f, 5f, 6f, 8f, 10f, 12f, 16f, 20f, 24f, 32f, 40f, 48f, 64f};

	/** The copy clipboard and its mask. */
	private static int[] clipPx;
	private static boolean[] clipMask;
	/**
	 * Size and top-left canvas position of the copied bounding box; paste puts the clip back at
	 * clipX, clipY when it still fits. All clipboard fields are static, so a copy outlives this
	 * editor and can be pasted into another texture.
	 */
	private static int clipW;
	private static int clipH;
	private static int clipX;
	private static int clipY;

	/** Recently used colours, newest first. */
	private static final Deque<Integer> RECENTS = new ArrayDeque<>();
	/**
	 * Seeds RECENTS the first time an editor is built while the shared deque is empty.
	 */
	private static final int[] RECENT_DEFAULT = {
		0xFFFFFFFF, 0xFF000000, 0xFF7F7F7F, 0xFFE3262B, 0xFFFFD43B,
		0xFF7ED957, 0xFF3D8BFF, 0xFF8B5A2B
	};

	/**
	 * The screen returned to on close; it is also told about each successful save and asked to
	 * reload resources by saveAndReload.
	 */
	private final PackBrowserScreen browser;
	private final Path packRoot;
	/**
	 * Null when editing the pack icon: the title then reads Pack icon and ref stays null, which
	 * forces the flat preview.
	 */
	private final String key;
	private final Path file;
	/**
	 * Handed to PreviewModels for model lookup, and used as the map key under which the live
	 * pixels replace the model's own copy of this texture.
	 */
	private final String ref;

	/**
	 * Never null after the constructor: a failed read falls back to a blank 16 x 16 document.
	 */
	private TexDoc doc;
	/**
	 * While set, presses on the canvas do nothing, the message is drawn over the viewport, and
	 * requestClose skips the unsaved-changes prompt.
	 */
	private String loadError;

	/**
	 * Rebuilt every frame by the draw methods. method_25402 checks a copy in insertion order and
	 * runs only the first hit that contains the press, so rectangles added earlier in the frame
	 * win where they overlap.
	 */
	private final List<VeloUi.Hit> hits = new ArrayList<>();
	private final Map<Tool, ToolSettings> settings = new EnumMap<>(Tool.class);
	private Tool tool = Tool.PENCIL;
	private int primary = 0xFFFFFFFF;
	private int secondary = 0xFF000000;
	/**
	 * Hue in degrees 0 to 360, saturation and value 0 to 1, for the primary colour. The paths that
	 * set primary either recompute it with PixelOps.hsv or, in updateColorDrag, edit it directly.
	 */
	private float[] hsv = {0, 0, 1};
	private boolean mirrorX;
	private boolean mirrorY;
	private boolean grid = true;
	private boolean tile;
	private boolean onion;
	private boolean allFrames;
	/**
	 * Shown in the viewport's info bubble for 4.5 seconds after setStatus stamps statusAt; an
	 * empty string means nothing to show.
	 */
	private String status = "";
	private long statusAt;
	/**
	 * Reset to empty at the start of each frame. Whichever draw step sets it last wins, and it is
	 * drawn only while no drag is active.
	 */
	private List<String> tooltip = List.of();

	// layout
	private int tbX, tbY;
	/**
	 * Toolbar, options bar, viewport, timeline and right-panel rectangles. computeLayout
	 * recomputes them at the start of every frame, and the tour helpers recompute them before
	 * converting coordinates.
	 */
	private int optX, optY, optW;
	private int vpX, vpY, vpW, vpH;
	private int tlX, tlY, tlW, tlH;
	private int rpX, rpY, rpW, rpH;

	// viewport
	private float zoom = -1f;
	/**
	 * Screen position of the canvas's top-left corner; canvas pixel (px, py) is drawn at viewX +
	 * px * zoom. zoom starts at -1 so that layoutContent knows to fit the view once.
	 */
	private float viewX;
	private float viewY;
	/**
	 * Canvas pixel under the mouse, refreshed in drawViewport. It may lie outside the image, so
	 * readers check bounds first.
	 */
	private int hoverX = -1;
	private int hoverY = -1;

	// image textures
	private GpuImage canvasTex;
	private GpuImage checkerTex;
	private GpuImage svTex;
	private GpuImage hueTex;
	private GpuImage previewTex;
	private GpuImage stripTex;
	/**
	 * Revision and frame index last sent to canvasTex. ensureTextures compares them with the
	 * document and skips the upload on frames where nothing changed.
	 */
	private int uploadedRevision = -1;
	private int uploadedFrame = -1;
	/**
	 * Set when the texture is recreated, the onion toggle flips or a filter is cancelled, so the
	 * next ensureTextures uploads even if the revision is unchanged.
	 */
	private boolean forceUpload = true;
	/**
	 * Hue the SV square was last built for. -1 matches no real hue, so the first frame always
	 * builds it.
	 */
	private float svHue = -1f;
	/**
	 * Document revision baked into stripTex, the stacked thumbnail texture of all frames.
	 */
	private int stripRevision = -1;

	// interaction
	private Drag drag = Drag.NONE;
	private int dragButton;
	private int startX;
	private int startY;
	private int lastX;
	private int lastY;
	/**
	 * Last pixel of the previous paint stroke, -1 until one finishes; Shift+click draws a line
	 * from here.
	 */
	private int strokeEndX = -1;
	private int strokeEndY = -1;
	/**
	 * Per-stroke pixel flags, allocated when a stroke starts and dropped on release. dab hands
	 * them to PixelOps.stamp only for partial opacity or the Shade tool.
	 */
	private boolean[] touched;
	private int curX;
	private int curY;
	/**
	 * Lasso vertices as a flat list of canvas-space x, y float pairs.
	 */
	private final List<Float> lassoPoints = new ArrayList<>();
	/**
	 * Rectangle or ellipse selection shown while dragging. It is drawn in place of doc.selection
	 * until release commits or discards it.
	 */
	private boolean[] pendingMask;
	/**
	 * Combine op captured when the selection gesture starts, so modifier keys pressed or released
	 * mid-drag do not change it.
	 */
	private int selectOp;
	private double panStartX;
	private double panStartY;
	private float panViewX;
	private float panViewY;
	private PackUi.SliderDrag slider;
	private float frameScroll;

	// floating move layer (pasted regions + lifted selections)
	private int[] floatPx;
	/**
	 * The float arrays are canvas-sized and indexed by each pixel's original position; floatDx and
	 * floatDy shift the whole layer when it is drawn, outlined or dropped. floatPx and floatMask
	 * are set and cleared together, and a null floatPx means there is no float layer.
	 */
	private boolean[] floatMask;
	private int floatDx;
	private int floatDy;

	// selection rendering cache (marching ants)
	private int[] edges = new int[0];
	/**
	 * Number of valid (x, y, dir) triples at the front of edges; the array itself can be longer.
	 */
	private int edgeCount;
	/**
	 * Mask array the edge cache was built for, compared by identity rather than by content.
	 */
	private boolean[] edgesFor;
	private int edgesRevision = -1;

	// filter panel state
	private Filter filter;
	/**
	 * Filter parameters, reset by startFilter. For HSB they are hue shift, saturation and
	 * brightness; for Colorize, hue, saturation and lightness. For Replace fa is the tolerance,
	 * for Contrast fa is contrast and fb brightness, for Posterize fa is the level count, and for
	 * Noise fa is the amount.
	 */
	private float fa;
	private float fb;
	private float fc;
	/**
	 * Seed passed to PixelOps.noise; New pattern increments it, so the same amount gives a
	 * different pattern.
	 */
	private long noiseSeed = 1;
	/** The canvas with the filter applied live, shown while the panel is open. */
	private int[] filterPreview;
	/**
	 * Asks the next ensureTextures to rebuild filterPreview. Colour changes set it because Replace
	 * reads both colours, and frame changes set it because the preview covers one frame.
	 */
	private boolean filterDirty;

	// right panel
	private int rightTab; // 0 preview, 1 adjust
	/**
	 * Built in layoutContent and null before the first layout, hence the null checks elsewhere.
	 */
	private class_342 hexField;
	/**
	 * True while syncHex writes into hexField, so the field's change callback does not parse the
	 * text back into primary.
	 */
	private boolean settingHex;
	/**
	 * Up to 24 colours found in the current frame by PixelOps.palette, refreshed when
	 * paletteRevision falls behind.
	 */
	private int[] texturePalette = new int[0];
	private int paletteRevision = -1;

	// 3D preview
	private PreviewModels.Preview preview;
	/**
	 * Which of the preview's candidate models to show; cyclePreview moves it and forces a rebuild.
	 */
	private int previewIndex;
	/**
	 * False until buildPreview has run, and cleared again when it must retry because the model
	 * index is not ready.
	 */
	private boolean previewBuilt;
	private int previewRevision = -1;
	private float yaw = 35f;
	private float pitch = 28f;
	private float previewZoom = 1f;
	private boolean autoRotate = true;
	private boolean playing;
	/**
	 * Animation clock in game ticks, advanced at 20 per second while playing; doc.frameAt and
	 * doc.pixelsAt turn it into a frame.
	 */
	private double ticks;
	private long lastFrameNanos;
	private int[] previewPx;
	/**
	 * Reset to NaN whenever the preview buffer is reallocated.
	 */
	private float lastRenderYaw = Float.NaN;
	private int previewSize;
	/**
	 * Time of the last model build, used to limit item-model rebuilds to one every 150 ms.
	 */
	private long lastPreviewBuild;
	/**
	 * Set only when requestClose goes ahead; method_25432 frees the GPU images only after that.
	 */
	private boolean finished;
	/**
	 * Set by the Discard button of the confirmation screen, so the re-entered requestClose closes
	 * without asking again.
	 */
	private boolean discardConfirmed;
	/** Animated tab indicator / switch transition (eased, driven by frame time). */
	private float tabSlide;
	/**
	 * Start time of the latest tab switch in nanoseconds; drawRightPanel eases the tab body in
	 * over 220 ms from it.
	 */
	private long tabSwitchedAt;

	/**
	 * The title is the display name of the part of key after its first colon (the whole key when
	 * there is no colon), or Pack icon when key is null; 1000 x 600 goes to VeloWindow.
	 */
	public TextureEditorScreen(final PackBrowserScreen browser, final Path packRoot, final String key, final Path file) {
		super(class_2561.method_43470(key == null ? "Pack icon" : PackContents.displayName(key.substring(key.indexOf(':') + 1))), 1000, 600);
		this.browser = browser;
		this.packRoot = packRoot;
		this.key = key;
		this.file = file;
		this.ref = key == null ? null : PreviewModels.textureRef(key);

		this.returnTo(browser);

		// Every tool starts from the same defaults, then a few are tuned: a wider, softer Brush
		// and Shade, a wider Dither, an exact-match Fill, a tighter wand, and square Pencil and
		// Eraser tips.
		for (final Tool t : Tool.values()) {
			this.settings.put(t, new ToolSettings());
		}
		this.settings.get(Tool.BRUSH).size = 3;
		this.settings.get(Tool.BRUSH).opacity = 0.55f;
		this.settings.get(Tool.SHADE).size = 2;
		this.settings.get(Tool.SHADE).opacity = 0.5f;
		this.settings.get(Tool.DITHER).size = 3;
		this.settings.get(Tool.FILL).tolerance = 0f;
		this.settings.get(Tool.WAND).tolerance = 0.08f;
		this.settings.get(Tool.PENCIL).round = false;
		this.settings.get(Tool.ERASER).round = false;

		// RECENTS is static and shared by every editor, so it is only seeded while it is empty.
		if (RECENTS.isEmpty()) {
			for (final int c : RECENT_DEFAULT) {
				RECENTS.add(c);
			}
		}

		// A failed read keeps the editor usable: loadError carries the message and a blank 16 x 16
		// document is edited instead. The catch takes any exception, not only I/O errors.
		try {
			this.doc = TexDoc.read(file);
		} catch (final Exception e) {
			this.loadError = "Couldn't open this texture: " + e.getMessage();
			this.doc = TexDoc.blank(16, 16);
		}
		// hsv must match the starting primary before the colour panel first draws.
		this.hsv = PixelOps.hsv(this.primary);
	}

	// ----------------------------------------------------------- layout

	private void computeLayout() {
		// Content area from VeloWindow; all positions below are derived from these four numbers
		// every frame.
		final int x = this.contentX();
		final int y = this.contentY();
		final int w = this.contentWidth();
		final int bottom = this.contentBottom();

		// The toolbar column is 50 px wide, and the right panel takes 188 px when the content is
		// at least 720 px wide, 160 px otherwise. With a 1000 px content width, the options bar
		// and viewport get 1000 - 50 - 8 - 188 - 12 = 742 px.
		final int tbW = 50;
		this.rpW = w >= 720 ? 188 : 160;

		this.tbX = x;
		this.tbY = y + 28;

		this.optX = x + tbW + 8;
		this.optY = y;
		this.optW = w - tbW - 8 - this.rpW - 12;

		this.vpX = this.optX;
		this.vpY = y + 28;
		this.vpW = this.optW;
		// The viewport runs from 28 px below the top down to 58 px above the bottom, which leaves
		// a 6 px gap plus the 52 px timeline strip.
		this.vpH = bottom - 58 - (y + 28);

		this.tlX = this.vpX;
		this.tlY = bottom - 52;
		this.tlW = this.vpW;
		this.tlH = 52;

		// The right panel is flush with the right edge and spans the full height, beside both the
		// viewport and the timeline.
		this.rpX = x + w - this.rpW;
		this.rpY = y;
		this.rpH = bottom - y;
	}

	// ----------------------------------------------------------- lifecycle

	@Override
	protected void layoutContent() {
		// Layout comes first because the hex field is positioned inside the right panel and
		// fitView needs the viewport size.
		this.computeLayout();
		this.method_37067();

		// Sits beside the colour swatch at the top of the right panel, 50 px narrower than the
		// panel.
		this.hexField = new class_342(this.field_22793, this.rpX + 44, this.rpY + 7, this.rpW - 50, 12, class_2561.method_43470("Hex"));
		this.hexField.method_1858(false);
		this.hexField.method_1880(9);
		// Only text that parseHex accepts changes the primary colour, so partial input while
		// typing is ignored; writes coming from syncHex are skipped through settingHex.
		this.hexField.method_1863(v -> {
			if (this.settingHex) {
				return;
			}
			final Integer parsed = parseHex(v);
			if (parsed != null) {
				this.primary = parsed;
				this.hsv = PixelOps.hsv(this.primary);
				this.filterDirty = true;
			}
		});
		this.method_37063(this.hexField);
		this.syncHex();

		// Fits only on the first layout, while zoom is still -1, so later re-layouts such as a
		// window resize keep the current zoom and pan.
		if (this.zoom < 0) {
			this.fitView();
		}
	}

	private void syncHex() {
		// Skipped while hexField.method_25370() is true, the same test the key handler uses to
		// route keys into the field, so text being typed is not overwritten. It writes #RRGGBB and
		// appends AA only for non-opaque colours: 0x80FF0000 becomes #FF000080.
		if (this.hexField != null && !this.hexField.method_25370()) {
			this.settingHex = true;
			this.hexField.method_1852(String.format(Locale.ROOT, "#%06X%s",
				this.primary & 0xFFFFFF, this.primary >>> 24 == 255 ? "" : String.format(Locale.ROOT, "%02X", this.primary >>> 24)));
			this.settingHex = false;
		}
	}

	private static Integer parseHex(final String v) {
		// Accepts RRGGBB, forced opaque, or RRGGBBAA with alpha last, which is reordered into
		// ARGB: FF000080 gives rgb 0xFF0000 and a 0x80, so 0x80FF0000. Any other length, or a
		// non-hex digit, yields null.
		String s = v.trim().replace("#", "");
		try {
			if (s.length() == 6) {
				return 0xFF000000 | Integer.parseUnsignedInt(s, 16);
			} else if (s.length() == 8) {
				final int rgb = Integer.parseUnsignedInt(s.substring(0, 6), 16);
				final int a = Integer.parseUnsignedInt(s.substring(6), 16);
				return (a << 24) | rgb;
			}
		} catch (final NumberFormatException ignored) {
		}
		return null;
	}

	private void fitView() {
		// Does nothing before the first layout, while the viewport width is still 0.
		if (this.vpW <= 0) {
			return;
		}
		// ZOOMS is ascending, so the last level that fits inside 86 % of the viewport on both axes
		// is the largest one; 0.25 is used if none fits. A 16 x 16 texture in a 742 x 500 viewport
		// fits at 24 (384 <= 430) but not at 32 (512), so it gets 24.
		float best = ZOOMS[0];
		for (final float z : ZOOMS) {
			if (this.doc.width * z <= this.vpW * 0.86f && this.doc.height * z <= this.vpH * 0.86f) {
				best = z;
			}
		}
		this.zoom = best;
		// Centres the scaled image in the viewport.
		this.viewX = this.vpX + (this.vpW - this.doc.width * this.zoom) / 2f;
		this.viewY = this.vpY + (this.vpH - this.doc.height * this.zoom) / 2f;
	}

	private void zoomAt(final double mouseX, final double mouseY, final int steps) {
		// Finds the current level in the table. A zoom that is not in the table, such as one set
		// by viewForTour, leaves the index at 0.
		int i = 0;
		for (int k = 0; k < ZOOMS.length; k++) {
			if (Math.abs(ZOOMS[k] - this.zoom) < 0.001f) {
				i = k;
			}
		}
		// Clamped to the table ends, so scrolling beyond 64x or below 0.25x has no further effect.
		final int ni = Math.max(0, Math.min(ZOOMS.length - 1, i + steps));
		final float nz = ZOOMS[ni];
		// keep the pixel under the cursor fixed
		final float px = (float) (mouseX - this.viewX) / this.zoom;
		final float py = (float) (mouseY - this.viewY) / this.zoom;
		this.zoom = nz;
		this.viewX = (float) mouseX - px * this.zoom;
		this.viewY = (float) mouseY - py * this.zoom;
		// Whole-pixel view origins keep grid lines and pixel edges on screen pixels.
		this.viewX = Math.round(this.viewX);
		this.viewY = Math.round(this.viewY);
	}

	private void setStatus(final String s) {
		this.status = s;
		this.statusAt = System.currentTimeMillis();
	}

	/**
	 * Settings of the active tool; the map holds an entry for every Tool, so this is never null.
	 */
	private ToolSettings ts() {
		return this.settings.get(this.tool);
	}

	// ----------------------------------------------------------- frame

	@Override
	protected void renderContentLayer(final class_332 context, final int mouseX, final int mouseY, final float delta) {
		// PackUi.frame runs before anything else draws. The layout and hit list are rebuilt from
		// scratch, so the hits match what is on screen in this frame.
		PackUi.frame();
		this.computeLayout();
		this.hits.clear();
		this.tooltip = List.of();

		final long now = System.nanoTime();
		// Seconds since the last frame: 0 on the first frame, and capped at 0.1 so a stall does
		// not jump the animation or the rotation.
		final float dt = this.lastFrameNanos == 0 ? 0f : Math.min(0.1f, (now - this.lastFrameNanos) / 1_000_000_000f);
		this.lastFrameNanos = now;
		if (this.playing) {
			// 20 ticks per second, the game tick rate in which frame times are counted.
			this.ticks += dt * 20f;
		}
		// Auto-rotation adds 22 degrees per second and pauses while the preview is being dragged.
		if (this.autoRotate && this.drag != Drag.PREVIEW) {
			this.yaw += dt * 22f;
		}

		// Must run before the panels draw, since it creates canvasTex and the colour textures they
		// use and uploads the current pixels.
		this.ensureTextures();

		// Draw order also fixes hit priority, because method_25402 runs the first matching hit in
		// the order the hits were added.
		this.drawToolbar(context, mouseX, mouseY);
		this.drawOptions(context, mouseX, mouseY);
		this.drawViewport(context, mouseX, mouseY);
		this.drawTimeline(context, mouseX, mouseY);
		this.drawRightPanel(context, mouseX, mouseY);

		if (this.loadError != null) {
			MenuKit.text(context, this.field_22793, MenuKit.ui(this.loadError), this.vpX + 8, this.vpY + 8, 0xFFFF7A7E);
		}
	}

	@Override
	protected void renderOverlayLayer(final class_332 context, final int mouseX, final int mouseY, final float delta) {
		// The tooltip is suppressed during any drag, so it does not trail the cursor while
		// painting or sliding.
		if (!this.tooltip.isEmpty() && this.drag == Drag.NONE) {
			PackUi.tooltip(context, this.tooltip, mouseX, mouseY, this.field_22789, this.field_22790);
		}
	}

	// ----------------------------------------------------------- textures

	private void ensureTextures() {
		// The canvas and checker textures are recreated whenever the document size changes, for
		// example after a resize or an undo across one.
		if (this.canvasTex == null || this.canvasTex.width != this.doc.width || this.canvasTex.height != this.doc.height) {
			if (this.canvasTex != null) {
				this.canvasTex.release();
				this.checkerTex.release();
			}
			this.canvasTex = new GpuImage("texture editor canvas", this.doc.width, this.doc.height);
			this.checkerTex = new GpuImage("texture editor checker", this.doc.width, this.doc.height);

			final int[] checker = new int[this.doc.width * this.doc.height];
			// Checker cells scale with the image, so the longer side shows about 16 cells: 16 x 16
			// gives 1-pixel cells and 64 x 32 gives 4-pixel cells.
			final int cell = Math.max(1, Math.max(this.doc.width, this.doc.height) / 16);
			for (int y = 0; y < this.doc.height; y++) {
				for (int x = 0; x < this.doc.width; x++) {
					checker[y * this.doc.width + x] = ((x / cell + y / cell) % 2 == 0) ? 0xFF3A3A42 : 0xFF2C2C33;
				}
			}
			this.checkerTex.upload(checker);
			this.forceUpload = true;
		}

		if (this.hueTex == null) {
			this.hueTex = new GpuImage("hue bar", 1, 96);
			final int[] hue = new int[96];
			// The 96 samples spread the hue from 0 up to exactly 360 at the last row.
			for (int i = 0; i < 96; i++) {
				hue[i] = PixelOps.fromHsv(i * 360f / 95f, 1f, 1f, 255);
			}
			this.hueTex.upload(hue);
		}
		if (this.svTex == null) {
			this.svTex = new GpuImage("saturation value", 48, 48);
		}
		// The SV square depends only on hue, so it is rebuilt only when the hue moves; saturation
		// runs left to right, and value runs from 1 at the top to 0 at the bottom.
		if (this.svHue != this.hsv[0]) {
			this.svHue = this.hsv[0];
			final int[] sv = new int[48 * 48];
			for (int y = 0; y < 48; y++) {
				for (int x = 0; x < 48; x++) {
					sv[y * 48 + x] = PixelOps.fromHsv(this.svHue, x / 47f, 1f - y / 47f, 255);
				}
			}
			this.svTex.upload(sv);
		}

		// Overlays can change the picture without a revision bump, so while any of them is active
		// the canvas is uploaded every frame.
		final boolean dynamic = this.drag == Drag.SHAPE || this.drag == Drag.MOVE || this.floatPx != null
			|| this.filterPreview != null || this.filterDirty || this.onion;
		if (this.forceUpload || dynamic || this.uploadedRevision != this.doc.revision || this.uploadedFrame != this.doc.current) {
			// The filter preview is recomputed here, at most once per frame, rather than on every
			// slider event.
			if (this.filterDirty) {
				this.filterDirty = false;
				this.computeFilterPreview();
			}
			this.canvasTex.upload(this.displayPixels());
			this.uploadedRevision = this.doc.revision;
			this.uploadedFrame = this.doc.current;
			this.forceUpload = false;
		}
	}

	/** The pixels that should be on the canvas right now: the document plus any onion skin, shape, filter or float preview. */
	private int[] displayPixels() {
		// When there is nothing to overlay, the result is the frame (or filter preview) array
		// itself rather than a copy.
		final int[] base = this.filterPreview != null ? this.filterPreview : this.doc.frame();
		final boolean copy = this.drag == Drag.SHAPE || this.floatPx != null
			|| (this.onion && this.doc.frames.size() > 1);
		if (!copy) {
			return base;
		}
		final int w = this.doc.width;
		final int h = this.doc.height;
		// Overlays are drawn onto a copy, so the document stays untouched until the gesture
		// commits.
		final int[] out = base.clone();

		if (this.onion && this.doc.frames.size() > 1) {
			// floorMod wraps to the last frame when the first one is current.
			final int[] prev = this.doc.frames.get(Math.floorMod(this.doc.current - 1, this.doc.frames.size()));
			for (int i = 0; i < out.length; i++) {
				// previous frame, tinted and faded, underneath
				final int ghost = prev[i];
				if (ghost >>> 24 > 0) {
					// Each visible ghost pixel is pulled 35 % toward the tint colour and its alpha
					// cut to 32 %; an alpha of 200 becomes 64.
					final int tinted = PixelOps.lerp(ghost, 0xFFFF5A5A, 0.35f);
					final int faded = (tinted & 0xFFFFFF) | (Math.round((ghost >>> 24) * 0.32f) << 24);
					out[i] = PixelOps.over(faded, out[i], 1f);
				}
			}
		}
		if (this.drag == Drag.SHAPE) {
			// The shape being dragged is drawn live with applyShape, the same routine that commits
			// it on release.
			this.applyShape(out, this.startX, this.startY, this.curX, this.curY);
		}
		if (this.floatPx != null) {
			for (int y = 0; y < h; y++) {
				// Each masked float pixel moves by floatDx, floatDy; pixels that land outside the
				// canvas are not drawn.
				for (int x = 0; x < w; x++) {
					final int i = y * w + x;
					if (this.floatMask[i]) {
						final int tx = x + this.floatDx;
						final int ty = y + this.floatDy;
						if (tx >= 0 && ty >= 0 && tx < w && ty < h) {
							out[ty * w + tx] = PixelOps.over(out[ty * w + tx], this.floatPx[i], 1f);
						}
					}
				}
			}
		}
		return out;
	}

	// ----------------------------------------------------------- toolbar

	private void drawToolbar(final class_332 context, final int mouseX, final int mouseY) {
		// Tools sit in a two-column grid on a 24 px pitch. 17 tools make 9 rows, and the backing
		// panel height follows from (n + 1) / 2.
		final int size = 22;
		final Tool[] tools = Tool.values();
		VeloDraw.fillRounded(context, this.tbX - 2, this.tbY - 2, 54, ((tools.length + 1) / 2) * 24 + 4, 8, 0x0CFFFFFF);
		for (int i = 0; i < tools.length; i++) {
			final Tool t = tools[i];
			final int x = this.tbX + (i % 2) * 24;
			final int y = this.tbY + (i / 2) * 24;
			// Each button's action captures its own tool, so a click runs selectTool with that
			// tool.
			this.hits.add(PackUi.iconButton(context, x, y, size, t.glyph, this.tool == t, mouseX, mouseY, () -> this.selectTool(t)));
			if (VeloUi.inside(mouseX, mouseY, x, y, size, size)) {
				this.tooltip = List.of(t.label + "  (" + t.key + ")", t.hint);
			}
		}

		// colour swatches: primary over secondary
		final int y = this.tbY + ((tools.length + 1) / 2) * 24 + 10;
		// The secondary swatch is drawn first and offset down and right, so the primary swatch
		// overlaps it.
		VeloDraw.fillRounded(context, this.tbX + 16, y + 14, 26, 26, 5, 0xFF2C2C33);
		this.swatch(context, this.tbX + 16, y + 14, 26, this.secondary);
		VeloDraw.fillRounded(context, this.tbX + 2, y, 28, 28, 5, 0xFF2C2C33);
		this.swatch(context, this.tbX + 2, y, 28, this.primary);
		VeloDraw.strokeRounded(context, this.tbX + 2, y, 28, 28, 5, 0xC0FFFFFF);
		// One 50 x 42 hit covers both swatches, and a click anywhere in it swaps them.
		this.hits.add(new VeloUi.Hit(this.tbX, y, 50, 42, this::swapColors));
		if (VeloUi.inside(mouseX, mouseY, this.tbX, y, 50, 42)) {
			this.tooltip = List.of("Primary / secondary colour", "Click or press X to swap");
		}
	}

	private void swatch(final class_332 context, final int x, final int y, final int s, final int c) {
		// A four-cell checker under the colour makes transparency visible.
		final int half = s / 2;
		context.method_25294(x + 2, y + 2, x + half, y + half, 0xFF55555E);
		context.method_25294(x + half, y + half, x + s - 2, y + s - 2, 0xFF55555E);
		context.method_25294(x + 2, y + half, x + half, y + s - 2, 0xFF3A3A42);
		context.method_25294(x + half, y + 2, x + s - 2, y + half, 0xFF3A3A42);
		VeloDraw.fillRounded(context, x + 1, y + 1, s - 2, s - 2, 4, c);
	}

	private void selectTool(final Tool t) {
		// Leaving the Move tool bakes any float layer into the frame before the switch.
		if (this.tool == Tool.MOVE && t != Tool.MOVE) {
			this.dropFloating();
		}
		this.tool = t;
	}

	private void swapColors() {
		// Also refreshes hsv and the hex text, and marks the filter preview stale because Replace
		// reads both colours.
		final int t = this.primary;
		this.primary = this.secondary;
		this.secondary = t;
		this.hsv = PixelOps.hsv(this.primary);
		this.syncHex();
		this.filterDirty = true;
	}

	// ----------------------------------------------------------- options bar

	private void drawOptions(final class_332 context, final int mouseX, final int mouseY) {
		final int x = this.optX;
		final int y = this.optY;
		// Tool options flow left to right from ox, and the fixed buttons flow right to left from
		// rx; limit, 8 px left of the zoom button, is where the left side has to stop.
		VeloDraw.fillRounded(context, this.optX - 2, this.optY - 1, this.optW + 4, 24, 7, 0x0CFFFFFF);

		int ox = x + 6;
		final ToolSettings s = this.ts();
		MenuKit.text(context, this.field_22793, MenuKit.uiBold(this.tool.label), ox, y + 7, 0xFFEDE6E6);
		ox += this.field_22793.method_27525(MenuKit.uiBold(this.tool.label)) + 12;

		// right-side options: undo/redo, tile, grid, zoom
		final int right = this.optX + this.optW - 4;
		int rx = right - 18;
		this.hits.add(PackUi.iconButton(context, rx, y + 2, 18, "redo", false, mouseX, mouseY, this::redo));
		rx -= 20;
		this.hits.add(PackUi.iconButton(context, rx, y + 2, 18, "undo", false, mouseX, mouseY, this::undo));
		if (VeloUi.inside(mouseX, mouseY, rx, y + 2, 38, 18)) {
			// Undo and redo share one 38 px tooltip zone, split at rx + 19 where the two 18 px
			// buttons meet.
			this.tooltip = mouseX < rx + 19
				? List.of("Undo (Ctrl+Z)", this.doc.canUndo() ? this.doc.undoCount() + " steps back" : "Nothing to undo")
				: List.of("Redo (Ctrl+Y / Ctrl+Shift+Z)", this.doc.canRedo() ? this.doc.redoCount() + " steps forward" : "Nothing to redo");
		}
		rx -= 26;
		this.hits.add(PackUi.iconButton(context, rx, y + 2, 18, "tile", this.tile, mouseX, mouseY, () -> this.tile = !this.tile));
		if (VeloUi.inside(mouseX, mouseY, rx, y + 2, 18, 18)) {
			this.tooltip = List.of("Tile preview", "Shows the texture repeated to spot seams");
		}
		rx -= 20;
		this.hits.add(PackUi.iconButton(context, rx, y + 2, 18, "grid", this.grid, mouseX, mouseY, () -> this.grid = !this.grid));
		rx -= 52;
		// Shows the zoom as a rounded percentage, so 0.75 reads 75%; clicking the button refits
		// the view.
		final String zoomLabel = Math.round(this.zoom * 100f) + "%";
		this.hits.add(PackUi.button(context, rx, y + 2, 48, 18, zoomLabel, 0, true, mouseX, mouseY, this::fitView));
		if (VeloUi.inside(mouseX, mouseY, rx, y + 2, 48, 18)) {
			this.tooltip = List.of("Zoom", "Mouse wheel zooms, click fits the canvas");
		}

		// Sliders and small buttons check this limit and are left out when they would cross it;
		// steppers and toggles do not check it.
		final int limit = rx - 8;

		// Size applies to the painting tools and the line and outline shapes, but not to Gradient.
		if (this.tool.paints() || this.tool == Tool.LINE || this.tool == Tool.RECT || this.tool == Tool.ELLIPSE) {
			ox = this.stepper(context, ox, y, "Size", s.size + " px", () -> s.size = Math.max(1, s.size - 1),
				() -> s.size = Math.min(64, s.size + 1), mouseX, mouseY);
			// Round versus square only matters above 1 px, so the toggle is hidden at size 1.
			if (this.tool.paints() && s.size > 1) {
				ox = this.toggle(context, ox, y, s.round ? "Round" : "Square", s.round, () -> s.round = !s.round, mouseX, mouseY);
			}
		}
		if (this.tool == Tool.RECT || this.tool == Tool.ELLIPSE) {
			ox = this.toggle(context, ox, y, "Filled", s.filled, () -> s.filled = !s.filled, mouseX, mouseY);
		}
		if (this.tool.paints() || this.tool == Tool.FILL) {
			ox = this.inlineSlider(context, ox, y, limit, "opacity", "Opacity", Math.round(s.opacity * 100f) + "%",
				s.opacity, 0.05, 1.0, v -> s.opacity = (float) v, mouseX, mouseY);
		}
		if (this.tool == Tool.FILL || this.tool == Tool.WAND) {
			ox = this.inlineSlider(context, ox, y, limit, "tolerance", "Tolerance", Math.round(s.tolerance * 100f) + "%",
				s.tolerance, 0.0, 1.0, v -> s.tolerance = (float) v, mouseX, mouseY);
			ox = this.toggle(context, ox, y, "Contiguous", s.contiguous, () -> s.contiguous = !s.contiguous, mouseX, mouseY);
		}
		if (this.tool == Tool.GRADIENT) {
			// A value of 0 or 1 shows as Smooth; the setter rounds the slider value to whole
			// steps.
			ox = this.inlineSlider(context, ox, y, limit, "steps", "Steps", s.steps <= 1 ? "Smooth" : String.valueOf(s.steps),
				s.steps, 0, 16, v -> s.steps = (int) Math.round(v), mouseX, mouseY);
		}
		// The mirror toggles are offered to every tool that goes through mirrored() or the
		// mirrored shape copies in applyShape.
		if (this.tool.paints() || this.tool == Tool.LINE || this.tool == Tool.RECT || this.tool == Tool.ELLIPSE || this.tool == Tool.FILL) {
			ox = this.toggle(context, ox, y, "Mirror X", this.mirrorX, () -> this.mirrorX = !this.mirrorX, mouseX, mouseY);
			ox = this.toggle(context, ox, y, "Mirror Y", this.mirrorY, () -> this.mirrorY = !this.mirrorY, mouseX, mouseY);
		}
		if (this.tool.selects()) {
			final String[] modes = {"New", "Add", "Subtract", "Intersect"};
			// Mode buttons stop at the first one that would cross limit, so a narrow bar drops the
			// rest.
			for (int i = 0; i < modes.length; i++) {
				final int mode = i;
				final int w = this.field_22793.method_27525(MenuKit.ui(modes[i])) + 14;
				if (ox + w > limit) {
					break;
				}
				this.hits.add(PackUi.button(context, ox, y + 2, w, 18, modes[i], s.mode == i ? 1 : 0, true,
					mouseX, mouseY, () -> s.mode = mode));
				ox += w + 3;
			}
			ox += 6;
			ox = this.smallButton(context, ox, y, limit, "All", this::selectAll, mouseX, mouseY);
			ox = this.smallButton(context, ox, y, limit, "None", this::deselect, mouseX, mouseY);
			ox = this.smallButton(context, ox, y, limit, "Invert", this::invertSelection, mouseX, mouseY);
		}
		if (this.tool == Tool.MOVE && this.floatPx != null) {
			ox = this.smallButton(context, ox, y, limit, "Drop", this::dropFloating, mouseX, mouseY);
		}

		// tool hint at the far left of what remains
		if (ox < limit - 40) {
			// Only these four tools show their hint here, and only when more than 40 px are left.
			if (this.tool == Tool.PICKER || this.tool == Tool.MOVE || this.tool == Tool.HAND || this.tool == Tool.SHADE) {
				MenuKit.text(context, this.field_22793, MenuKit.small(VeloUi.trim(this.tool.hint, limit - ox)), ox, y + 8, 0xFF8E8384);
			}
		}
	}

	/**
	 * Returns the x after the control: label, minus button, a value box at least 30 px wide, plus
	 * button and a 10 px gap.
	 */
	private int stepper(final class_332 context, final int x, final int y, final String label, final String value,
						final Runnable minus, final Runnable plus, final int mouseX, final int mouseY) {
		MenuKit.text(context, this.field_22793, MenuKit.small(label), x, y + 8, 0xFF8E8384);
		int ox = x + this.field_22793.method_27525(MenuKit.small(label)) + 4;
		this.hits.add(PackUi.iconButton(context, ox, y + 3, 16, "left", false, mouseX, mouseY, minus));
		final class_2561 v = MenuKit.ui(value);
		final int vw = Math.max(30, this.field_22793.method_27525(v) + 6);
		MenuKit.text(context, this.field_22793, v, ox + 18 + (vw - this.field_22793.method_27525(v)) / 2, y + 7, 0xFFEDE6E6);
		this.hits.add(PackUi.iconButton(context, ox + 18 + vw, y + 3, 16, "right", false, mouseX, mouseY, plus));
		return ox + 18 + vw + 16 + 10;
	}

	private int toggle(final class_332 context, final int x, final int y, final String label, final boolean on,
					   final Runnable action, final int mouseX, final int mouseY) {
		// Button width is the label text plus 14 px of padding; returns the next free x after a 4
		// px gap.
		final int w = this.field_22793.method_27525(MenuKit.ui(label)) + 14;
		this.hits.add(PackUi.button(context, x, y + 2, w, 18, label, on ? 1 : 0, true, mouseX, mouseY, action));
		return x + w + 4;
	}

	private int smallButton(final class_332 context, final int x, final int y, final int limit, final String label,
							final Runnable action, final int mouseX, final int mouseY) {
		final int w = this.field_22793.method_27525(MenuKit.ui(label)) + 14;
		// Returns x unchanged and registers no hit when the button would cross limit.
		if (x + w > limit) {
			return x;
		}
		this.hits.add(PackUi.button(context, x, y + 2, w, 18, label, 0, true, mouseX, mouseY, action));
		return x + w + 3;
	}

	private int inlineSlider(final class_332 context, final int x, final int y, final int limit, final String id,
							 final String label, final String value, final double v, final double min, final double max,
							 final DoubleConsumer set, final int mouseX, final int mouseY) {
		final int w = 92;
		// The fixed 92 px slider is skipped entirely when it would cross limit.
		if (x + w > limit) {
			return x;
		}
		// The id joins the tool name and the setting name, so each tool's slider of a given kind
		// gets its own key.
		this.hits.add(PackUi.slider(context, "opt:" + this.tool + id, x, y - 1, w, label, value, v, min, max,
			mouseX, mouseY, this.slider, set, this::startSlider));
		return x + w + 12;
	}

	private void startSlider(final PackUi.SliderDrag s) {
		// PackUi calls this when a slider is grabbed; from then on method_25403 feeds the pointer
		// x to slider.update until release clears it.
		this.slider = s;
		this.drag = Drag.SLIDER;
	}

	// ----------------------------------------------------------- viewport

	private void drawViewport(final class_332 context, final int mouseX, final int mouseY) {
		VeloDraw.fillRounded(context, this.vpX, this.vpY, this.vpW, this.vpH, 8, 0xFF16161B);
		// Drawing is limited to the viewport inset by 1 px until method_44380 further down; the
		// info bubble is drawn after that.
		context.method_44379(this.vpX + 1, this.vpY + 1, this.vpX + this.vpW - 1, this.vpY + this.vpH - 1);

		// Screen size of the image, at least 1 px even at 0.25x on a tiny texture.
		final int w = Math.max(1, Math.round(this.doc.width * this.zoom));
		final int h = Math.max(1, Math.round(this.doc.height * this.zoom));
		final int ix = Math.round(this.viewX);
		final int iy = Math.round(this.viewY);

		if (this.tile) {
			// Tile mode draws the eight neighbouring copies at reduced alpha around the real one,
			// so seams show at the borders.
			for (int ty = -1; ty <= 1; ty++) {
				for (int tx = -1; tx <= 1; tx++) {
					if (tx != 0 || ty != 0) {
						this.canvasTex.drawTinted(context, ix + tx * w, iy + ty * h, w, h, 0xA0FFFFFF);
					}
				}
			}
		}
		VeloDraw.shadow(context, ix, iy, w, h, 2, 10, 3, 0x70000000);
		this.checkerTex.draw(context, ix, iy, w, h);
		this.canvasTex.draw(context, ix, iy, w, h);

		// The pixel grid appears only from 6x up and is brighter from 16x; lines are drawn only
		// for interior boundaries and are clipped to the visible part.
		if (this.grid && this.zoom >= 6f) {
			final int line = this.zoom >= 16f ? 0x26FFFFFF : 0x16FFFFFF;
			final int x0 = Math.max(this.vpX, ix);
			final int x1 = Math.min(this.vpX + this.vpW, ix + w);
			final int y0 = Math.max(this.vpY, iy);
			final int y1 = Math.min(this.vpY + this.vpH, iy + h);
			for (int i = 1; i < this.doc.width; i++) {
				final int gx = ix + Math.round(i * this.zoom);
				if (gx > this.vpX && gx < this.vpX + this.vpW) {
					context.method_25294(gx, y0, gx + 1, y1, line);
				}
			}
			for (int i = 1; i < this.doc.height; i++) {
				final int gy = iy + Math.round(i * this.zoom);
				if (gy > this.vpY && gy < this.vpY + this.vpH) {
					context.method_25294(x0, gy, x1, gy + 1, line);
				}
			}
		}

		// The guide sits at w / 2 on screen, the axis about which mirrored() reflects x to width -
		// 1 - x.
		if (this.mirrorX && (this.tool.paints() || this.tool.shapes() || this.tool == Tool.FILL)) {
			final int mx = ix + w / 2;
			context.method_25294(mx, iy, mx + 1, iy + h, VeloUi.withAlpha(VeloStyle.accent(), 160));
		}
		if (this.mirrorY && (this.tool.paints() || this.tool.shapes() || this.tool == Tool.FILL)) {
			final int my = iy + h / 2;
			context.method_25294(ix, my, ix + w, my + 1, VeloUi.withAlpha(VeloStyle.accent(), 160));
		}

		// selection marching ants
		this.drawSelection(context, ix, iy);
		// The lasso path is drawn as segments between consecutive stored points, which needs at
		// least two points (four floats).
		if (this.drag == Drag.LASSO && this.lassoPoints.size() >= 4) {
			for (int i = 2; i < this.lassoPoints.size(); i += 2) {
				VeloDraw.line(context, ix + this.lassoPoints.get(i - 2) * this.zoom, iy + this.lassoPoints.get(i - 1) * this.zoom,
					ix + this.lassoPoints.get(i) * this.zoom, iy + this.lassoPoints.get(i + 1) * this.zoom, 1f, 0xFFFFFFFF);
			}
		}

		// stroke footprint + hovered pixel
		final boolean inViewport = VeloUi.inside(mouseX, mouseY, this.vpX, this.vpY, this.vpW, this.vpH);
		// Floor rather than truncation keeps positions left of or above the canvas negative: -0.5
		// gives -1, not 0.
		this.hoverX = (int) Math.floor((mouseX - this.viewX) / this.zoom);
		this.hoverY = (int) Math.floor((mouseY - this.viewY) / this.zoom);
		final boolean onImage = inViewport && this.hoverX >= 0 && this.hoverY >= 0
			&& this.hoverX < this.doc.width && this.hoverY < this.doc.height;

		// && binds before ||, so the footprint shows when hovering idle in the viewport, or at any
		// point during a paint drag, even outside the viewport.
		if (inViewport && this.drag == Drag.NONE || this.drag == Drag.PAINT) {
			if (this.tool.paints() || this.tool == Tool.LINE || this.tool == Tool.RECT || this.tool == Tool.ELLIPSE) {
				this.drawFootprint(context, ix, iy, this.hoverX, this.hoverY);
			} else if (onImage) {
				// Other tools outline only the single hovered pixel, and only over the image.
				VeloDraw.strokeRect(context, ix + Math.round(this.hoverX * this.zoom), iy + Math.round(this.hoverY * this.zoom),
					Math.max(1, Math.round(this.zoom)), Math.max(1, Math.round(this.zoom)), 0xC0FFFFFF);
			}
		}

		context.method_44380();

		// status / colour info bubble
		String info;
		// The bubble prefers a status less than 4.5 s old, then the hovered pixel's position and
		// colour, then the texture size, frame count and unsaved flag. A hovered alpha of 128
		// shows as 50%.
		if (!this.status.isEmpty() && System.currentTimeMillis() - this.statusAt < 4500) {
			info = this.status;
		} else if (onImage) {
			final int c = this.doc.frame()[this.hoverY * this.doc.width + this.hoverX];
			info = this.hoverX + ", " + this.hoverY + "   "
				+ (c >>> 24 == 0 ? "transparent"
				: String.format(Locale.ROOT, "#%06X", c & 0xFFFFFF)
				+ (c >>> 24 == 255 ? "" : "  " + Math.round((c >>> 24) / 2.55f) + "%"));
		} else {
			info = this.doc.width + " x " + this.doc.height
				+ (this.doc.animated() ? "  -  " + this.doc.frames.size() + " frames" : "")
				+ (this.doc.dirty ? "  -  unsaved" : "");
		}
		final class_2561 infoText = MenuKit.small(info);
		final int iw = this.field_22793.method_27525(infoText) + 12;
		VeloDraw.fillRounded(context, this.vpX + 6, this.vpY + this.vpH - 18, iw, 13, 4, 0xC0101014);
		MenuKit.text(context, this.field_22793, infoText, this.vpX + 12, this.vpY + this.vpH - 15, 0xFFB3A8A9);
		// A swatch of the hovered colour, forced opaque, for the tools where that colour matters.
		if (onImage && (this.tool.paints() || this.tool == Tool.FILL || this.tool == Tool.PICKER)) {
			final int c = this.doc.frame()[this.hoverY * this.doc.width + this.hoverX];
			if (c >>> 24 != 0) {
				VeloDraw.fillRounded(context, this.vpX + 10 + iw, this.vpY + this.vpH - 18, 13, 13, 4, c | 0xFF000000);
			}
		}
	}

	private void drawFootprint(final class_332 context, final int ix, final int iy, final int px, final int py) {
		// Tools other than the painters and the line and outline shapes preview a single pixel.
		final int size = this.tool != Tool.LINE && this.tool != Tool.RECT && this.tool != Tool.ELLIPSE && !this.tool.paints()
			? 1 : this.ts().size;
		final boolean round = this.tool.paints() && this.ts().round;
		// Offset from the hovered pixel to the footprint's top-left: size 4 gives r0 1, so the box
		// covers px - 1 through px + 2.
		final int r0 = (size - 1) / 2;
		if (size * this.zoom > 120f || size > 24) {
			// just an outline at high brush sizes
			VeloDraw.strokeRect(context, ix + Math.round((px - r0) * this.zoom), iy + Math.round((py - r0) * this.zoom),
				Math.round(size * this.zoom), Math.round(size * this.zoom), 0xC0FFFFFF);
			return;
		}
		final boolean[] mask = new boolean[size * size];
		final int[] tmp = new int[size * size];
		// The footprint comes from stamping colour -1 into a zeroed scratch buffer at (r0, r0)
		// with the brush's own size and roundness; every pixel left non-zero is part of it.
		PixelOps.stamp(tmp, size, size, null, r0, r0, size, round, -1, 1f, PixelOps.Mode.PAINT, null);
		for (int i = 0; i < tmp.length; i++) {
			mask[i] = tmp[i] != 0;
		}
		// The eraser footprint is tinted red; the other tools show the primary colour at alpha
		// 144.
		final int fill = this.tool == Tool.ERASER ? 0x50FF6060 : VeloUi.withAlpha(this.primary, 144);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				if (mask[y * size + x]) {
					final int sx = ix + Math.round((px - r0 + x) * this.zoom);
					final int sy = iy + Math.round((py - r0 + y) * this.zoom);
					final int ex = ix + Math.round((px - r0 + x + 1) * this.zoom);
					final int ey = iy + Math.round((py - r0 + y + 1) * this.zoom);
					// Each cell covers at least 1 x 1 screen pixel, even below 1x zoom.
					context.method_25294(sx, sy, Math.max(sx + 1, ex), Math.max(sy + 1, ey), fill);
				}
			}
		}
		VeloDraw.strokeRect(context, ix + Math.round((px - r0) * this.zoom), iy + Math.round((py - r0) * this.zoom),
			Math.max(1, Math.round(size * this.zoom)), Math.max(1, Math.round(size * this.zoom)), 0x90FFFFFF);
	}

	private void drawSelection(final class_332 context, final int ix, final int iy) {
		// The outline follows, in order of preference, the selection being dragged, the moving
		// float layer, then the committed selection.
		final boolean[] mask = this.pendingMask != null ? this.pendingMask
			: this.floatMask != null ? this.shiftedFloatMask() : this.doc.selection;
		if (mask == null) {
			return;
		}
		// The edge list is cached by mask identity and document revision. shiftedFloatMask returns
		// a new array on each call, so while a float layer is shown the edges are rebuilt every
		// frame.
		if (mask != this.edgesFor || this.edgesRevision != this.doc.revision) {
			this.computeEdges(mask);
			this.edgesFor = mask;
			this.edgesRevision = this.doc.revision;
		}
		// phase steps through 0 to 3 every 140 ms, and phase / 2 swaps the alternating dash
		// colours every 280 ms, which makes the outline march.
		final int phase = (int) ((System.currentTimeMillis() / 140) % 4);
		// Each edge segment spans one zoomed pixel and is at least 1 screen pixel long.
		final int z = Math.max(1, Math.round(this.zoom));
		for (int e = 0; e < this.edgeCount; e++) {
			final int x = this.edges[e * 3];
			final int y = this.edges[e * 3 + 1];
			final int dir = this.edges[e * 3 + 2];
			final int sx = ix + Math.round(x * this.zoom);
			final int sy = iy + Math.round(y * this.zoom);
			final int color = ((x + y + phase / 2) & 1) == 0 ? 0xFFFFFFFF : 0xFF101014;
			if (dir == 0) {
				context.method_25294(sx, sy, sx + z, sy + 1, color);
			} else {
				context.method_25294(sx, sy, sx + 1, sy + z, color);
			}
		}
	}

	/** The live float layer moves the selection outline with it. */
	private boolean[] shiftedFloatMask() {
		// Applies the same shift and clipping as displayPixels, producing a fresh canvas-sized
		// mask.
		final boolean[] out = new boolean[this.floatMask.length];
		final int w = this.doc.width;
		final int h = this.doc.height;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (this.floatMask[y * w + x]) {
					final int tx = x + this.floatDx;
					final int ty = y + this.floatDy;
					if (tx >= 0 && ty >= 0 && tx < w && ty < h) {
						out[ty * w + tx] = true;
					}
				}
			}
		}
		return out;
	}

	/** Boundary edges as (x, y, dir) triples: dir 0 = horizontal edge, 1 = vertical edge. */
	private void computeEdges(final boolean[] mask) {
		// Capacity is four edges per pixel, capped at 24000 edges. Both loops stop once fewer than
		// four slots remain, because one pixel can add all four sides, so a very large selection
		// is outlined only partly.
		final int w = this.doc.width;
		final int h = this.doc.height;
		int n = 0;
		int[] out = new int[Math.min(24000, mask.length * 4) * 3];
		for (int y = 0; y < h && n < out.length / 3 - 4; y++) {
			for (int x = 0; x < w && n < out.length / 3 - 4; x++) {
				if (!mask[y * w + x]) {
					continue;
				}
				// A side counts as an edge when the neighbour across it is outside the image or
				// unselected; a fully selected 16 x 16 canvas yields 64 edges, 16 along each
				// border.
				if (y == 0 || !mask[(y - 1) * w + x]) {
					out[n * 3] = x;
					out[n * 3 + 1] = y;
					out[n * 3 + 2] = 0;
					n++;
				}
				// Bottom and right edges are stored at y + 1 and x + 1, on the far side of the
				// pixel.
				if (y == h - 1 || !mask[(y + 1) * w + x]) {
					out[n * 3] = x;
					out[n * 3 + 1] = y + 1;
					out[n * 3 + 2] = 0;
					n++;
				}
				if (x == 0 || !mask[y * w + x - 1]) {
					out[n * 3] = x;
					out[n * 3 + 1] = y;
					out[n * 3 + 2] = 1;
					n++;
				}
				if (x == w - 1 || !mask[y * w + x + 1]) {
					out[n * 3] = x + 1;
					out[n * 3 + 1] = y;
					out[n * 3 + 2] = 1;
					n++;
				}
			}
		}
		this.edges = out;
		this.edgeCount = n;
	}

	// ----------------------------------------------------------- timeline

	private void drawTimeline(final class_332 context, final int mouseX, final int mouseY) {
		// The left column holds play/pause and the onion toggle, a 196 px block on the right holds
		// frame editing, interpolation and timing, and the thumbnail strip fills the space
		// between.
		VeloDraw.fillRounded(context, this.tlX, this.tlY, this.tlW, this.tlH, 8, 0x0CFFFFFF);

		final int x = this.tlX + 6;
		final int y = this.tlY + 6;
		this.hits.add(PackUi.iconButton(context, x, y, 20, this.playing ? "pause" : "play", this.playing, mouseX, mouseY,
			() -> this.playing = !this.playing));
		if (VeloUi.inside(mouseX, mouseY, x, y, 20, 20)) {
			this.tooltip = List.of(this.playing ? "Pause (P)" : "Play (P)", "Plays the animation in the preview");
		}
		this.hits.add(PackUi.iconButton(context, x, y + 22, 20, "onion", this.onion, mouseX, mouseY, () -> {
			// Onion skin changes the composited pixels without a revision bump, so the toggle
			// forces an upload.
			this.onion = !this.onion;
			this.forceUpload = true;
		}));
		if (VeloUi.inside(mouseX, mouseY, x, y + 22, 20, 20)) {
			this.tooltip = List.of("Onion skin", "Shows the previous frame faintly under this one");
		}

		// frame timing + order on the right edge
		final int controlsW = 196;
		final int cx = this.tlX + this.tlW - controlsW - 6;
		this.hits.add(PackUi.iconButton(context, cx, y, 20, "plus", false, mouseX, mouseY, () -> {
			// Frame actions bake the float layer first, so it lands on the frame it was lifted
			// from.
			this.dropFloating();
			this.doc.addFrame(false);
			// Reaching two frames is when the texture becomes animated, hence the separate
			// message.
			this.setStatus(this.doc.frames.size() == 2
				? "Now animated - saved with a .mcmeta file" : "Frame added");
		}));
		this.hits.add(PackUi.iconButton(context, cx + 22, y, 20, "copy", false, mouseX, mouseY, () -> {
			this.dropFloating();
			this.doc.addFrame(true);
		}));
		this.hits.add(PackUi.iconButton(context, cx + 44, y, 20, "trash", false, mouseX, mouseY, () -> {
			this.dropFloating();
			this.doc.deleteFrame();
		}));
		this.hits.add(PackUi.iconButton(context, cx + 66, y, 20, "left", false, mouseX, mouseY, () -> this.doc.moveFrame(-1)));
		this.hits.add(PackUi.iconButton(context, cx + 88, y, 20, "right", false, mouseX, mouseY, () -> this.doc.moveFrame(1)));
		if (VeloUi.inside(mouseX, mouseY, cx, y, 108, 20)) {
			// The buttons sit on a 22 px pitch, so the offset divided by 22 picks the tooltip,
			// clamped to the five entries.
			final int which = (mouseX - cx) / 22;
			final String[] tips = {"New empty frame", "Duplicate frame", "Delete frame", "Move frame left", "Move frame right"};
			this.tooltip = List.of(tips[Math.max(0, Math.min(4, which))]);
		}

		// interpolation + frame time
		this.hits.add(PackUi.button(context, cx + 112, y + 1, 84, 18, "Interpolate", this.doc.interpolate ? 1 : 0,
			this.doc.animated(), mouseX, mouseY, () -> {
			// Interpolate is only enabled for animated documents, and toggling it counts as a
			// document change.
			this.doc.interpolate = !this.doc.interpolate;
			this.doc.changed();
		}));
		final int ft = this.doc.frametime;
		// The arrows step the frame time by one tick; with Shift they change only the current
		// frame.
		this.hits.add(PackUi.iconButton(context, cx, y + 24, 16, "left", false, mouseX, mouseY, () -> this.setFrameTime(-1)));
		final String time = this.currentFrameTimeLabel();
		final class_2561 tt = MenuKit.small(time);
		// The label is centred in the 160 px between the two arrows.
		MenuKit.text(context, this.field_22793, tt, cx + 18 + (160 - this.field_22793.method_27525(tt)) / 2, y + 29, 0xFFB3A8A9);
		this.hits.add(PackUi.iconButton(context, cx + 180, y + 24, 16, "right", false, mouseX, mouseY, () -> this.setFrameTime(1)));
		if (VeloUi.inside(mouseX, mouseY, cx, y + 24, 196, 16)) {
			this.tooltip = List.of("Frame time (" + ft + " ticks = " + String.format(Locale.ROOT, "%.2f", ft / 20f) + " s)",
				"Shift: only this frame's time");
		}

		// frame strip
		final int stripX = x + 28;
		final int stripW = cx - 10 - stripX;
		final int thumb = 38;
		final int count = this.doc.frames.size();
		// Thumbnails are built only when all frames together hold at most 2,000,000 pixels, so 30
		// frames of 256 x 256 (1,966,080) still qualify. The product is computed in long so it
		// cannot overflow.
		final boolean thumbs = (long) this.doc.width * this.doc.height * count <= 2_000_000L;
		// All frames are stacked vertically in one texture, rebuilt when the revision or any
		// dimension changes; each thumbnail draws its own band starting at y = i * height.
		if (thumbs && (this.stripTex == null || this.stripRevision != this.doc.revision
			|| this.stripTex.width != this.doc.width || this.stripTex.height != this.doc.height * count)) {
			if (this.stripTex != null) {
				this.stripTex.release();
			}
			this.stripTex = new GpuImage("frame strip", this.doc.width, this.doc.height * count);
			final int[] all = new int[this.doc.width * this.doc.height * count];
			for (int i = 0; i < count; i++) {
				System.arraycopy(this.doc.frames.get(i), 0, all, i * this.doc.width * this.doc.height, this.doc.width * this.doc.height);
			}
			this.stripTex.upload(all);
			this.stripRevision = this.doc.revision;
		}

		// Thumbnails are 42 px apart (38 plus 4), so scrolling stops once the last one is in view,
		// and a strip that fits entirely gets 0.
		final float maxScroll = Math.max(0, count * (thumb + 4) - stripW);
		this.frameScroll = Math.max(0f, Math.min(maxScroll, this.frameScroll));
		context.method_44379(stripX, this.tlY + 2, stripX + stripW, this.tlY + this.tlH - 2);
		// Frame currently shown by the playing animation, marked with a bar; -1 while stopped.
		final int playing0 = this.playing ? (int) this.doc.frameAt(this.ticks)[0] : -1;
		for (int i = 0; i < count; i++) {
			final int fx = stripX + i * (thumb + 4) - Math.round(this.frameScroll);
			// Thumbnails entirely outside the strip are skipped.
			if (fx + thumb < stripX || fx > stripX + stripW) {
				continue;
			}
			final boolean active = i == this.doc.current;
			// Also requiring the strip rectangle keeps the clipped-off part of a thumbnail from
			// being hovered or clicked.
			final boolean hovered = VeloUi.inside(mouseX, mouseY, fx, y, thumb, thumb) && VeloUi.inside(mouseX, mouseY, stripX, this.tlY, stripW, this.tlH);
			final float h = PackUi.hover("frame:" + i, hovered || active);
			VeloDraw.fillRounded(context, fx, y, thumb, thumb, 5, VeloAnim.lerpArgb(0x14FFFFFF, 0x26FFFFFF, h));
			if (thumbs && this.stripTex != null) {
				// Scaled to fit 32 px inside the 38 px cell while keeping the aspect ratio.
				final float sc = Math.min((float) (thumb - 6) / this.doc.width, (float) (thumb - 6) / this.doc.height);
				final int dw = Math.max(1, Math.round(this.doc.width * sc));
				final int dh = Math.max(1, Math.round(this.doc.height * sc));
				this.stripTex.draw(context, fx + (thumb - dw) / 2, y + (thumb - dh) / 2, dw, dh,
					0, i * this.doc.height, this.doc.width, this.doc.height);
			}
			if (active) {
				VeloDraw.strokeRounded(context, fx, y, thumb, thumb, 5, VeloStyle.accent());
			}
			if (i == playing0) {
				VeloDraw.fillRounded(context, fx + 2, y + thumb - 4, thumb - 4, 2, 1, 0xFFF7C04A);
			}
			// frame number + own timing badge
			final class_2561 n = MenuKit.small(String.valueOf(i + 1));
			MenuKit.text(context, this.field_22793, n, fx + 3, y + 2, 0xFFB3A8A9);
			// A per-frame time above 0 overrides the default and gets a badge such as 5t.
			final int own = this.doc.frameTimes.get(i);
			if (own > 0) {
				final class_2561 t = MenuKit.small(own + "t");
				MenuKit.text(context, this.field_22793, t, fx + thumb - 3 - this.field_22793.method_27525(t), y + 2, 0xFFF7C04A);
			}
			final int index = i;
			if (hovered) {
				// The click hit exists only while the thumbnail is hovered, which is enough
				// because hits are rebuilt every frame from the mouse position.
				this.hits.add(new VeloUi.Hit(fx, y, thumb, thumb, () -> {
					this.dropFloating();
					this.doc.current = index;
					// Changing frames re-runs an open filter's preview on the new frame.
					this.filterDirty = this.filter != null;
				}));
			}
		}
		context.method_44380();

		if (count == 1) {
			MenuKit.text(context, this.field_22793, MenuKit.small("Still texture - add a frame to animate it"),
				stripX + thumb + 10, y + 16, 0xFF8E8384);
		}
		if (this.doc.order != null) {
			MenuKit.text(context, this.field_22793, MenuKit.small("Custom play order kept"), stripX + 4, this.tlY + this.tlH - 10, 0xFFF7C04A);
		}
	}

	private String currentFrameTimeLabel() {
		// A stored time of 0 means the frame uses the default frametime; the emptiness check
		// guards the lookup.
		final int own = this.doc.frameTimes.isEmpty() ? 0 : this.doc.frameTimes.get(this.doc.current);
		final String base = this.doc.frametime + (this.doc.frametime == 1 ? " tick" : " ticks") + " / frame";
		return own > 0 ? "Frame " + (this.doc.current + 1) + ": " + own + "t  (default " + this.doc.frametime + ")" : base;
	}

	private void setFrameTime(final int by) {
		// With Shift, the current frame's own time is stepped, starting from the default when it
		// has none; storing 0 when the result equals the default lets the frame follow later
		// default changes. With default 2, Shift+right on a frame at 0 stores 3, and Shift+left
		// from 3 gives 2 and stores 0 again.
		final boolean shift = Keys.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || Keys.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
		if (shift) {
			final int own = this.doc.frameTimes.get(this.doc.current);
			final int base = own > 0 ? own : this.doc.frametime;
			final int next = Math.max(1, base + by);
			this.doc.frameTimes.set(this.doc.current, next == this.doc.frametime ? 0 : next);
		} else {
			// The shared default is clamped to 1 to 200 ticks, while per-frame times only have a
			// lower bound of 1.
			this.doc.frametime = Math.max(1, Math.min(200, this.doc.frametime + by));
		}
		this.doc.changed();
	}

	// ----------------------------------------------------------- right panel

	private void drawRightPanel(final class_332 context, final int mouseX, final int mouseY) {
		final int x = this.rpX;
		final int y = this.rpY;
		final int w = this.rpW;

		// colour editor: swatch + hex
		VeloDraw.fillRounded(context, x, y, 36, 26, 6, 0xFF2C2C33);
		this.swatch(context, x, y, 26, this.primary);
		// Draws the frame for hexField, highlighted when hexField.method_25370() is true.
		VeloStyle.drawInputField(context, x + 38, y + 2, w - 38, 22, this.hexField != null && this.hexField.method_25370(), false);

		// SV square
		int sy = y + 32;
		final int svW = w - 18;
		// Height is a sixth of the panel clamped to 40 to 90 px; updateColorDrag repeats this
		// formula and must stay in step with it.
		final int svH = Math.max(40, Math.min(90, this.rpH / 6));
		this.svTex.draw(context, x, sy, svW, svH);
		VeloDraw.strokeRect(context, x, sy, svW, svH, 0x30FFFFFF);
		// The SV knob sits at the saturation fraction across and the inverted value down.
		final float kx = x + this.hsv[1] * svW;
		final float ky = sy + (1f - this.hsv[2]) * svH;
		VeloDraw.strokeArc(context, kx, ky, 4f, 1.5f, 0f, 360f, 0xFFFFFFFF);
		VeloDraw.strokeArc(context, kx, ky, 5.5f, 1f, 0f, 360f, 0x80000000);
		// The hit lambdas capture this frame's mouse position, so the colour jumps to the click
		// point at once, before any drag event.
		this.hits.add(new VeloUi.Hit(x, sy, svW, svH, () -> {
			this.drag = Drag.SV;
			this.updateColorDrag(mouseX, mouseY);
		}));
		// hue bar
		this.hueTex.draw(context, x + w - 12, sy, 12, svH);
		// Hue marker: 0 degrees at the top, 360 at the bottom.
		final int hy = sy + Math.round(this.hsv[0] / 360f * svH);
		VeloDraw.fillRounded(context, x + w - 14, hy - 2, 16, 4, 2, 0xFFFFFFFF);
		this.hits.add(new VeloUi.Hit(x + w - 14, sy, 16, svH, () -> {
			this.drag = Drag.HUE;
			this.updateColorDrag(mouseX, mouseY);
		}));
		sy += svH + 6;

		// alpha slider
		for (int i = 0; i < w; i += 4) {
			// A two-row 4 px checker under the alpha gradient shows transparency.
			context.method_25294(x + i, sy, Math.min(x + w, x + i + 4), sy + 4, (i / 4) % 2 == 0 ? 0xFF55555E : 0xFF3A3A42);
			context.method_25294(x + i, sy + 4, Math.min(x + w, x + i + 4), sy + 8, (i / 4) % 2 == 0 ? 0xFF3A3A42 : 0xFF55555E);
		}
		// Gradient from fully transparent to fully opaque primary; the handle sits at alpha / 255
		// of the width.
		MenuKit.hGradient(context, x, sy, w, 8, this.primary & 0xFFFFFF, this.primary | 0xFF000000);
		final int axPos = x + Math.round((this.primary >>> 24) / 255f * w);
		VeloDraw.fillRounded(context, axPos - 2, sy - 2, 4, 12, 2, 0xFFFFFFFF);
		this.hits.add(new VeloUi.Hit(x, sy - 2, w, 12, () -> {
			this.drag = Drag.ALPHA;
			this.updateColorDrag(mouseX, mouseY);
		}));
		sy += 14;

		// palette strip: colours in the texture, then recently used
		if (this.paletteRevision != this.doc.revision && this.drag != Drag.PAINT) {
			this.texturePalette = PixelOps.palette(this.doc.frame(), 24);
			this.paletteRevision = this.doc.revision;
		}
		final int sw = 12;
		// Swatches are 12 px on a 14 px pitch, so a 188 px panel fits (188 + 2) / 14 = 13 per row.
		final int perRow = Math.max(1, (w + 2) / (sw + 2));
		sy = this.paletteRow(context, x, sy, perRow, sw, this.texturePalette, 2, mouseX, mouseY);
		// Texture colours get up to two rows and recents one, each row group starting where the
		// previous one ended.
		sy = this.paletteRow(context, x, sy + 2, perRow, sw, RECENTS.stream().mapToInt(Integer::intValue).toArray(), 1, mouseX, mouseY);

		// tabs: Preview / Adjust with an eased accent slider under the active one
		final int tabY = sy + 6;
		final int tabW = (w - 4) / 2;
		// tabSlide moves 28 % of the way toward the active tab each frame and snaps once within
		// 0.005; it sets the accent pill's position.
		this.tabSlide += (this.rightTab - this.tabSlide) * 0.28f;
		if (Math.abs(this.rightTab - this.tabSlide) < 0.005f) {
			this.tabSlide = this.rightTab;
		}
		VeloDraw.fillRounded(context, x, tabY, w, 16, 6, 0x0DFFFFFF);
		VeloDraw.fillRounded(context, Math.round(x + 2 + this.tabSlide * (tabW + 4 - 2)), tabY + 1, tabW - 2, 14, 5,
			VeloStyle.accent());
		final String[] tabNames = {"Preview", "Adjust"};
		for (int i = 0; i < 2; i++) {
			final int tx = x + i * (tabW + 4);
			// on is 1 for the tab under the pill and falls to 0 one tab away; labels turn bold
			// past the halfway point.
			final float on = 1f - Math.min(1f, Math.abs(this.tabSlide - i));
			final class_2561 label = on > 0.5f ? MenuKit.uiBold(tabNames[i]) : MenuKit.ui(tabNames[i]);
			final int color = VeloAnim.lerpArgb(0xFFB3A8A9, VeloStyle.onAccent(), on);
			MenuKit.text(context, this.field_22793, label, tx + (tabW - this.field_22793.method_27525(label)) / 2, tabY + 4, color);
			final int index = i;
			this.hits.add(new VeloUi.Hit(tx, tabY, tabW, 16, () -> this.switchTab(index)));
		}
		int cy = tabY + 22;

		// save / reload buttons are pinned to the panel bottom regardless of
		// which tab is showing, so the bottom edge is the same for both branches
		final int saveY = this.rpY + this.rpH - 18;
		// The tab body may use the space down to 6 px above the save row.
		final int contentBottom = saveY - 6;
		// the tab body sweeps in from the switch direction (scissored so it
		// never draws over the tabs above or the save row below)
		final float t = Math.min(1f, (System.nanoTime() - this.tabSwitchedAt) / 220_000_000f);
		final float eased = 1f - (float) Math.pow(1f - t, 3.0);
		final float slide = (1f - eased) * 14f * this.tabDirection;
		// The offset applies only between pushMatrix and popMatrix, so the save buttons below do
		// not move.
		context.method_51448().pushMatrix();
		context.method_51448().translate(slide, 0f);
		context.method_44379(x - 2, cy - 2, x + w + 2, contentBottom + 2);
		// Mouse x is shifted back by the same offset, so hover checks inside the body line up with
		// what is drawn.
		final int shiftedMouseX = mouseX - Math.round(slide);
		if (this.rightTab == 0) {
			this.drawPreview(context, x, cy, w, contentBottom - cy, shiftedMouseX, mouseY);
		} else {
			this.drawAdjust(context, x, cy, w, contentBottom - cy, shiftedMouseX, mouseY);
		}
		context.method_44380();
		context.method_51448().popMatrix();
		// a soft veil of the panel colour lifting as the new tab settles
		if (eased < 1f) {
			// A veil over the body fades from alpha 224 down to 0 as the transition completes.
			final int glass = VeloAnim.lerpArgb(0xFF0E0E12, ThemeManager.active().surface() | 0xFF000000, 0.14f);
			context.method_25294(x - 2, cy - 2, x + w + 2, contentBottom + 2, VeloUi.withAlpha(glass, Math.round(224f * (1f - eased))));
		}

		final int half = (w - 4) / 2;
		// Save is enabled only while the document is dirty, and reads Saved otherwise.
		this.hits.add(PackUi.button(context, x, saveY, half, 18, this.doc.dirty ? "Save" : "Saved",
			this.doc.dirty ? 0 : 0, this.doc.dirty, mouseX, mouseY, this::save));
		this.hits.add(PackUi.button(context, x + half + 4, saveY, w - half - 4, 18, "Save & reload", 1, true,
			mouseX, mouseY, this::saveAndReload));
		if (VeloUi.inside(mouseX, mouseY, x + half + 4, saveY, w - half - 4, 18)) {
			this.tooltip = List.of("Save & reload (Ctrl+Shift+S)", "Saves, selects the pack and reloads the game's",
				"resources so you see it in the world");
		}
	}

	private int paletteRow(final class_332 context, final int x, int y, final int perRow, final int sw,
						   final int[] colors, final int maxRows, final int mouseX, final int mouseY) {
		// Draws at most maxRows rows; colours beyond that are not shown.
		final int shown = Math.min(colors.length, perRow * maxRows);
		for (int i = 0; i < shown; i++) {
			final int c = colors[i];
			final int sx = x + (i % perRow) * (sw + 2);
			final int sy = y + (i / perRow) * (sw + 2);
			context.method_25294(sx, sy, sx + sw, sy + sw, 0xFF3A3A42);
			context.method_25294(sx, sy, sx + sw / 2, sy + sw / 2, 0xFF55555E);
			context.method_25294(sx + sw / 2, sy + sw / 2, sx + sw, sy + sw, 0xFF55555E);
			// The colour is painted over a small checker so translucent entries read correctly.
			context.method_25294(sx, sy, sx + sw, sy + sw, c);
			final boolean hovered = VeloUi.inside(mouseX, mouseY, sx, sy, sw, sw);
			if (c == this.primary || hovered) {
				VeloDraw.strokeRect(context, sx - 1, sy - 1, sw + 2, sw + 2, c == this.primary ? 0xFFFFFFFF : 0x90FFFFFF);
			}
			if (hovered) {
				this.tooltip = List.of(String.format(Locale.ROOT, "#%06X", c & 0xFFFFFF), "Left: primary, right: secondary");
				// method_25402 sets dragButton just before it runs hits, so a right click here
				// sets the secondary colour and any other button sets the primary.
				this.hits.add(new VeloUi.Hit(sx, sy, sw, sw, () -> {
					if (this.dragButton == 1) {
						this.secondary = c;
					} else {
						this.setPrimary(c);
					}
				}));
			}
		}
		// Returns the y below the last row: 24 colours at 13 per row take 2 rows, 28 px.
		final int rows = shown == 0 ? 0 : (shown + perRow - 1) / perRow;
		return y + rows * (sw + 2);
	}

	private void setPrimary(final int c) {
		// Keeps hsv and the hex field in step with the new colour; the filter preview is marked
		// stale only while a filter panel is open.
		this.primary = c;
		this.hsv = PixelOps.hsv(c);
		this.syncHex();
		this.filterDirty = this.filter != null;
	}

	private void rememberColor(final int c) {
		// Moves c to the front, removing an earlier copy, and trims the shared list to 24 colours.
		RECENTS.remove(c);
		RECENTS.addFirst(c);
		while (RECENTS.size() > 24) {
			RECENTS.removeLast();
		}
	}

	private void updateColorDrag(final double mouseX, final double mouseY) {
		// Recomputes the SV square and hue bar geometry exactly as drawRightPanel lays them out,
		// because this runs from drag events outside drawing.
		final int x = this.rpX;
		final int sy = this.rpY + 32;
		final int sw = this.rpW - 18;
		final int sh = Math.max(40, Math.min(90, this.rpH / 6));
		// SV and hue drags keep the current alpha.
		final int alpha = this.primary >>> 24;
		if (this.drag == Drag.SV) {
			// The mouse position is clamped to the square: halfway across and a quarter down gives
			// saturation 0.5 and value 0.75.
			this.hsv[1] = (float) Math.max(0, Math.min(1, (mouseX - x) / sw));
			this.hsv[2] = (float) Math.max(0, Math.min(1, 1 - (mouseY - sy) / sh));
			this.primary = PixelOps.fromHsv(this.hsv[0], this.hsv[1], this.hsv[2], alpha);
		} else if (this.drag == Drag.HUE) {
			// Hue is capped at 359.9, so the bottom edge does not reach 360.
			this.hsv[0] = (float) Math.max(0, Math.min(359.9, (mouseY - sy) / sh * 360));
			this.primary = PixelOps.fromHsv(this.hsv[0], this.hsv[1], this.hsv[2], alpha);
		} else if (this.drag == Drag.ALPHA) {
			// Alpha spans the full panel width: the middle of a 188 px panel gives round(0.5 *
			// 255) = 128.
			final int a = (int) Math.round(Math.max(0, Math.min(1, (mouseX - x) / this.rpW)) * 255);
			this.primary = (this.primary & 0xFFFFFF) | (a << 24);
		}
		this.syncHex();
		this.filterDirty = this.filter != null;
	}

	/**
	 * +1 when moving to a tab further right and -1 to the left; it multiplies the slide offset in
	 * drawRightPanel.
	 */
	private int tabDirection = 1;

	/** Switch the right-hand tab with a directional slide transition. */
	private void switchTab(final int tab) {
		if (tab == this.rightTab) {
			return;
		}
		// Recorded before rightTab changes, because the new tab's index decides the direction.
		this.tabDirection = tab > this.rightTab ? 1 : -1;
		this.rightTab = tab;
		this.tabSwitchedAt = System.nanoTime();
	}

	// --- preview tab ---

	private void drawPreview(final class_332 context, final int x, final int y, final int w, final int h,
							 final int mouseX, final int mouseY) {
		// The preview is square, at least 40 px and at most the smaller of the width and the
		// height left after 26 px for the label row.
		final int size = Math.max(40, Math.min(w, h - 26));
		final int px = x + (w - size) / 2;
		VeloDraw.fillRounded(context, x, y, w, size, 8, 0xFF16161B);
		VeloDraw.fillGradient(context, x + 1, y + size / 2, w - 2, size / 2 - 1, 0x00000000, VeloUi.withAlpha(VeloStyle.accent(), 24));

		// Without a texture reference (the pack icon) or with a flat kind there is no model, and
		// the flat preview is drawn instead.
		if (this.ref == null || PreviewModels.kindOf(this.ref) == PreviewModels.Kind.FLAT) {
			this.drawFlatPreview(context, x, y, w, size);
			return;
		}
		// build once; item models are rebuilt at most every 150 ms while the texture changes
		if (!this.previewBuilt || (this.preview != null && this.preview.kind() == PreviewModels.Kind.ITEM
			&& this.previewRevision != this.doc.revision
			&& System.currentTimeMillis() - this.lastPreviewBuild > 150 && this.drag != Drag.PAINT)) {
			// Rebuilding also waits for any paint drag to end, so item models update after the
			// stroke.
			this.buildPreview();
		}
		// A build that failed, is still waiting for the index, or produced a flat kind falls back
		// to the flat preview.
		if (this.preview == null || this.preview.kind() == PreviewModels.Kind.FLAT) {
			this.drawFlatPreview(context, x, y, w, size);
			if (!PreviewModels.indexReady()) {
				MenuKit.text(context, this.field_22793, MenuKit.small("Finding models..."), x + 6, y + 6, 0xFF8E8384);
			}
			return;
		}
		// Render resolution is the on-screen size clamped to 64 to 192 px; the buffer and texture
		// are reallocated when it changes.
		final int res = Math.min(192, Math.max(64, size));
		if (this.previewTex == null || this.previewSize != res) {
			if (this.previewTex != null) {
				this.previewTex.release();
			}
			this.previewTex = new GpuImage("texture editor preview", res, res);
			this.previewSize = res;
			this.previewPx = new int[res * res];
			this.lastRenderYaw = Float.NaN;
		}
		// hand the model the live texture so strokes show up immediately
		final Map<String, Soft3d.Tex> textures = new HashMap<>(this.preview.textures());
		final int[] pixels = this.playing ? this.doc.pixelsAt(this.ticks) : this.displayPixels();
		textures.put(this.ref, new Soft3d.Tex(pixels, this.doc.width, this.doc.height));
		// The software renderer fills previewPx each frame; the result is then outlined and
		// uploaded.
		this.preview.model().render(this.previewPx, res, this.yaw, this.pitch, this.previewZoom, textures);
		Soft3d.outline(this.previewPx, res, 0x60000000);
		this.previewTex.upload(this.previewPx);
		this.previewTex.draw(context, px, y, size, size);
		if (VeloUi.inside(mouseX, mouseY, x, y, w, size)) {
			this.tooltip = List.of("3D preview", "Drag to turn, scroll to zoom");
		}

		// label + cycle
		final int by = y + size + 4;
		final String label = this.preview.label();
		// Arrows for switching candidates appear only when there is more than one, and the label
		// narrows to leave room for them.
		if (this.preview.candidates().size() > 1) {
			this.hits.add(PackUi.iconButton(context, x, by, 16, "left", false, mouseX, mouseY, () -> this.cyclePreview(-1)));
			this.hits.add(PackUi.iconButton(context, x + w - 16, by, 16, "right", false, mouseX, mouseY, () -> this.cyclePreview(1)));
			final class_2561 t = MenuKit.fit(this.field_22793, MenuKit.small(label), w - 40);
			MenuKit.text(context, this.field_22793, t, x + (w - this.field_22793.method_27525(t)) / 2, by + 5, 0xFFB3A8A9);
		} else {
			final class_2561 t = MenuKit.fit(this.field_22793, MenuKit.small(label), w);
			MenuKit.text(context, this.field_22793, t, x + (w - this.field_22793.method_27525(t)) / 2, by + 5, 0xFFB3A8A9);
		}
		// auto-rotate toggle
		this.hits.add(PackUi.iconButton(context, x + w - 16, y + 4, 14, "rotate", this.autoRotate, mouseX, mouseY,
			() -> this.autoRotate = !this.autoRotate));
		// Added last, so the arrow and rotate buttons above take precedence; a press anywhere else
		// on the preview starts a turn drag, and method_25402 records its start point.
		this.hits.add(new VeloUi.Hit(x, y, w, size, () -> this.drag = Drag.PREVIEW));
	}

	private void drawFlatPreview(final class_332 context, final int x, final int y, final int w, final int size) {
		// while playing, show the animated frame; otherwise the canvas texture
		final int[] pixels = this.playing ? this.doc.pixelsAt(this.ticks) : null;
		if (pixels != null) {
			if (this.previewTex == null || this.previewTex.width != this.doc.width || this.previewTex.height != this.doc.height) {
				if (this.previewTex != null) {
					this.previewTex.release();
				}
				this.previewTex = new GpuImage("texture editor flat preview", this.doc.width, this.doc.height);
				// previewSize -1 makes the 3D path reallocate previewTex before using it again,
				// since this branch sized it to the document.
				this.previewSize = -1;
			}
			this.previewTex.upload(pixels);
		}
		final GpuImage image = pixels != null ? this.previewTex : this.canvasTex;
		final float fit = Math.min((float) (w - 16) / this.doc.width, (float) (size - 30) / this.doc.height);
		// Images that fit are drawn at a whole multiple up to 4x, and ones that don't are scaled
		// down fractionally; a 16 x 16 texture with room for 10x gets 4x, a 256 x 256 one in 172
		// px gets about 0.67.
		final float scale = fit >= 1f ? (float) Math.floor(Math.min(fit, 4f)) : fit;
		final int dw = Math.max(1, Math.round(this.doc.width * scale));
		final int dh = Math.max(1, Math.round(this.doc.height * scale));
		final int cx = x + (w - dw) / 2;
		final int cy = y + 8 + (size - 30 - dh) / 2;
		this.checkerTex.draw(context, cx, cy, dw, dh);
		image.draw(context, cx, cy, dw, dh);
		final String scaleLabel = scale >= 1f ? Math.round(scale) + "x" : Math.round(scale * 100f) + "%";
		final class_2561 label = MenuKit.small(scaleLabel + "  -  " + this.doc.width + " x " + this.doc.height);
		MenuKit.text(context, this.field_22793, label, x + (w - this.field_22793.method_27525(label)) / 2, y + size - 16, 0xFF8E8384);
	}

	private void buildPreview() {
		// Marked built and timestamped before the attempt, so a failed build is not retried every
		// frame.
		this.previewBuilt = true;
		this.lastPreviewBuild = System.currentTimeMillis();
		this.previewRevision = this.doc.revision;
		if (this.ref == null) {
			this.preview = null;
			return;
		}
		// Entity models can be built without the model index; other kinds wait for it by clearing
		// previewBuilt.
		if (!PreviewModels.indexReady() && PreviewModels.kindOf(this.ref) != PreviewModels.Kind.ENTITY) {
			this.previewBuilt = false; // retry once the index lands
			return;
		}
		try {
			// Pack files are read through PackContents relative to this pack, and the current
			// frame is passed along with the document size.
			this.preview = PreviewModels.build(this.ref, this.previewIndex, this.doc.width, this.doc.height,
				k -> PackContents.read(this.packRoot, k), this.doc.frame());
		} catch (final RuntimeException ignored) {
			// Any runtime failure leaves preview null, which shows the flat preview.
			this.preview = null;
		}
	}

	private void cyclePreview(final int by) {
		// Moves the candidate index and resets the zoom; buildPreview runs again on the next
		// frame.
		this.previewIndex += by;
		this.previewBuilt = false;
		this.previewZoom = 1f;
	}

	// --- adjust tab ---

	private void drawAdjust(final class_332 context, final int x, final int y, final int w, final int h,
							final int mouseX, final int mouseY) {
		// With a filter open, this tab shows only that filter's controls with Cancel and Apply;
		// otherwise it lists the filters, quick actions, canvas presets and PNG import and export.
		int cy = y;
		if (this.filter != null) {
			MenuKit.text(context, this.field_22793, MenuKit.uiBold(this.filter.label), x, cy, 0xFFEDE6E6);
			cy += 14;
			switch (this.filter) {
				case HSB -> {
					// HSB: hue shift from -180 to 180 degrees, saturation and brightness from -1
					// to 1.
					cy = this.filterSlider(context, x, cy, w, "hue", "Hue", Math.round(this.fa) + " deg", this.fa,
						-180, 180, v -> this.fa = (float) v, mouseX, mouseY);
					cy = this.filterSlider(context, x, cy, w, "sat", "Saturation", Math.round(this.fb * 100) + "%",
						this.fb, -1, 1, v -> this.fb = (float) v, mouseX, mouseY);
					cy = this.filterSlider(context, x, cy, w, "bri", "Brightness", Math.round(this.fc * 100) + "%",
						this.fc, -1, 1, v -> this.fc = (float) v, mouseX, mouseY);
				}
				case COLORIZE -> {
					MenuKit.text(context, this.field_22793, MenuKit.small("Recolours by brightness - shading stays"),
						x, cy, 0xFF8E8384);
					cy += 12;
					// The chip shows the chosen hue with saturation at least 0.35 and mid
					// lightness, so it stays visible at low saturation.
					final int hueColor = PixelOps.fromHsl(this.fa, Math.max(0.35f, this.fb), 0.5f, 255);
					VeloDraw.fillRounded(context, x + w - 10, cy + 1, 8, 8, 2, hueColor);
					cy = this.filterSlider(context, x, cy, w - 14, "hue", "Hue", Math.round(this.fa) + " deg", this.fa,
						0, 360, v -> this.fa = (float) v, mouseX, mouseY);
					cy = this.filterSlider(context, x, cy, w, "sat", "Saturation", Math.round(this.fb * 100) + "%",
						this.fb, 0, 1, v -> this.fb = (float) v, mouseX, mouseY);
					cy = this.filterSlider(context, x, cy, w, "light", "Lightness", Math.round(this.fc * 100) + "%",
						this.fc, -1, 1, v -> this.fc = (float) v, mouseX, mouseY);
					this.hits.add(PackUi.button(context, x, cy, w, 16, "Take primary colour", 0, true,
						mouseX, mouseY, this::colorizeFromPrimary));
					cy += 18;
				}
				case REPLACE -> {
					MenuKit.text(context, this.field_22793, MenuKit.small("Secondary colour becomes the primary"),
						x, cy, 0xFF8E8384);
					cy += 12;
					this.swatch(context, x, cy, 16, this.secondary);
					PackUi.glyph(context, "right", x + 26, cy + 8, 10f, 0xFFB3A8A9);
					this.swatch(context, x + 36, cy, 16, this.primary);
					cy += 22;
					// Replace uses fa as the colour tolerance, from 0 to 1.
					cy = this.filterSlider(context, x, cy, w, "tol", "Tolerance", Math.round(this.fa * 100) + "%",
						this.fa, 0, 1, v -> this.fa = (float) v, mouseX, mouseY);
				}
				case CONTRAST -> {
					cy = this.filterSlider(context, x, cy, w, "bri", "Brightness", Math.round(this.fb * 100) + "%",
						this.fb, -1, 1, v -> this.fb = (float) v, mouseX, mouseY);
					cy = this.filterSlider(context, x, cy, w, "con", "Contrast", Math.round(this.fa * 100) + "%",
						this.fa, -1, 1, v -> this.fa = (float) v, mouseX, mouseY);
				}
				// Posterize levels run from 2 to 16; currentFilter rounds them.
				case POSTERIZE -> cy = this.filterSlider(context, x, cy, w, "levels", "Levels",
					String.valueOf(Math.round(this.fa)), this.fa, 2, 16, v -> this.fa = (float) v, mouseX, mouseY);
				case NOISE -> {
					cy = this.filterSlider(context, x, cy, w, "amount", "Amount", Math.round(this.fa * 100) + "%",
						this.fa, 0, 1, v -> this.fa = (float) v, mouseX, mouseY);
					this.hits.add(PackUi.button(context, x, cy, w, 16, "New pattern", 0, true, mouseX, mouseY,
						() -> {
							this.noiseSeed++;
							this.filterDirty = true;
						}));
					cy += 20;
				}
			}
			final int half = (w - 4) / 2;
			// Cancel and Apply sit at the bottom of the tab, or just below the controls if those
			// run longer.
			int by = Math.max(cy + 2, y + h - 18);
			if (this.doc.animated()) {
				// Animated documents get an All frames toggle above them, which applyFilter and
				// quick both read.
				final int fy = Math.max(cy + 2, y + h - 38);
				by = fy + 20;
				this.hits.add(PackUi.button(context, x, fy, w, 16, this.allFrames ? "All frames" : "Only this frame",
					this.allFrames ? 1 : 0, true, mouseX, mouseY, () -> this.allFrames = !this.allFrames));
			}
			this.hits.add(PackUi.button(context, x, by, half, 18, "Cancel", 0, true, mouseX, mouseY, this::cancelFilter));
			this.hits.add(PackUi.button(context, x + half + 4, by, w - half - 4, 18, "Apply", 1, true, mouseX, mouseY, this::applyFilter));
			return;
		}

		// the single filter buttons
		PackUi.heading(context, "Adjust" + (PixelOps.any(this.doc.selection) ? " selection" : ""), x, cy);
		cy += 12;
		final int half = (w - 4) / 2;
		// Filters and quick actions both take doc.selection as their mask, which is why the
		// heading above names the selection when one exists.
		final Filter[] filters = Filter.values();
		for (int i = 0; i < filters.length; i++) {
			final Filter f = filters[i];
			final int bx = x + (i % 2) * (half + 4);
			final int by = cy + (i / 2) * 20;
			this.hits.add(PackUi.button(context, bx, by, i % 2 == 0 ? half : w - half - 4, 17, f.label, 0, true,
				mouseX, mouseY, () -> this.startFilter(f)));
		}
		cy += ((filters.length + 1) / 2) * 20 + 6;

		// one-shot quick actions
		PackUi.heading(context, "Quick", x, cy);
		cy += 12;
		final String[][] quick = {
			{"Invert", "invert"}, {"Grayscale", "gray"}, {"Sepia", "sepia"}, {"Blur", "blur"},
			{"Outline", "outline"}, {"Flip H", "fliph"}, {"Flip V", "flipv"}, {"Rotate", "rotate"},
			{"Offset", "offset"}, {"Clear", "clear"}
		};
		for (int i = 0; i < quick.length; i++) {
			final String id = quick[i][1];
			final int bx = x + (i % 2) * (half + 4);
			final int by = cy + (i / 2) * 20;
			// Quick buttons stop 44 px above the tab bottom, so on a short panel the last actions
			// are not offered.
			if (by + 17 > y + h - 44) {
				break;
			}
			this.hits.add(PackUi.button(context, bx, by, i % 2 == 0 ? half : w - half - 4, 17, quick[i][0], 0, true,
				mouseX, mouseY, () -> this.quick(id)));
		}
		cy += ((quick.length + 1) / 2) * 20 + 6;

		// canvas resize presets
		if (cy + 30 <= y + h) {
			// Each of the last two sections is drawn only when at least 30 px of the tab remain.
			PackUi.heading(context, "Canvas  " + this.doc.width + " x " + this.doc.height, x, cy);
			cy += 12;
			// Halving is disabled at 1 px on either axis and each axis halves to at least 1;
			// doubling is disabled above 1024 px wide.
			this.hits.add(PackUi.button(context, x, cy, half, 17, "Half size", 0, this.doc.width > 1 && this.doc.height > 1,
				mouseX, mouseY, () -> this.resizeCanvas(Math.max(1, this.doc.width / 2), Math.max(1, this.doc.height / 2))));
			this.hits.add(PackUi.button(context, x + half + 4, cy, w - half - 4, 17, "Double size", 0, this.doc.width <= 1024,
				mouseX, mouseY, () -> this.resizeCanvas(this.doc.width * 2, this.doc.height * 2)));
			cy += 26;
		}

		// import / export whole images as PNG
		if (cy + 30 <= y + h) {
			PackUi.heading(context, "PNG files", x, cy);
			cy += 12;
			this.hits.add(PackUi.button(context, x, cy, half, 17, "Import...", 0, true, mouseX, mouseY, this::importImage));
			this.hits.add(PackUi.button(context, x + half + 4, cy, w - half - 4, 17, "Export...", 0, true,
				mouseX, mouseY, this::exportImage));
			if (VeloUi.inside(mouseX, mouseY, x, cy, w, 17)) {
				// The tooltip describes import or export depending on which half holds the mouse.
				this.tooltip = VeloUi.inside(mouseX, mouseY, x, cy, half, 17)
					? List.of("Import a PNG", "Pasted as a movable layer - drag it, Enter drops it", "Shift: import as a new frame")
					: List.of("Export as PNG",
						this.doc.animated() ? "All frames as one strip + .mcmeta" : "The texture as it is now",
						"Shift: only the current frame");
			}
		}
	}

	private int filterSlider(final class_332 context, final int x, final int y, final int w, final String id,
							 final String label, final String value, final double v, final double min, final double max,
							 final DoubleConsumer set, final int mouseX, final int mouseY) {
		// Wraps the setter so that every slider change marks the filter preview stale.
		this.hits.add(PackUi.slider(context, "filter:" + id, x, y, w, label, value, v, min, max,
			mouseX, mouseY, this.slider, val -> {
				set.accept(val);
				this.filterDirty = true;
			}, this::startSlider));
		// Each slider row takes 21 px.
		return y + 21;
	}

	private void startFilter(final Filter f) {
		// Resets the parameters so a previous filter's values don't carry over, then sets starting
		// points: Colorize from the primary colour, Replace at 10 % tolerance, Posterize at 4
		// levels, Noise at 20 %.
		this.filter = f;
		this.fa = 0;
		this.fb = 0;
		this.fc = 0;
		if (f == Filter.COLORIZE) {
			this.colorizeFromPrimary();
		} else if (f == Filter.REPLACE) {
			this.fa = 0.1f;
		} else if (f == Filter.POSTERIZE) {
			this.fa = 4;
		} else if (f == Filter.NOISE) {
			this.fa = 0.2f;
		}
		this.filterDirty = true;
	}

	private PixelOps.PixelFilter currentFilter() {
		// Builds the per-pixel function from the current parameters on each call, so the preview
		// and Apply use identical settings.
		return switch (this.filter) {
			case HSB -> PixelOps.hsb(this.fa, this.fb, this.fc);
			case COLORIZE -> PixelOps.colorize(this.fa, this.fb, this.fc);
			case REPLACE -> PixelOps.replace(this.secondary, this.primary, this.fa);
			case CONTRAST -> {
				// Contrast runs the brightness pass first and applies contrast to its result.
				final PixelOps.PixelFilter contrast = PixelOps.contrast(this.fa);
				final PixelOps.PixelFilter brightness = PixelOps.hsb(0, 0, this.fb);
				yield (c, x, y) -> contrast.apply(brightness.apply(c, x, y), x, y);
			}
			case POSTERIZE -> PixelOps.posterize(Math.round(this.fa));
			case NOISE -> PixelOps.noise(this.fa, this.noiseSeed);
		};
	}

	/** Seed the GIMP-style Colorize controls from the primary colour. */
	private void colorizeFromPrimary() {
		// Saturation is floored at 0.25, and lightness maps through (l - 0.5) * 0.8 clamped to
		// plus or minus 0.6: lightness 0.9 gives fc 0.32, and lightness 0.5 gives 0.
		final float[] hsl = PixelOps.hsl(this.primary);
		this.fa = hsl[0];
		this.fb = Math.max(0.25f, hsl[1]);
		this.fc = Math.max(-0.6f, Math.min(0.6f, (hsl[2] - 0.5f) * 0.8f));
		this.filterDirty = true;
	}

	private void computeFilterPreview() {
		// With no filter open, the preview is cleared.
		if (this.filter == null) {
			this.filterPreview = null;
			return;
		}
		// Filters a clone of the current frame only, within the selection, so the document stays
		// untouched until Apply.
		final int[] copy = this.doc.frame().clone();
		PixelOps.filter(copy, this.doc.width, this.doc.height, this.doc.selection, this.currentFilter());
		this.filterPreview = copy;
	}

	private void applyFilter() {
		if (this.filter == null) {
			return;
		}
		// One checkpoint covers the filter on every targeted frame, so a single undo reverts all
		// of it.
		this.doc.checkpoint(this.filter.label);
		final PixelOps.PixelFilter f = this.currentFilter();
		// All frames applies the filter to each frame, even though the live preview showed only
		// the current one.
		if (this.allFrames) {
			for (final int[] frame : this.doc.frames) {
				PixelOps.filter(frame, this.doc.width, this.doc.height, this.doc.selection, f);
			}
		} else {
			PixelOps.filter(this.doc.frame(), this.doc.width, this.doc.height, this.doc.selection, f);
		}
		this.doc.changed();
		this.setStatus(this.filter.label + " applied");
		// Closing the panel clears the preview and forces the real pixels to be uploaded again.
		this.cancelFilter();
	}

	private void cancelFilter() {
		// The document was never touched by the preview, so cancelling needs no undo step.
		this.filter = null;
		this.filterPreview = null;
		this.forceUpload = true;
	}

	/** One-shot selection-aware actions on the current frame, or on every frame when All frames is on. */
	private void quick(final String id) {
		// The float layer is baked and a checkpoint taken before any frame is touched.
		this.dropFloating();
		this.doc.checkpoint(id);
		// All frames only counts for animated documents; the frame list is copied so the loop
		// works on its own list.
		final List<int[]> targets = this.allFrames && this.doc.animated() ? new ArrayList<>(this.doc.frames) : List.of(this.doc.frame());
		final int w = this.doc.width;
		final int h = this.doc.height;
		final boolean[] mask = this.doc.selection;
		for (final int[] frame : targets) {
			switch (id) {
				case "invert" -> PixelOps.filter(frame, w, h, mask, PixelOps.invertColors());
				case "gray" -> PixelOps.filter(frame, w, h, mask, PixelOps.grayscale());
				case "sepia" -> PixelOps.filter(frame, w, h, mask, PixelOps.sepia());
				case "blur" -> PixelOps.blur(frame, w, h, mask);
				case "outline" -> PixelOps.outline(frame, w, h, mask, this.primary, false);
				case "fliph" -> PixelOps.flip(frame, w, h, mask, true);
				case "flipv" -> PixelOps.flip(frame, w, h, mask, false);
				case "rotate" -> {
					// Rotation works in place only for square images; otherwise the frame is left
					// as it is and a status explains why, although the checkpoint has already been
					// taken.
					if (w == h) {
						System.arraycopy(PixelOps.rotate(frame, w), 0, frame, 0, frame.length);
					} else {
						this.setStatus("Rotate needs a square texture");
					}
				}
				// Shifts the image by half its width and half its height through PixelOps.offset.
				case "offset" -> System.arraycopy(PixelOps.offset(frame, w, h, w / 2, h / 2), 0, frame, 0, frame.length);
				case "clear" -> {
					for (int i = 0; i < frame.length; i++) {
						// Clear makes the masked pixels, or every pixel when nothing is selected,
						// fully transparent.
						if (mask == null || mask[i]) {
							frame[i] = 0;
						}
					}
				}
				default -> {
				}
			}
		}
		this.doc.changed();
	}

	// ----------------------------------------------------------- import / export

	private void exportImage() {
		// Bakes the float layer so the export matches what is on screen.
		this.dropFloating();
		// Shift is read at the click, before the dialog opens.
		final boolean frameOnly = Keys.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || Keys.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
		// The suggested name is the edited file's name without .png (in any case), plus _frameN
		// for a single frame of an animation, e.g. stone_frame3.png.
		final String base = this.file.getFileName().toString().replaceFirst("(?i)\\.png$", "");
		final String suggested = base + (frameOnly && this.doc.animated() ? "_frame" + (this.doc.current + 1) : "") + ".png";
		// The frame index is captured now, because frames can change while the dialog is open.
		final int frame = this.doc.current;
		this.setStatus("Opening file picker...");
		// The native dialog runs on a virtual thread; the chosen path is handled inside
		// class_310.method_1551().execute, and a failure in the dialog becomes a status message.
		Executors.newVirtualThreadPerTaskExecutor().submit(() -> {
			try {
				final Path target = NativeFileDialog.savePngFile("Export " + this.field_22785.getString(), suggested);
				class_310.method_1551().execute(() -> {
					if (target == null) {
						this.setStatus("");
						return;
					}
					try {
						// Still textures and Shift exports write one frame, frame 0 for a still
						// texture; otherwise exportAll writes all frames.
						if (frameOnly || !this.doc.animated()) {
							this.doc.exportFrame(frameOnly ? frame : 0, target);
						} else {
							this.doc.exportAll(target);
						}
						this.setStatus("Exported to " + target.getFileName());
					} catch (final IOException e) {
						this.setStatus("Export failed: " + e.getMessage());
					}
				});
			} catch (final Exception e) {
				class_310.method_1551().execute(() -> this.setStatus("Export failed: " + e.getMessage()));
			}
		});
	}

	private void resizeCanvas(final int nw, final int nh) {
		// Bakes the float layer first, then resizes the document and refits the view to the new
		// size.
		this.dropFloating();
		this.doc.resize(nw, nh, true);
		this.fitView();
		this.setStatus("Canvas is now " + nw + " x " + nh);
	}

	private void importImage() {
		// Shift at click time imports the image as a new frame.
		final boolean asFrame = Keys.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || Keys.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
		this.setStatus("Opening file picker...");
		Executors.newVirtualThreadPerTaskExecutor().submit(() -> {
			try {
				final Path picked = NativeFileDialog.pickPngFile("Choose a PNG to paste into " + this.field_22785.getString());
				if (picked == null) {
					class_310.method_1551().execute(() -> this.setStatus(""));
					return;
				}
				// The file is read and decoded on the worker thread; only the first decoded frame
				// is pasted.
				final TexDoc imported = TexDoc.read(Files.readAllBytes(picked), null);
				class_310.method_1551().execute(() -> {
					// too big for the canvas: downscale to fit
					int[] src = imported.frames.get(0);
					int iw = imported.width;
					int ih = imported.height;
					// Images larger than the canvas on either axis are scaled down to fit with
					// their aspect ratio kept: 64 x 32 into 16 x 16 gives s = 0.25 and 16 x 8.
					if (iw > this.doc.width || ih > this.doc.height) {
						final float s = Math.min((float) this.doc.width / iw, (float) this.doc.height / ih);
						final int nw = Math.max(1, Math.round(iw * s));
						final int nh = Math.max(1, Math.round(ih * s));
						src = PixelOps.resample(src, iw, ih, nw, nh);
						iw = nw;
						ih = nh;
					}
					// A blank frame is added first; the paste then lands on whichever frame is
					// current after addFrame.
					if (asFrame) {
						this.dropFloating();
						this.doc.addFrame(false); // new empty frame, then paste onto it
					}
					// Placed at the top-left as a float layer, which also switches to the Move
					// tool.
					this.pasteRegion(src, null, iw, ih, 0, 0);
					this.setStatus("Imported " + picked.getFileName() + (asFrame ? " as a new frame" : "")
						+ " - drag it into place, Enter drops it");
				});
			} catch (final Exception e) {
				class_310.method_1551().execute(() -> this.setStatus("Import failed: " + e.getMessage()));
			}
		});
	}

	// ----------------------------------------------------------- tool actions

	private int colorFor(final int button) {
		return button == 1 ? this.secondary : this.primary;
	}

	private void dab(final int x, final int y, final int button) {
		final ToolSettings s = this.ts();
		final int[] px = this.doc.frame();
		final int w = this.doc.width;
		final int h = this.doc.height;
		// Eraser erases, Shade lightens with the left button and darkens with the right, Dither
		// uses its own mode, and every other tool paints.
		final PixelOps.Mode mode = switch (this.tool) {
			case ERASER -> PixelOps.Mode.ERASE;
			case SHADE -> button == 1 ? PixelOps.Mode.DARKEN : PixelOps.Mode.LIGHTEN;
			case DITHER -> PixelOps.Mode.DITHER;
			default -> PixelOps.Mode.PAINT;
		};
		final int color = this.colorFor(button);
		// Pencil at full opacity is forced to exactly 1.
		final float opacity = this.tool == Tool.PENCIL && s.opacity >= 0.999f ? 1f : s.opacity;
		// The per-stroke touched guard is passed only for partial opacity and for Shade.
		final boolean[] guard = s.opacity < 0.999f || this.tool == Tool.SHADE ? this.touched : null;
		// One stamp per mirrored point, each limited by the selection mask.
		for (final int[] p : this.mirrored(x, y)) {
			PixelOps.stamp(px, w, h, this.doc.selection, p[0], p[1], s.size, s.round, color, opacity, mode, guard);
		}
	}

	/** The point plus its copies across the enabled mirror axes. */
	private List<int[]> mirrored(final int x, final int y) {
		// Up to four points: on a 16 px wide canvas, x 3 mirrors to 12, and with both axes on the
		// diagonal copy is added as well.
		final List<int[]> out = new ArrayList<>(4);
		out.add(new int[]{x, y});
		if (this.mirrorX) {
			out.add(new int[]{this.doc.width - 1 - x, y});
		}
		if (this.mirrorY) {
			out.add(new int[]{x, this.doc.height - 1 - y});
		}
		if (this.mirrorX && this.mirrorY) {
			out.add(new int[]{this.doc.width - 1 - x, this.doc.height - 1 - y});
		}
		return out;
	}

	/** Render the shape drawn between (x0, y0) and (x1, y1) into {@code px}. */
	private void applyShape(final int[] px, int x0, int y0, int x1, int y1) {
		final ToolSettings s = this.ts();
		final int w = this.doc.width;
		final int h = this.doc.height;
		final int color = this.colorFor(this.dragButton);
		if (this.tool == Tool.GRADIENT) {
			// A right-button gradient runs from secondary to primary and a left one from primary
			// to secondary; Gradient returns before the Shift constraint and mirroring.
			final int c0 = this.dragButton == 1 ? this.secondary : this.primary;
			final int c1 = this.dragButton == 1 ? this.primary : this.secondary;
			PixelOps.gradient(px, w, h, this.doc.selection, x0, y0, x1, y1, c0, c1, s.steps);
			return;
		}
		// shift constrains rect/ellipse to squares/circles
		if (Keys.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) && (this.tool == Tool.RECT || this.tool == Tool.ELLIPSE)) {
			// Only the left Shift key is checked here. The end point is pushed out to the larger
			// of the two spans, so (2, 2) to (7, 4) becomes (2, 2) to (7, 7).
			final int d = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
			x1 = x0 + (x1 >= x0 ? d : -d);
			y1 = y0 + (y1 >= y0 ? d : -d);
		}
		// Each mirror axis adds a reflected copy of both end points.
		final List<int[][]> copies = new ArrayList<>();
		copies.add(new int[][]{{x0, y0}, {x1, y1}});
		if (this.mirrorX) {
			copies.add(new int[][]{{w - 1 - x0, y0}, {w - 1 - x1, y1}});
		}
		if (this.mirrorY) {
			copies.add(new int[][]{{x0, h - 1 - y0}, {x1, h - 1 - y1}});
		}
		if (this.mirrorX && this.mirrorY) {
			copies.add(new int[][]{{w - 1 - x0, h - 1 - y0}, {w - 1 - x1, h - 1 - y1}});
		}
		for (final int[][] c : copies) {
			// Lines and outlines stamp a round brush of the tool's size at full opacity along the
			// path.
			final BiConsumer<Integer, Integer> plot = (x, y) ->
				PixelOps.stamp(px, w, h, this.doc.selection, x, y, s.size, true, color, 1f, PixelOps.Mode.PAINT, null);
			switch (this.tool) {
				case LINE -> PixelOps.line(c[0][0], c[0][1], c[1][0], c[1][1], plot);
				case RECT -> {
					if (s.filled) {
						// Filled shapes plot single square pixels instead and ignore the size.
						PixelOps.rect(c[0][0], c[0][1], c[1][0], c[1][1], true,
							(fx, fy) -> PixelOps.stamp(px, w, h, this.doc.selection, fx, fy, 1, false, color, 1f, PixelOps.Mode.PAINT, null));
					} else {
						PixelOps.rect(c[0][0], c[0][1], c[1][0], c[1][1], false, plot);
					}
				}
				case ELLIPSE -> {
					if (s.filled) {
						PixelOps.ellipse(c[0][0], c[0][1], c[1][0], c[1][1], true,
							(fx, fy) -> PixelOps.stamp(px, w, h, this.doc.selection, fx, fy, 1, false, color, 1f, PixelOps.Mode.PAINT, null));
					} else {
						PixelOps.ellipse(c[0][0], c[0][1], c[1][0], c[1][1], false, plot);
					}
				}
				default -> {
				}
			}
		}
	}

	// ----------------------------------------------------------- selection logic

	private void selectAll() {
		// Replaces the selection with a fully set mask in one undo step.
		this.doc.checkpoint("Select all");
		this.doc.selection = new boolean[this.doc.width * this.doc.height];
		Arrays.fill(this.doc.selection, true);
		this.doc.changed();
	}

	private void deselect() {
		this.dropFloating();
		// No checkpoint is taken when nothing is selected, so Deselect does not add an empty undo
		// step.
		if (this.doc.selection != null) {
			this.doc.checkpoint("Deselect");
			this.doc.selection = null;
			this.doc.changed();
		}
	}

	private void invertSelection() {
		this.doc.checkpoint("Invert selection");
		// An inverted mask with nothing set is stored as null, so an empty selection is
		// represented as no selection, as in commitSelection and dropFloating.
		final boolean[] inverted = PixelOps.invert(this.doc.selection, this.doc.width * this.doc.height);
		this.doc.selection = PixelOps.any(inverted) ? inverted : null;
		this.doc.changed();
	}

	/** Resolve the combine op from modifier keys / options bar. */
	private int selectionOp() {
		// Shift adds and left Alt subtracts, overriding the mode chosen in the options bar.
		if (Keys.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || Keys.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT)) {
			return 1; // add
		} else if (Keys.isKeyDown(GLFW.GLFW_KEY_LEFT_ALT)) {
			return 2; // subtract
		}
		return this.ts().mode;
	}

	private void commitSelection(final boolean[] added) {
		this.doc.checkpoint("Select");
		// Combines with the existing selection by selectOp; an empty result clears the selection.
		final boolean[] combined = PixelOps.combine(this.doc.selection, added, this.selectOp);
		this.doc.selection = PixelOps.any(combined) ? combined : null;
		this.doc.changed();
	}

	/** Move the current selection's pixels into the float layer (so the move drags content). */
	private void liftFloating() {
		// Lifting again while a layer floats does nothing, so repeated arrow nudges keep moving
		// the same layer.
		if (this.floatPx != null) {
			return;
		}
		final int[] px = this.doc.frame();
		final boolean[] mask = this.doc.selection;
		// The lifted pixels are cleared to transparent in the frame, after a checkpoint so that
		// undo restores them.
		if (mask == null) {
			// no selection: float everything
			final boolean[] all = new boolean[px.length];
			Arrays.fill(all, true);
			this.doc.checkpoint("Move");
			this.floatPx = new int[px.length];
			this.floatMask = all.clone();
			for (int i = 0; i < px.length; i++) {
				this.floatPx[i] = px[i];
				px[i] = 0;
			}
		} else {
			this.doc.checkpoint("Move");
			this.floatPx = new int[px.length];
			this.floatMask = mask.clone();
			for (int i = 0; i < px.length; i++) {
				if (mask[i]) {
					this.floatPx[i] = px[i];
					px[i] = 0;
				}
			}
		}
		// The layer starts at zero offset, exactly over the hole it left.
		this.floatDx = 0;
		this.floatDy = 0;
		this.doc.changed();
	}

	/** Bake the float layer onto the canvas. */
	private void dropFloating() {
		if (this.floatPx == null) {
			return;
		}
		final int[] px = this.doc.frame();
		final int w = this.doc.width;
		final int h = this.doc.height;
		final boolean[] moved = new boolean[px.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				final int i = y * w + x;
				if (this.floatMask[i]) {
					final int tx = x + this.floatDx;
					final int ty = y + this.floatDy;
					if (tx >= 0 && ty >= 0 && tx < w && ty < h) {
						// Lifted pixels are composited back at their shifted positions; any pushed
						// off the canvas are lost.
						px[ty * w + tx] = PixelOps.over(px[ty * w + tx], this.floatPx[i], 1f);
						moved[ty * w + tx] = true;
					}
				}
			}
		}
		// If a selection existed, it now follows the moved pixels; moving everything leaves no
		// selection.
		final boolean wasEverything = this.doc.selection == null;
		this.doc.selection = !wasEverything && PixelOps.any(moved) ? moved : null;
		this.floatPx = null;
		this.floatMask = null;
		this.doc.changed();
	}

	// ----------------------------------------------------------- clipboard

	private void copySelection(final boolean cut) {
		// Copies the selection's bounding box; pixels outside the mask are stored as transparent
		// with a false mask entry.
		final int[] px = this.doc.frame();
		final boolean[] mask = this.doc.selection;
		final int[] b = PixelOps.bounds(mask, this.doc.width, this.doc.height);
		clipW = b[2] - b[0] + 1;
		clipH = b[3] - b[1] + 1;
		clipX = b[0];
		clipY = b[1];
		clipPx = new int[clipW * clipH];
		clipMask = new boolean[clipW * clipH];
		for (int y = 0; y < clipH; y++) {
			for (int x = 0; x < clipW; x++) {
				final int i = (b[1] + y) * this.doc.width + b[0] + x;
				final boolean in = mask == null || mask[i];
				clipMask[y * clipW + x] = in;
				clipPx[y * clipW + x] = in ? px[i] : 0;
			}
		}
		// Cut clears the same pixels after a checkpoint, so undo brings them back.
		if (cut) {
			this.doc.checkpoint("Cut");
			for (int i = 0; i < px.length; i++) {
				if (mask == null || mask[i]) {
					px[i] = 0;
				}
			}
			this.doc.changed();
		}
		this.setStatus((cut ? "Cut " : "Copied ") + clipW + " x " + clipH);
	}

	private void paste() {
		if (clipPx == null) {
			this.setStatus("Nothing copied yet");
			return;
		}
		// paste at the original spot (when it fits) - it lands as a movable layer
		final int x = clipX + clipW <= this.doc.width ? clipX : 0;
		// Each axis falls back to 0 when the original spot would overflow: an 8 px wide clip from
		// x 12 on a 16 px canvas goes to x 0.
		final int y = clipY + clipH <= this.doc.height ? clipY : 0;
		this.pasteRegion(clipPx, clipMask, clipW, clipH, x, y);
	}

	private void pasteRegion(final int[] px, final boolean[] mask, final int pw, final int ph, final int x, final int y) {
		// Any current float layer is baked first, and the new one begins with a checkpoint so undo
		// removes the paste.
		this.dropFloating();
		this.doc.checkpoint("Paste");
		final int w = this.doc.width;
		final int h = this.doc.height;
		this.floatPx = new int[w * h];
		this.floatMask = new boolean[w * h];
		for (int yy = 0; yy < ph; yy++) {
			for (int xx = 0; xx < pw; xx++) {
				final int tx = x + xx;
				final int ty = y + yy;
				// Parts outside the canvas are cut off, and masked-out clip pixels are left out of
				// the layer.
				if (tx >= 0 && ty >= 0 && tx < w && ty < h) {
					final int si = yy * pw + xx;
					if (mask == null || mask[si]) {
						this.floatPx[ty * w + tx] = px[si];
						this.floatMask[ty * w + tx] = true;
					}
				}
			}
		}
		this.floatDx = 0;
		this.floatDy = 0;
		// Switches straight to Move without selectTool, so the new layer is not dropped.
		this.tool = Tool.MOVE;
		this.doc.changed();
	}

	// ----------------------------------------------------------- undo / redo / save

	private void undo() {
		// The float layer was begun with its own checkpoint, so after baking it, undo returns to
		// the state before the lift or paste.
		this.dropFloating();
		final String label = this.doc.undo();
		this.setStatus(label == null ? "Nothing to undo" : "Undid " + label.toLowerCase(Locale.ROOT));
		this.filterDirty = this.filter != null;
		// A size change through undo needs a refit; canvasTex still has the old size here, which
		// is how the change is detected.
		if (this.canvasTex != null && (this.canvasTex.width != this.doc.width || this.canvasTex.height != this.doc.height)) {
			this.fitView();
		}
	}

	private void redo() {
		this.dropFloating();
		final String label = this.doc.redo();
		this.setStatus(label == null ? "Nothing to redo" : "Redid " + label.toLowerCase(Locale.ROOT));
		this.filterDirty = this.filter != null;
	}

	/**
	 * Returns whether the write succeeded, which saveAndReload uses to decide whether to reload.
	 */
	private boolean save() {
		this.dropFloating();
		try {
			this.doc.save(this.file);
			this.browser.onSaved(this.key);
			this.setStatus("Saved " + this.file.getFileName());
			return true;
		} catch (final IOException e) {
			this.setStatus("Couldn't save: " + e.getMessage());
			return false;
		}
	}

	private void saveAndReload() {
		if (this.save()) {
			this.browser.applyAndReload();
			this.setStatus("Saved - reloading resources...");
		}
	}

	// ----------------------------------------------------------- input

	private int[] pixelAt(final double mouseX, final double mouseY) {
		// Floors both axes, so a press left of or above the canvas gives negative coordinates.
		return new int[]{(int) Math.floor((mouseX - this.viewX) / this.zoom), (int) Math.floor((mouseY - this.viewY) / this.zoom)};
	}

	@Override
	public boolean method_25402(final class_11909 click, final boolean doubled) {
		final double mx = click.comp_4798();
		final double my = click.comp_4799();
		// Stored first, because hit actions such as the palette swatches read it.
		this.dragButton = click.method_74245();

		// flat hits first (toolbar, sliders, buttons, swatches...)
		for (final VeloUi.Hit hit : List.copyOf(this.hits)) {
			// Walks a copy of the hit list; the first hit containing the press runs and consumes
			// it.
			if (hit.contains(mx, my)) {
				hit.action().run();
				// A press on the 3D preview sets Drag.PREVIEW, and recording the start here gives
				// method_25403 its reference point for turning.
				if (this.drag == Drag.PREVIEW) {
					this.panStartX = mx;
					this.panStartY = my;
				}
				return true;
			}
		}
		if (super.method_25402(click, doubled)) {
			return true;
		}
		// A press that gets this far takes focus away from hexField.
		if (this.hexField != null && this.hexField.method_25370()) {
			this.hexField.method_25365(false);
			this.method_25395(null);
		}

		// pan gestures & canvas interaction
		if (VeloUi.inside(mx, my, this.vpX, this.vpY, this.vpW, this.vpH) && this.loadError == null) {
			// Middle button, the Hand tool or a held Space starts a pan instead of the tool's
			// action.
			final boolean pan = click.method_74245() == 2 || this.tool == Tool.HAND || Keys.isKeyDown(GLFW.GLFW_KEY_SPACE);
			if (pan) {
				this.drag = Drag.PAN;
				this.panStartX = mx;
				this.panStartY = my;
				this.panViewX = this.viewX;
				this.panViewY = this.viewY;
				return true;
			}
			final int[] p = this.pixelAt(mx, my);
			final int x = p[0];
			final int y = p[1];
			final boolean alt = Keys.isKeyDown(GLFW.GLFW_KEY_LEFT_ALT);
			// The Picker, or left Alt with a painting, shape or fill tool, samples a colour
			// instead; this is checked before the open-filter rule, so picking still works then.
			if (this.tool == Tool.PICKER || alt && (this.tool.paints() || this.tool.shapes() || this.tool == Tool.FILL)) {
				this.pick(x, y, click.method_74245());
				return true;
			}
			// While a filter panel is open, the canvas accepts only picking and panning.
			if (this.filter != null) {
				this.setStatus("Apply or cancel the filter first");
				return true;
			}

			this.startX = x;
			this.startY = y;
			this.curX = x;
			this.curY = y;
			// Any tool except Move bakes the float layer before acting.
			if (this.tool != Tool.MOVE) {
				this.dropFloating();
			}

			switch (this.tool) {
				case PENCIL, BRUSH, ERASER, SHADE, DITHER -> {
					// One checkpoint per stroke, so the whole drag undoes as a single step.
					this.doc.checkpoint(this.tool.label);
					this.touched = new boolean[this.doc.width * this.doc.height];
					// shift connects the last stroke's end to this point
					final boolean shift = Keys.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || Keys.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
					if (shift && this.strokeEndX >= 0) {
						final int b = click.method_74245();
						PixelOps.line(this.strokeEndX, this.strokeEndY, x, y, (lx, ly) -> this.dab(lx, ly, b));
					} else {
						this.dab(x, y, click.method_74245());
					}
					this.lastX = x;
					this.lastY = y;
					this.drag = Drag.PAINT;
					this.doc.changed();
					// Eraser strokes don't add their colour to the recents.
					if (this.tool != Tool.ERASER) {
						this.rememberColor(this.colorFor(click.method_74245()));
					}
				}
				case FILL -> {
					// Fill needs a press on the image; each mirrored point starts its own fill.
					if (x >= 0 && y >= 0 && x < this.doc.width && y < this.doc.height) {
						this.doc.checkpoint("Fill");
						final ToolSettings s = this.ts();
						for (final int[] m : this.mirrored(x, y)) {
							PixelOps.fill(this.doc.frame(), this.doc.width, this.doc.height, this.doc.selection,
								m[0], m[1], this.colorFor(click.method_74245()), s.tolerance, s.contiguous, s.opacity);
						}
						this.rememberColor(this.colorFor(click.method_74245()));
						this.doc.changed();
					}
				}
				// Shapes commit on release; until then displayPixels previews them.
				case LINE, RECT, ELLIPSE, GRADIENT -> this.drag = Drag.SHAPE;
				case SELECT_RECT, SELECT_ELLIPSE -> {
					this.selectOp = this.selectionOp();
					this.drag = Drag.SELECT;
					this.pendingMask = null;
				}
				case LASSO -> {
					this.selectOp = this.selectionOp();
					this.drag = Drag.LASSO;
					this.lassoPoints.clear();
					// The lasso keeps sub-pixel points for a smoother polygon.
					final float[] f = this.pixelAtFloat(mx, my);
					this.lassoPoints.add(f[0]);
					this.lassoPoints.add(f[1]);
				}
				case WAND -> {
					// The wand commits on press, combining with the existing selection by the
					// current op.
					if (x >= 0 && y >= 0 && x < this.doc.width && y < this.doc.height) {
						this.selectOp = this.selectionOp();
						final ToolSettings s = this.ts();
						this.commitSelection(PixelOps.similar(this.doc.frame(), this.doc.width, this.doc.height, x, y,
							s.tolerance, s.contiguous));
					}
				}
				case MOVE -> {
					// Lifts the selection, or the whole frame, into the float layer unless a layer
					// already floats.
					this.liftFloating();
					this.drag = Drag.MOVE;
					this.lastX = x;
					this.lastY = y;
				}
				default -> {
				}
			}
			return true;
		}
		return false;
	}

	private float[] pixelAtFloat(final double mouseX, final double mouseY) {
		// Unfloored canvas coordinates, used for lasso points.
		return new float[]{(float) ((mouseX - this.viewX) / this.zoom), (float) ((mouseY - this.viewY) / this.zoom)};
	}

	private void pick(final int x, final int y, final int button) {
		// Presses off the image are ignored, and transparent pixels are refused with a status
		// message instead of being picked.
		if (x < 0 || y < 0 || x >= this.doc.width || y >= this.doc.height) {
			return;
		}
		final int c = this.doc.frame()[y * this.doc.width + x];
		if (c >>> 24 == 0) {
			this.setStatus("Transparent pixel");
			return;
		}
		// The right button sets the secondary colour and other buttons the primary; either way the
		// colour joins the recents.
		if (button == 1) {
			this.secondary = c;
		} else {
			this.setPrimary(c);
		}
		this.rememberColor(c);
	}

	@Override
	public boolean method_25403(final class_11909 click, final double offsetX, final double offsetY) {
		final double mx = click.comp_4798();
		final double my = click.comp_4799();
		switch (this.drag) {
			case PAINT -> {
				final int[] p = this.pixelAt(mx, my);
				// Only reaching a new pixel draws; the line from the last pixel fills the gaps
				// left by fast motion, and each point on it is dabbed and mirrored.
				if (p[0] != this.lastX || p[1] != this.lastY) {
					final int b = this.dragButton;
					PixelOps.line(this.lastX, this.lastY, p[0], p[1], (lx, ly) -> this.dab(lx, ly, b));
					this.lastX = p[0];
					this.lastY = p[1];
					this.doc.changed();
				}
				return true;
			}
			case SHAPE -> {
				final int[] p = this.pixelAt(mx, my);
				// Left unclamped, so shapes may extend past the canvas edge.
				this.curX = p[0];
				this.curY = p[1];
				return true;
			}
			case SELECT -> {
				final int[] p = this.pixelAt(mx, my);
				// Both corners are clamped into the image before the mask is built.
				this.curX = Math.max(0, Math.min(this.doc.width - 1, p[0]));
				this.curY = Math.max(0, Math.min(this.doc.height - 1, p[1]));
				final int sx = Math.max(0, Math.min(this.doc.width - 1, this.startX));
				final int sy = Math.max(0, Math.min(this.doc.height - 1, this.startY));
				this.pendingMask = this.tool == Tool.SELECT_ELLIPSE
					? PixelOps.ellipseMask(this.doc.width, this.doc.height, sx, sy, this.curX, this.curY)
					: PixelOps.rectMask(this.doc.width, this.doc.height, sx, sy, this.curX, this.curY);
				return true;
			}
			case LASSO -> {
				final float[] f = this.pixelAtFloat(mx, my);
				// only record points that actually moved - keeps the polygon small
				final int n = this.lassoPoints.size();
				// Points closer than 0.4 canvas pixels to the last stored one are dropped.
				if (n < 2 || Math.hypot(f[0] - this.lassoPoints.get(n - 2), f[1] - this.lassoPoints.get(n - 1)) > 0.4) {
					this.lassoPoints.add(f[0]);
					this.lassoPoints.add(f[1]);
				}
				return true;
			}
			case MOVE -> {
				final int[] p = this.pixelAt(mx, my);
				// Deltas accumulate from the previous pixel, so the layer moves in whole canvas
				// pixels.
				this.floatDx += p[0] - this.lastX;
				this.floatDy += p[1] - this.lastY;
				this.lastX = p[0];
				this.lastY = p[1];
				return true;
			}
			case PAN -> {
				// Panning is absolute from the press: the view moves by the total mouse offset
				// since then.
				this.viewX = Math.round(this.panViewX + (float) (mx - this.panStartX));
				this.viewY = Math.round(this.panViewY + (float) (my - this.panStartY));
				return true;
			}
			case SV, HUE, ALPHA -> {
				this.updateColorDrag(mx, my);
				return true;
			}
			case SLIDER -> {
				this.slider.update(mx);
				return true;
			}
			case PREVIEW -> {
				// 1.2 degrees per screen pixel; pitch is held within plus or minus 89 degrees,
				// while yaw is not wrapped.
				this.yaw += (float) (mx - this.panStartX) * 1.2f;
				this.pitch = Math.max(-89, Math.min(89, this.pitch + (float) (my - this.panStartY) * 1.2f));
				this.panStartX = mx;
				this.panStartY = my;
				return true;
			}
			default -> {
				return super.method_25403(click, offsetX, offsetY);
			}
		}
	}

	@Override
	public boolean method_25406(final class_11909 click) {
		// The drag is reset before handling, so anything called below sees no gesture in progress.
		final Drag was = this.drag;
		this.drag = Drag.NONE;
		this.slider = null;
		switch (was) {
			case NONE -> {
				return super.method_25406(click);
			}
			case PAINT -> {
				// The stroke's end is kept for later Shift+click lines.
				this.strokeEndX = this.lastX;
				this.strokeEndY = this.lastY;
				this.touched = null;
				return true;
			}
			case SHAPE -> {
				// The shape gets its own checkpoint and is drawn into the real frame at the last
				// cursor position.
				this.doc.checkpoint(this.tool.label);
				this.applyShape(this.doc.frame(), this.startX, this.startY, this.curX, this.curY);
				if (this.tool != Tool.GRADIENT) {
					this.rememberColor(this.colorFor(this.dragButton));
				}
				this.doc.changed();
				return true;
			}
			case SELECT -> {
				// A mask from a drag that moved, or from a drag with a combine op other than New,
				// is committed; otherwise the selection is cleared, which includes a click with no
				// drag events at all.
				if (this.pendingMask != null && (this.curX != this.startX || this.curY != this.startY || this.selectOp != 0)) {
					final boolean[] mask = this.pendingMask;
					this.pendingMask = null;
					this.commitSelection(mask);
				} else {
					this.pendingMask = null;
					this.deselect();
				}
				return true;
			}
			case LASSO -> {
				final float[] pts = new float[this.lassoPoints.size()];
				for (int i = 0; i < pts.length; i++) {
					pts[i] = this.lassoPoints.get(i);
				}
				this.lassoPoints.clear();
				// A polygon needs at least three points (six floats); a shorter lasso clears the
				// selection in New mode and does nothing in the other modes.
				if (pts.length >= 6) {
					this.commitSelection(PixelOps.polygonMask(this.doc.width, this.doc.height, pts));
				} else if (this.selectOp == 0) {
					this.deselect();
				}
				return true;
			}
			case MOVE -> {
				// Marks the document changed once the move ends.
				this.doc.changed();
				return true;
			}
			default -> {
				return true;
			}
		}
	}

	@Override
	public boolean method_25401(final double mouseX, final double mouseY, final double horizontalAmount, final double verticalAmount) {
		// In the viewport, Shift+scroll resizes paint and shape tools within 1 to 64 and plain
		// scroll zooms one table step around the cursor.
		if (VeloUi.inside(mouseX, mouseY, this.vpX, this.vpY, this.vpW, this.vpH)) {
			// shift+scroll changes the size for paint and shape tools, plain scroll zooms
			if (Keys.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT)
				&& (this.tool.paints() || this.tool == Tool.LINE || this.tool == Tool.RECT || this.tool == Tool.ELLIPSE)) {
				this.ts().size = Math.max(1, Math.min(64, this.ts().size + (verticalAmount > 0 ? 1 : -1)));
				return true;
			}
			this.zoomAt(mouseX, mouseY, verticalAmount > 0 ? 1 : -1);
			return true;
		} else if (this.rightTab == 0 && VeloUi.inside(mouseX, mouseY, this.rpX, this.rpY + 150, this.rpW, this.rpH - 150)) {
			// Below the top 150 px of the right panel on the Preview tab, scroll zooms the 3D
			// preview by 12 % per notch within 0.4 to 4.
			this.previewZoom = Math.max(0.4f, Math.min(4f, this.previewZoom * (verticalAmount > 0 ? 1.12f : 1 / 1.12f)));
			return true;
		} else if (VeloUi.inside(mouseX, mouseY, this.tlX, this.tlY, this.tlW, this.tlH)) {
			// Timeline scroll moves the strip 30 px per notch; drawTimeline clamps the result.
			this.frameScroll -= (float) verticalAmount * 30f;
			return true;
		}
		return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public boolean method_25404(final class_11908 input) {
		// hex field owns the keyboard while focused
		if (this.hexField != null && this.hexField.method_25370()) {
			// Enter or Escape ends editing of the hex field and rewrites it from the primary
			// colour; other keys go to the field through super.
			if (input.comp_4795() == GLFW.GLFW_KEY_ENTER || input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
				this.hexField.method_25365(false);
				this.method_25395(null);
				this.syncHex();
				return true;
			}
			return super.method_25404(input);
		}
		final int key = input.comp_4795();
		final boolean ctrl = (input.comp_4797() & GLFW.GLFW_MOD_CONTROL) != 0;
		final boolean shift = (input.comp_4797() & GLFW.GLFW_MOD_SHIFT) != 0;

		// Escape removes one layer at a time, and only when nothing is open does it reach
		// VeloWindow.
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			// layered: filter → float layer → selection → close
			if (this.filter != null) {
				this.cancelFilter();
				return true;
			} else if (this.floatPx != null) {
				this.dropFloating();
				return true;
			} else if (this.doc.selection != null) {
				this.deselect();
				return true;
			}
			return super.method_25404(input);
		}

		// Ctrl combinations are handled before single keys, so Ctrl+X cuts while plain X swaps the
		// colours.
		if (ctrl) {
			if (key == GLFW.GLFW_KEY_Z) {
				if (shift) {
					this.redo();
				} else {
					this.undo();
				}
				return true;
			} else if (key == GLFW.GLFW_KEY_Y) {
				this.redo();
				return true;
			} else if (key == Keys.letter('S')) {
				if (shift) {
					this.saveAndReload();
				} else {
					this.save();
				}
				return true;
			} else if (key == Keys.letter('A')) {
				this.selectAll();
				return true;
			} else if (key == Keys.letter('D')) {
				this.deselect();
				return true;
			} else if (key == GLFW.GLFW_KEY_I && shift) {
				this.invertSelection();
				return true;
			} else if (key == GLFW.GLFW_KEY_C) {
				this.copySelection(false);
				return true;
			} else if (key == Keys.letter('X')) {
				this.copySelection(true);
				return true;
			} else if (key == GLFW.GLFW_KEY_V) {
				this.paste();
				return true;
			}
			return super.method_25404(input);
		}
		// Enter applies an open filter, otherwise it drops the float layer.
		if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
			if (this.filter != null) {
				this.applyFilter();
			} else {
				this.dropFloating();
			}
			return true;
		} else if (key == GLFW.GLFW_KEY_DELETE || key == GLFW.GLFW_KEY_BACKSPACE) {
			// Delete and Backspace clear the selection, or the whole frame, as one undo step.
			this.dropFloating();
			this.quick("clear");
			return true;
		} else if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
			final int dx = key == GLFW.GLFW_KEY_LEFT ? -1 : key == GLFW.GLFW_KEY_RIGHT ? 1 : 0;
			final int dy = key == GLFW.GLFW_KEY_UP ? -1 : key == GLFW.GLFW_KEY_DOWN ? 1 : 0;
			// With Move active or a layer floating, the arrows nudge it by one pixel, lifting
			// first if needed; otherwise left and right step through frames and wrap at either
			// end.
			if (this.tool == Tool.MOVE || this.floatPx != null) {
				this.liftFloating();
				this.floatDx += dx;
				this.floatDy += dy;
			} else if (dx != 0 && this.doc.frames.size() > 1) {
				this.doc.current = Math.floorMod(this.doc.current + dx, this.doc.frames.size());
				this.filterDirty = this.filter != null;
			}
			return true;
		} else if (key == GLFW.GLFW_KEY_P) {
			this.playing = !this.playing;
			return true;
		} else if (key == Keys.letter('X')) {
			this.swapColors();
			return true;
		} else if (key == Keys.digit(0)) {
			this.fitView();
			return true;
		}
		// single-key tool switches
		for (final Tool t : Tool.values()) {
			// Tool letters are tried last; none of them is X or P, which are handled above.
			if (key == Keys.letter(t.key)) {
				this.selectTool(t);
				return true;
			}
		}
		return super.method_25404(input);
	}

	// ----------------------------------------------------------- tour drivers

	/** Scripted showcase hooks so the guided tour can walk the real editor. */
	public void demoForTour(final boolean colorize) {
		// Sets a fixed primary colour, draws a 2 px diagonal from (1, 1) to the opposite inner
		// corner regardless of any selection, then selects from (2, 2) to the centre, all under
		// one Tour checkpoint.
		this.primary = 0xFFE3262B;
		this.hsv = PixelOps.hsv(this.primary);
		this.syncHex();
		this.doc.checkpoint("Tour");
		PixelOps.line(1, 1, this.doc.width - 2, this.doc.height - 2,
			(x, y) -> PixelOps.stamp(this.doc.frame(), this.doc.width, this.doc.height, null, x, y, 2, true,
				this.primary, 1f, PixelOps.Mode.PAINT, null));
		this.doc.selection = PixelOps.rectMask(this.doc.width, this.doc.height, 2, 2, this.doc.width / 2, this.doc.height / 2);
		this.doc.changed();
		if (colorize) {
			this.switchTab(1);
			this.startFilter(Filter.COLORIZE);
		}
	}

	/** On-screen position of a canvas pixel, for pointing at real cells. */
	public float[] screenPointForTour(final float px, final float py) {
		// Lays out first, so this works before the screen has rendered a frame.
		this.computeLayout();
		if (this.zoom < 0) {
			this.fitView();
		}
		return new float[]{this.viewX + px * this.zoom, this.viewY + py * this.zoom};
	}

	/** Sets the canvas zoom and centres the given canvas point in the viewport; a zoom of 0 or less fits the view. */
	public void viewForTour(final float z, final float cx, final float cy) {
		this.computeLayout();
		if (z <= 0) {
			this.fitView();
			return;
		}
		// viewX is the viewport centre minus cx * z, so canvas point (cx, cy) lands on the centre;
		// the zoom need not be one of the table values.
		this.zoom = z;
		this.viewX = this.vpX + this.vpW / 2f - cx * z;
		this.viewY = this.vpY + this.vpH / 2f - cy * z;
	}

	public void toolForTour(final String name, final int size) {
		// Tool.valueOf throws IllegalArgumentException for a name that matches no constant, and
		// the size is set without clamping.
		this.selectTool(Tool.valueOf(name));
		this.ts().size = size;
	}

	public void colorForTour(final int argb) {
		this.setPrimary(argb);
	}

	public void strokeForTour(final int x0, final int y0, final int x1, final int y1, final boolean start) {
		// start opens a new undo step and touched guard as a real press does; calls without it
		// continue the same stroke.
		if (start) {
			this.doc.checkpoint(this.tool.label);
			this.touched = new boolean[this.doc.width * this.doc.height];
		}
		PixelOps.line(x0, y0, x1, y1, (x, y) -> this.dab(x, y, 0));
		this.doc.changed();
	}

	public void wandForTour(final int x, final int y, final float tolerance) {
		// Replaces the selection (op 0) using a contiguous wand.
		this.selectOp = 0;
		this.commitSelection(PixelOps.similar(this.doc.frame(), this.doc.width, this.doc.height, x, y, tolerance, true));
	}

	public void deselectForTour() {
		this.deselect();
	}

	public void filterForTour(final String name, final float a, final float b, final float c) {
		this.switchTab(1);
		final Filter f = Filter.valueOf(name);
		if (this.filter != f) {
			this.startFilter(f);
		}
		// Forces All frames on and writes the parameters directly, bypassing the slider ranges.
		this.allFrames = true;
		this.fa = a;
		this.fb = b;
		this.fc = c;
		this.filterDirty = true;
	}

	public void applyFilterForTour() {
		this.applyFilter();
	}

	public void tabForTour(final int tab) {
		this.switchTab(tab);
	}

	public void previewForTour(final float yaw, final float pitch, final float zoom) {
		// Stops auto-rotation so the chosen angle holds.
		this.autoRotate = false;
		this.yaw = yaw;
		this.pitch = pitch;
		this.previewZoom = zoom;
	}

	public void playForTour(final boolean play) {
		this.playing = play;
	}

	public void saveForTour() {
		this.save();
	}

	// ----------------------------------------------------------- close / dispose

	@Override
	protected void requestClose() {
		// Bakes the float layer first, so dirty covers everything on screen.
		this.dropFloating();
		// Unsaved changes open a confirmation unless Discard was already chosen or the file failed
		// to load; Discard sets the flag and calls requestClose again.
		if (this.doc.dirty && !this.discardConfirmed && this.loadError == null) {
			this.field_22787.method_1507(new VeloConfirmScreen(this, "Unsaved changes",
				"Close without saving your changes to " + this.field_22785.getString() + "?",
				"Discard", () -> {
					this.discardConfirmed = true;
					this.requestClose();
				}));
			return;
		}
		// Marks the screen finished so that method_25432 frees the GPU images.
		this.finished = true;
		super.requestClose();
	}

	@Override
	public void method_25432() {
		// Images are freed only once finished is set; if method_25432 runs without it, they stay
		// allocated for this screen.
		if (this.finished) {
			for (final GpuImage image : new GpuImage[]{this.canvasTex, this.checkerTex, this.svTex, this.hueTex,
				this.previewTex, this.stripTex}) {
				if (image != null) {
					image.release();
				}
			}
		}
		super.method_25432();
	}
}
