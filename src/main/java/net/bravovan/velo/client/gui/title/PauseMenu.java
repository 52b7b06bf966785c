/*
 * Lays out and paints a restyled pause menu over the pause screen's own widgets: a left rail of
 * navigation rows and a right column of information cards. createHotspots builds the hotspot
 * buttons this class owns, plus one forwarding proxy per known translation key, and restarts the
 * opening slide. On each frame, beforeVanilla clears the adopted widgets' field_22764 flag, draws
 * the blur for the panel rects recorded on the previous frame and paints the dim wash. render then
 * sorts the screen's widgets by translation key through Env, moves them over the rows it draws,
 * and records new panel rects. All of this state is static and shared between the calls, so
 * createHotspots must run before render, hideCards or hideToggles touch the hotspot fields.
 */
package net.bravovan.velo.client.gui.title;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/** The Velo pause menu. */
@Environment(EnvType.CLIENT)
public final class PauseMenu {
    /** Status text for a live recording, or null. */
    public static volatile java.util.function.Supplier<String> recordingStatus = () -> null;

    /** Recording buttons, moved from the screen into the card. */
    private static final java.util.List<net.minecraft.class_339> recordWidgets = new java.util.ArrayList<>();
    /**
     * Glyph names that run in step with recordWidgets, one per widget at the same index.
     * renderMenu clears and refills both lists on every frame, and recordButtons reads them in
     * pairs.
     */
    private static final java.util.List<String> recordIcons = new java.util.ArrayList<>();
    /**
     * The Env from the latest renderMenu call. It is kept so that recordButtons can ask the screen
     * to undraw each recording widget it moves.
     */
    private static Env recordEnv;

    /** Whether the widget is laid out and painted by this menu. */
    public static boolean paintsItself(final Object widget) { return widget instanceof net.minecraft.class_339 w && RESTYLED.contains(w); }

    /** Access to the pause screen's widgets: the button list, each widget's
     *  translation key, and control over which widgets the screen draws. */
    @Environment(EnvType.CLIENT)
    public interface Env {
        /**
         * The screen's current widgets. renderMenu walks this list twice per frame and skips the
         * HotspotButton entries, so the list may hold this class's own hotspots alongside the
         * screen's widgets.
         */
        List<net.minecraft.class_339> buttons();
        /** Translation key for a given widget, if known. */
        String keyOf(net.minecraft.class_339 widget);
        /** Takes the widget out of the screen's own drawing. */
        void undraw(net.minecraft.class_339 widget);
        /** The ukulib widget, or null. */
        net.minecraft.class_339 ukulib();
    }

    /** One navigation row: its widget, label, icon and key hint. */
    @Environment(EnvType.CLIENT)
    private record Row(net.minecraft.class_339 widget, String label, String icon, String key) {}

    /** Translation keys of the main nav rows. */
    private static final List<String> MAIN = List.of(
            "gui.advancements", "gui.stats", "menu.options");
    /**
     * Keys of the server-management rows. When any of them are present they go in a second group
     * in the rail panel, below a hairline and after the basic rows.
     */
    private static final List<String> SERVER = List.of(
            "menu.custom_options", "menu.server_links", "menu.quick_actions", "menu.shareToLan");
    /**
     * Icon glyph for each keyed row. MAIN and SERVER keys without an entry here would get a null
     * icon, but every key in both lists has one.
     */
    private static final Map<String, String> ICONS = Map.of(
            "gui.advancements", "trophy", "gui.stats", "stats",
            "menu.options", "sliders", "menu.custom_options", "flag",
            "menu.server_links", "link", "menu.quick_actions", "bolt",
            "menu.shareToLan", "globe");
    /**
     * Keyboard hint shown at the right end of a nav row. Only advancements has one, so every other
     * keyed row passes null and drawNavRow reserves just 4 px for the hint.
     */
    private static final Map<String, String> KEYS = Map.of(
            "gui.advancements", "L");
    /** First-seen geometry per widget. */
    private static final Map<net.minecraft.class_339, int[]> FIRST_SEEN = new java.util.WeakHashMap<>();
    /** Widgets this menu lays out and paints; hidden again in beforeVanilla. */
    private static final java.util.Set<net.minecraft.class_339> RESTYLED =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /**
     * Hotspot fields that createHotspots replaces each time it runs. They stay null until the
     * first call, and render, hideCards and hideToggles dereference them without checks.
     */
    private static HotspotButton veloMenu;
    private static HotspotButton store;
    private static HotspotButton friends;
    private static HotspotButton bug;
    private static HotspotButton tabFavorites;
    private static HotspotButton tabRecent;
    private static HotspotButton allModules;
    private static HotspotButton clip;
    /**
     * Exactly six row hotspots for the quick-toggle card. Each click lambda keeps its own index
     * into shownToggles.
     */
    private static final List<HotspotButton> toggles = new ArrayList<>();
    /** Proxies for vanilla rows we render ourselves; forward to the real widget. */
    private static final Map<String, HotspotButton> PROXIES = new HashMap<>();
    /**
     * Key for the ukulib proxy in PROXIES. The leading dollar sign keeps it apart from translation
     * keys, so Env.keyOf results can never collide with it.
     */
    private static final String UKULIB = "$ukulib";

    /**
     * Modules currently shown in the toggle card, in row order. togglesCard sets this on each
     * frame and the toggle hotspots read it when clicked, so a click on an index past the end does
     * nothing.
     */
    private static List<net.bravovan.velo.module.Module> shownToggles = List.of();
    /**
     * Which tab the toggle card shows. The tab hotspots set it, and because the field is static it
     * keeps its value across openings of the menu.
     */
    private static boolean showRecent;
    /**
     * Result of the last clip save. The clip button shows clipMessage for 3000 ms after
     * clipSavedAt; after that, or while the message is still null, it shows the default caption.
     */
    private static long clipSavedAt;
    private static String clipMessage;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private PauseMenu() {}

    /** Builds the hotspot widgets this menu owns and hands them to the screen. */
    public static List<net.minecraft.class_339> createHotspots(final net.minecraft.class_437 screen) {
        // Restarts the timers measured from openedAt: the 320 ms slide-and-dim ease in renderMenu
        // and beforeVanilla, and the 400 ms wait before skipBlur may skip frames.
        openedAt = System.nanoTime();
        // mc is captured by the click lambdas below, which open a new screen on click. Store,
        // Friends and Report a bug receive the pause screen so they can return to it.
        final net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        veloMenu = new HotspotButton(net.minecraft.class_2561.method_43470("Velo menu"),
                () -> mc.method_1507(new net.bravovan.velo.client.gui.drawer.VeloDrawerScreen()));
        store = new HotspotButton(net.minecraft.class_2561.method_43470("Store"),
                () -> mc.method_1507(new net.bravovan.velo.client.gui.store.StoreScreen(screen)));
        friends = new HotspotButton(net.minecraft.class_2561.method_43470("Friends"),
                () -> mc.method_1507(new net.bravovan.velo.client.gui.FriendsScreen(screen)));
        bug = new HotspotButton(net.minecraft.class_2561.method_43470("Report a bug"),
                () -> mc.method_1507(new net.bravovan.velo.client.gui.BugReportScreen(screen)));
        // The two tab hotspots only flip showRecent. togglesCard reads the flag on the next frame
        // to choose the list and to drive the sliding tab pill.
        tabFavorites = new HotspotButton(net.minecraft.class_2561.method_43470("Favorites"), () -> showRecent = false);
        tabRecent = new HotspotButton(net.minecraft.class_2561.method_43470("Recent"), () -> showRecent = true);
        allModules = new HotspotButton(net.minecraft.class_2561.method_43470("All modules"),
                () -> mc.method_1507(new net.bravovan.velo.client.gui.drawer.VeloDrawerScreen().full()));
        clip = new HotspotButton(net.minecraft.class_2561.method_43470("Save clip"), PauseMenu::saveClip);
        // Clearing first makes a repeat call replace the six toggle hotspots instead of adding six
        // more each time the menu opens.
        toggles.clear();
        for (int i = 0; i < 6; i++) {
            final int index = i;
            // index is a per-iteration final copy of i. Each lambda therefore toggles its own row,
            // and the size check covers the case where fewer modules than rows are shown.
            toggles.add(new HotspotButton(net.minecraft.class_2561.method_43470("Toggle"), () -> {
                if (index < shownToggles.size()) QuickToggles.toggle(shownToggles.get(index));
            }));
        }
        final List<net.minecraft.class_339> all = new ArrayList<>(
                List.of(veloMenu, store, friends, bug, tabFavorites, tabRecent, allModules, clip));
        all.addAll(toggles);
        // PROXIES is rebuilt for the same reason as toggles. Each proxy starts with a null action
        // and a label equal to its key; renderMenu later binds it to a real widget with forwardTo
        // and reads the caption through label().
        PROXIES.clear();
        final List<String> proxied = new ArrayList<>(List.of(
                "menu.returnToGame", "menu.disconnect", "menu.returnToMenu", UKULIB));
        proxied.addAll(MAIN);
        proxied.addAll(SERVER);
        for (final String key : proxied) {
            final HotspotButton proxy = new HotspotButton(
                    net.minecraft.class_2561.method_43470(key), null);
            PROXIES.put(key, proxy);
            all.add(proxy);
        }
        // The screen receives the fixed hotspots, all six toggles and every proxy, whether or not
        // their targets exist. Unused ones are parked later by place(0, 0, 0, 0, false).
        return all;
    }

    /** Register a vanilla button whose rendering beforeVanilla takes over. */
    public static void adopt(final net.minecraft.class_339 widget) {
        // Joining RESTYLED means beforeVanilla clears field_22764 on every frame and renderMenu
        // sets it again. Clearing it here as well covers the time before the next beforeVanilla
        // call.
        RESTYLED.add(widget);
        widget.field_22764 = false;
    }

    /** Paces how often the glass blur is redrawn. */
    private static final net.bravovan.velo.client.gui.glass.SharpFrame.Pacer BLUR_PACER =
            new net.bravovan.velo.client.gui.glass.SharpFrame.Pacer();
    /**
     * Set by skipBlur and consumed by the next beforeVanilla, which resets it to false and redraws
     * the blur only inside last frame's panel rects.
     */
    private static boolean skippedBlur;

    /**
     * Reports whether the full blur should be skipped for this frame. It can only return true when
     * the menu was shown on the last frame, the glass style is on, panel rects were recorded, at
     * least 400 ms have passed since openedAt, and BLUR_PACER declines this frame. In every other
     * case it returns false and clears skippedBlur.
     */
    public static boolean skipBlur() {
        // Only once the opening slide is over: the slide keeps its full blur.
        final boolean steady = menuWasShown && net.bravovan.velo.client.gui.widget.VeloStyle.glass()
                && !GLASS_RECTS.isEmpty() && System.nanoTime() - openedAt > 400_000_000L;
        skippedBlur = steady && !BLUR_PACER.blurNow(false);
        return skippedBlur;
    }

    /**
     * Runs before the vanilla screen draws: hides the restyled widgets, draws
     * the glass blur for last frame's panel rects and paints the dim wash
     * behind the menu.
     */
    public static void beforeVanilla(final net.minecraft.class_332 ctx, final int w, final int h) {
        // Clears field_22764 on every adopted widget ahead of the screen's own drawing; renderMenu
        // sets it again later in the same frame.
        for (final net.minecraft.class_339 widget : RESTYLED) widget.field_22764 = false;
        // Nulling the sink means panels drawn between here and renderMenu record no rects.
        MenuKit.panelSink = null;
        // Copies the rects from the previous frame before clearing the shared list. With more than
        // MAX_GLASS_RECTS entries it copies nothing, so a frame with 65 rects gets neither the
        // inside-blur nor the sharp-except pass.
        final java.util.List<int[]> glassRects = new java.util.ArrayList<>(
                GLASS_RECTS.size() <= MAX_GLASS_RECTS ? GLASS_RECTS : List.<int[]>of());
        GLASS_RECTS.clear();
        // The list is still cleared even when the menu is hidden, so stale rects from a sub-screen
        // frame cannot reach a later frame.
        if (!menuWasShown) return; // dialogs keep vanilla's standard dim untouched
        if (skippedBlur) {
            // The blur was skipped this frame: redraw it inside the panel rects.
            skippedBlur = false;
            // Each rect is x, y, w, h and an optional fifth radius; four-element entries get a
            // radius of 0.
            for (final int[] r : glassRects) {
                net.bravovan.velo.client.gui.glass.SharpFrame.drawBlurredInside(ctx, w, h,
                        r[0], r[1], r[2], r[3], r.length > 4 ? r[4] : 0);
            }
        } else if (net.bravovan.velo.client.gui.widget.VeloStyle.glass() && !glassRects.isEmpty()
                && net.bravovan.velo.client.gui.glass.SharpFrame.prepareBoth()) {
            // Glass: the world stays sharp everywhere except behind the panel rects.
            net.bravovan.velo.client.gui.glass.SharpFrame.drawSharpExcept(ctx, w, h, glassRects);
        }
        // Cubic ease-out over 320 ms, the same curve renderMenu uses. At 160 ms open is 0.5 and
        // eased is 1 - 0.5^3 = 0.875, so the dim reaches 87.5% of its target strength halfway
        // through.
        final float open = Math.min(1f, (System.nanoTime() - openedAt) / 320_000_000f);
        final float eased = 1f - (float) Math.pow(1f - open, 3);
        // Glass uses a lighter dim than the user's setting.
        final ScreenLook.Pause look = ScreenLook.pause();
        // k scales the dim. With dim 100 and glass off, k = 1 and the alphas come to 208 and 89;
        // with glass on, k = 0.45 and they come to 94 and 40. When dim goes above 100, dimB is
        // multiplied by k a second time: dim 150 gives 89 × 1.5 × 1.5 ≈ 200, while dimA is capped
        // at 255.
        final float k = (look.dim / 100f) * (net.bravovan.velo.client.gui.widget.VeloStyle.glass() ? 0.45f : 1f);
        final int dimA = Math.min(255, Math.round(208 * eased * k));
        final int dimB = Math.min(255, Math.round(89 * eased * k * (k > 1f ? k : 1f)));
        final int tint = look.tint & 0xFFFFFF;
        // The darker gradient covers 55% of the width on the rail's side, and the rest of the
        // screen gets a flat fill at the lighter alpha. The side rule matches renderMenu, which
        // keeps the rail on the left whenever Essential is loaded.
        final int split = Math.round(w * 0.55f);
        final boolean rightSide = look.align.equals("right") && !FabricLoader.getInstance().isModLoaded("essential");
        if (rightSide) {
            MenuKit.hGradient(ctx, w - split, 0, split, h, (dimB << 24) | tint, (dimA << 24) | tint);
            ctx.method_25294(0, 0, w - split, h, (dimB << 24) | tint);
        } else {
            MenuKit.hGradient(ctx, 0, 0, split, h, (dimA << 24) | tint, (dimB << 24) | tint);
            ctx.method_25294(split, 0, w, h, (dimB << 24) | tint);
        }
    }

    /** Rects (x, y, w, h, radius) of Velo panels/cards this frame. */
    private static final java.util.List<int[]> GLASS_RECTS = new java.util.ArrayList<>();
    /** Above this many rects the glass pass gets none for the frame. */
    private static final int MAX_GLASS_RECTS = 64;
    /**
     * Base text colour for nav rows. renderMenu resets it on each frame from look.color, using
     * 0xFFE4E4E8 when the colour is negative.
     */
    private static int navColor = 0xFFE4E4E8;

    /** Draw a body panel in the user's chosen style. */
    private static void panel(final net.minecraft.class_332 ctx,
                          final int x, final int y, final int w, final int h, final String style) {
        // "solid" draws a shadowed opaque rounded panel, "clear" draws nothing at all, and any
        // other value, including unknown ones, falls through to MenuKit.panel with radius 9.
        switch (style) {
            case "solid" -> {
                net.bravovan.velo.client.gui.widget.VeloDraw.shadow(ctx, x, y, w, h, 9, 14, 4, 0x55000000);
                net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(ctx, x, y, w, h, 9, 0xF40E0C10);
                net.bravovan.velo.client.gui.widget.VeloDraw.strokeRounded(ctx, x, y, w, h, 9, 0x17FFFFFF);
            }
            case "clear" -> { }
            default -> MenuKit.panel(ctx, x, y, w, h, 9);
        }
    }

    /**
     * A widget counts as hovered only while field_22764 is set and the pointer lies inside its
     * current bounds. Parked widgets and widgets hidden by beforeVanilla never match.
     */
    private static boolean hovered(final int mx, final int my, final net.minecraft.class_339 w) {
        return w.field_22764 && MenuKit.inside(mx, my,
                w.method_46426(), w.method_46427(), w.method_25368(), w.method_25364());
    }

    /**
     * Moves a widget onto a drawn row. A HotspotButton takes the bounds itself and copies
     * field_22763 from its forward target, so a proxy greys out along with the real widget. Any
     * other widget gets its bounds set directly and joins RESTYLED, which hands its painting to
     * this menu from then on.
     */
    private static void place(final net.minecraft.class_339 w, final int x, final int y, final int wd, final int ht) {
        if (w instanceof HotspotButton hb) {
            hb.place(x, y, wd, ht, true);
            if (hb.forward() != null) hb.field_22763 = hb.forward().field_22763;
        } else {
            w.method_46421(x);
            w.method_46419(y);
            w.method_25358(wd);
            w.method_53533(ht);
            RESTYLED.add(w);
        }
    }

    /**
     * The accent override applies only while renderMenu runs. The finally block sets it back to -1
     * even when drawing throws, so other screens never keep the pause accent.
     */
    public static void render(final net.minecraft.class_332 ctx, final int w, final int h,
                              final int mx, final int my, final Env env) {
        // Per-screen accent override while this menu draws.
        MenuKit.accentOverride = ScreenLook.pause().accent;
        try {
            renderMenu(ctx, w, h, mx, my, env);
        } finally {
            MenuKit.accentOverride = -1;
        }
    }

    private static void renderMenu(final net.minecraft.class_332 ctx, final int w, final int h,
                              final int mx, final int my, final Env env) {
        final net.minecraft.class_327 f = net.minecraft.class_310.method_1551().field_1772;
        // Sets field_22764 again for every widget that beforeVanilla cleared, so bounds checks and
        // input work after the screen's own drawing.
        for (final net.minecraft.class_339 widget : RESTYLED) widget.field_22764 = true;
        boolean menuShown = false;
        // The menu counts as shown only when some widget maps to menu.returnToGame. Without one,
        // the code treats the frame as covered by a sub-screen.
        for (final net.minecraft.class_339 widget : env.buttons()) {
            if ("menu.returnToGame".equals(env.keyOf(widget))) menuShown = true;
        }
        // Published for beforeVanilla and skipBlur on the next frame; with it false they skip the
        // blur handling and the dim entirely.
        menuWasShown = menuShown;
        // Panels drawn from here on record their rects for the glass pass.
        MenuKit.panelSink = GLASS_RECTS;

        // A sub-screen is open on top; the menu behind must not draw at all.
        if (!menuShown) {
            // Cards and the top rail hotspots are parked at zero size, which keeps them out of
            // hovered() and out of the way of clicks.
            hideCards();
            // The four top hotspots and the forwarding proxies are parked at zero size and marked
            // invisible, so they take no clicks while a sub-screen covers the menu.
            for (final HotspotButton visible : java.util.List.of(veloMenu, store, friends, bug)) {
                visible.place(0, 0, 0, 0, false);
            }
            for (final HotspotButton proxy : PROXIES.values()) proxy.place(0, 0, 0, 0, false);
            return;
        }
        // Same 320 ms cubic ease as in beforeVanilla. The rail and the cards slide 30 px toward
        // their final places by (1 - eased).
        final float open = Math.min(1f, (System.nanoTime() - openedAt) / 320_000_000f);
        final float eased = 1f - (float) Math.pow(1f - open, 3);
        // Compact mode shrinks the back, row and leave heights on screens shorter than 300 px.
        final boolean compact = h < 300;

        // Layout sizes scale with the screen but stay within fixed bounds. At 854 × 480, pad = 43,
        // top = 34 and wide = round(230.6) = 231, which is then clamped to 200.
        final int pad = clamp(Math.round(w * 0.05f), 12, 48);
        final int top = clamp(Math.round(h * 0.07f), 8, 48);
        final int wide = clamp(Math.round(w * 0.27f), 150, 200);

        // Discover the vanilla rows by their translation keys.
        final java.util.Map<String, net.minecraft.class_339> byKey = new java.util.HashMap<>();
        // Extra full-width rows from mod widgets that sit near the column and have a visible
        // label; they are drawn after the server rows.
        final List<Row> tail = new ArrayList<>();
        Row modsRow = null;
        // Recording widgets are collected again on every frame, and the Env is kept so
        // recordButtons can undraw them.
        recordWidgets.clear(); recordIcons.clear(); recordEnv = env;
        final List<net.minecraft.class_339> extras = new ArrayList<>();
        final List<String> extraGlyphs = new ArrayList<>();
        final net.minecraft.class_339 ukulib = env.ukulib();
        // Sorts each non-hotspot widget into one of these: a keyed row in byKey, the ukulib proxy,
        // the recording toolbar, the Mods row, an icon tile in extras, a tail row, or left alone.
        // Widgets that are left alone stay with the screen's own drawing.
        for (final net.minecraft.class_339 widget : env.buttons()) {
            if (widget instanceof HotspotButton) continue;
            // Records the widget's bounds the first time it is seen, before this menu moves it.
            // Later frames therefore judge position and size by the original layout and not by
            // where the widget was placed last frame.
            final int[] seen = FIRST_SEEN.computeIfAbsent(widget, vw ->
                    new int[] {vw.method_46426(), vw.method_46427(), vw.method_25368(), vw.method_25364()});
            final String key = env.keyOf(widget);
            if (key != null) {
                byKey.put(key, widget);
            } else if (widget == ukulib) {
                // The ukulib button moves off screen; a proxy icon stands in for it.
                RESTYLED.remove(widget);
                // Moving it to -10000 on both axes takes it out of reach of the pointer. The proxy
                // takes its place as an icon tile and forwards clicks to it.
                widget.method_46421(-10000);
                widget.method_46419(-10000);
                final HotspotButton proxy = PROXIES.get(UKULIB);
                if (proxy != null) { extras.add(proxy.forwardTo(widget)); extraGlyphs.add("extensions"); }
            } else {
                // Captions are stripped, so a label made only of whitespace counts as empty in the
                // checks below.
                final String label = widget.method_25369().getString().strip();
                final String cls = widget.getClass().getName();
                // Widgets whose class name starts with gg.essential., or whose caption is wrapped
                // in angle brackets, are skipped before any other check and stay exactly as the
                // screen laid them out.
                if (cls.startsWith("gg.essential.") || (label.startsWith("<") && label.endsWith(">"))) continue;
                // The modmenu widget becomes the Mods row, placed just after the options row when
                // that key is present.
                if (cls.startsWith("com.terraformersmc.modmenu")) { modsRow = new Row(widget, "Mods", "mods", null); continue; }
                final String glyph = net.bravovan.velo.client.gui.title.TitleScreenTheme
                        .matchExtraIcon(net.bravovan.velo.client.gui.title.TitleScreenTheme.ESCAPE_EXTRA_ICONS, label);
                final String recGlyph = net.bravovan.velo.client.gui.title.TitleScreenTheme
                        .matchExtraIcon(net.bravovan.velo.client.gui.title.TitleScreenTheme.RECORDING_SIDE_ICONS, label);
                // Vanilla widgets are meant for this menu; mod widgets only if
                // they were placed near the vanilla column.
                final boolean vanilla = widget.getClass().getName().startsWith("net.minecraft.");
                // A mod widget counts as near the column when its original centre is within 110 px
                // of the screen's centre, or its original left edge is left of pad + wide + 10. On
                // an 854-wide screen that means a centre between 317 and 537, or a left edge below
                // 253.
                final boolean nearColumn = vanilla
                        || Math.abs(seen[0] + seen[2] / 2 - w / 2) <= 110
                        || seen[0] < pad + wide + 10;
                // Vanilla widgets without a known icon get the bug glyph when
                // their label mentions bugs, the generic one otherwise.
                String glyph2 = glyph;
                // Every net.minecraft widget without a recording glyph ends up with a glyph. Since
                // such widgets are also always nearColumn, they always become icon tiles and never
                // tail rows.
                if (vanilla && glyph == null && recGlyph == null) {
                    glyph2 = label.toLowerCase(java.util.Locale.ROOT).contains("bug") ? "bug" : "extensions";
                }
                // The order sets the priority: recording glyph first, then an icon tile when a
                // glyph exists and the widget is near the column or at most 24 px wide, then a
                // tail row when it is near, labelled and at least 40 px wide, then a generic tile
                // when the label is empty or the widget is at most 24 × 24. Anything else is left
                // alone.
                if (recGlyph != null) {
                    recordWidgets.add(widget); recordIcons.add(recGlyph);
                } else if (glyph2 != null && (nearColumn || seen[2] <= 24)) {
                    extras.add(widget); extraGlyphs.add(glyph2);
                } else if (nearColumn && !label.isEmpty() && seen[2] >= 40) {
                    tail.add(new Row(widget, label, "extensions", null));
                } else if (label.isEmpty() || (seen[2] <= 24 && seen[3] <= 24)) {
                    extras.add(widget); extraGlyphs.add("extensions");
                }
            }
        }

        // With Essential loaded, the keyed rows are drawn through proxies that
        // forward to the real widgets.
        final boolean essentialMode = FabricLoader.getInstance().isModLoaded("essential");
        // Real widgets whose rows are served by proxies in Essential mode. anchorForEssential
        // repositions them on each frame.
        final java.util.Map<String, net.minecraft.class_339> anchors = new java.util.HashMap<>();
        if (essentialMode) {
            // Loops over a copy of the entries because the loop body writes each proxy back into
            // byKey under the same key. Keys without a proxy keep their real widget.
            for (final java.util.Map.Entry<String, net.minecraft.class_339> mapped
                    : new java.util.ArrayList<>(byKey.entrySet())) {
                final HotspotButton proxy = PROXIES.get(mapped.getKey());
                if (proxy == null) continue;
                RESTYLED.remove(mapped.getValue());
                anchors.put(mapped.getKey(), mapped.getValue());
                byKey.put(mapped.getKey(), proxy.forwardTo(mapped.getValue()));
            }
        }

        // ---- Left rail: brand, back, nav rows, leave ---------------------
        final ScreenLook.Pause look = ScreenLook.pause();
        // With Essential loaded the rail always stays on the left.
        final boolean rightSide = look.align.equals("right") && !essentialMode;
        // With the rail on the right, its left edge is w - pad - wide; at 854 px wide that is 854
        // - 43 - 200 = 611.
        final int railX = rightSide ? w - pad - wide : pad;
        // The user's nav colour sets the rows' base text colour.
        navColor = look.color >= 0 ? (0xFF000000 | look.color) : 0xFFE4E4E8;
        // Rects added to GLASS_RECTS do not pick up the matrix translation. sinkOffsetX holds the
        // same slide offset rounded to whole pixels so that recorded rects line up with what is
        // drawn.
        ctx.method_51448().pushMatrix();
        net.bravovan.velo.client.gui.title.MenuKit.sinkOffsetX =
                Math.round((rightSide ? 30f : -30f) * (1f - eased));
        ctx.method_51448().translate(rightSide ? 30f * (1f - eased) : -30f * (1f - eased), 0f);
        int y = top;
        // Logo and "Paused" title on one 24 px line above the back button.
        MenuKit.logo(ctx, railX, y, 18);
        MenuKit.text(ctx, f, MenuKit.displayLg("Paused"), railX + 24, y, 0xFFEDE6E6);
        y += 24;

        // Back to the game: the accent button.
        final net.minecraft.class_339 back = byKey.get("menu.returnToGame");
        final int backH = compact ? 20 : 24;
        if (back != null) {
            place(back, railX, y, wide, backH);
            // The back button's glass rect uses half its height as the radius, matching the pill
            // shape drawn in glass style.
            GLASS_RECTS.add(new int[] {railX + net.bravovan.velo.client.gui.title.MenuKit.sinkOffsetX, y, wide, backH, backH / 2});
            final float ht = MenuKit.hover(back, hovered(mx, my, back));
            final int accent = MenuKit.accent();
            // Glass: an accent pill without shadow, slightly darker on hover.
            final boolean glass = net.bravovan.velo.client.gui.widget.VeloStyle.glass();
            if (!glass) {
                net.bravovan.velo.client.gui.widget.VeloDraw.shadow(ctx, railX, y, wide, backH, 7, 10, 3,
                        (accent & 0x00FFFFFF) | 0x50000000);
            }
            // Glass draws a pill that darkens by up to 8% toward black on hover. Solid draws a
            // radius-7 rectangle that moves from the accent toward a 12%-lighter accent as hover
            // goes from 0 to 1.
            net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(ctx, railX, y, wide, backH, glass ? backH / 2f : 7,
                    glass ? net.bravovan.velo.client.gui.widget.VeloAnim.lerpArgb(accent, 0xFF000000, 0.08f * ht)
                          : net.bravovan.velo.client.gui.widget.VeloAnim.lerpArgb(accent,
                            net.bravovan.velo.client.gui.widget.VeloAnim.lerpArgb(accent, 0xFFFFFFFF, 0.12f), ht));
            MenuKit.icon(ctx, "play", railX + 9, y + (backH - 10) / 2, 10, MenuKit.onAccent());
            MenuKit.text(ctx, f, MenuKit.uiBold(label(back)), railX + 25, y + (backH - 8) / 2, MenuKit.onAccent());
            MenuKit.keyHint(ctx, f, "ESC", railX + wide - 9, y + (backH - 6) / 2,
                    (MenuKit.onAccent() & 0x00FFFFFF) | 0xB0000000);
            y += backH + 8;
        }

        // Nav rows: Velo entries around the vanilla ones.
        final List<Row> basics = new ArrayList<>();
        // Row order: Velo menu, advancements, stats, Store, options, Mods, Friends, Report a bug.
        // The keyed rows appear only when their widget exists, while Store follows the stats slot
        // whether stats is present or not.
        basics.add(new Row(veloMenu, "Velo menu", "grid", MenuInfo.menuKey()));
        for (final String key : MAIN) {
            if (byKey.containsKey(key)) {
                basics.add(new Row(byKey.get(key), label(byKey.get(key)), ICONS.get(key), KEYS.get(key)));
            }
            if (key.equals("gui.stats")) basics.add(new Row(store, "Store", "store", null));
            if (key.equals("menu.options") && modsRow != null) basics.add(modsRow);
        }
        basics.add(new Row(friends, "Friends", "friends", null));
        basics.add(new Row(bug, "Report a bug", "bug", null));

        final List<Row> more = new ArrayList<>();
        for (final String key : SERVER) {
            if (byKey.containsKey(key))
                more.add(new Row(byKey.get(key), label(byKey.get(key)), ICONS.get(key), null));
        }
        // Disconnect takes priority over return-to-menu. The one not chosen is moved off screen
        // further down.
        final net.minecraft.class_339 leave = byKey.containsKey("menu.disconnect")
                ? byKey.get("menu.disconnect") : byKey.get("menu.returnToMenu");

        final int rowH = compact ? 14 : 16;
        // Panel height comes from the row count. For example, 8 rows of 16 px with a server group
        // and an icon strip give 4 + 128 + 7 + 4 + 22 = 165.
        final int nrows = basics.size() + more.size() + tail.size();
        final int iconsH = extras.isEmpty() ? 0 : 22;
        final int leaveH = compact ? 16 : 20;
        // One panel behind all row groups; rows shrink when it would reach the leave button.
        final int panelH = 4 + nrows * rowH + (more.isEmpty() ? 0 : 7) + (tail.isEmpty() ? 0 : 7) + 4 + iconsH;
        final int panelBottom = y + panelH;
        // The lowest y the panel may reach: the bottom margin plus, when a leave button exists,
        // its height and an 8 px gap.
        final int maxBottom = h - top - (leave != null ? (leaveH + 8) : 0);
        // When the panel would overrun, rows shrink to share the space left after y, an 8 px gap,
        // the icon strip and 14 px of padding, but never below 11 px. Math.max(1, nrows) guards
        // the division when there are no rows.
        final int usedRowH = panelBottom > maxBottom
                ? Math.max(11, (maxBottom - y - 8 - iconsH - 14) / Math.max(1, nrows)) : rowH;
        final int usedPanelH = 4 + nrows * usedRowH + (more.isEmpty() ? 0 : 7)
                + (tail.isEmpty() ? 0 : 7) + 4 + iconsH;
        // usedPanelH is recomputed with usedRowH, so the panel matches the rows actually drawn and
        // may still overrun when 11 px rows do not fit.
        panel(ctx, railX, y, wide, usedPanelH, look.panel);

        // Rows start 4 px inside the panel and are inset by 4 px on each side.
        int ry = y + 4;
        for (final Row basic : basics) {
            drawNavRow(ctx, f, basic, railX + 4, ry, wide - 8, usedRowH, mx, my);
            ry += usedRowH;
        }
        // The server management rows sit in the same panel, set off by a rule.
        final List<List<Row>> groups = List.of(more, tail);
        // Each non-empty group gets a hairline and 7 px of extra space, the same 7 counted in the
        // panel height.
        for (final List<Row> group : groups) {
            if (group.isEmpty()) continue;
            MenuKit.hairline(ctx, railX + 10, ry + 3, wide - 20);
            ry += 7;
            for (final Row row : group) {
                drawNavRow(ctx, f, row, railX + 4, ry, wide - 8, usedRowH, mx, my);
                ry += usedRowH;
            }
        }
        // Widgets with no translation key: small icon tiles inside the same panel.
        if (!extras.isEmpty()) {
            // Icon tiles are 16 px squares placed 20 px apart, starting 8 px in from the rail edge
            // and 3 px below the last row.
            int ix = railX + 8;
            for (int gi = 0; gi < extras.size(); gi++) {
                final net.minecraft.class_339 widget = extras.get(gi);
                if (widget instanceof HotspotButton hb) hb.place(ix, ry + 3, 16, 16, true);
                else {
                    // Widgets that are not hotspots are taken out of the screen's own drawing
                    // through Env before being moved onto the tile.
                    env.undraw(widget);
                    widget.method_46421(ix); widget.method_46419(ry + 3);
                    widget.method_25358(16); widget.method_53533(16);
                }
                final float hh = MenuKit.hover(widget, hovered(mx, my, widget));
                net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(ctx, ix, ry + 3, 16, 16, 4,
                        net.bravovan.velo.client.gui.widget.VeloAnim.lerpArgb(0x0FFFFFFF, 0x26FFFFFF, hh));
                // Glyphs dim to grey when field_22763 is clear.
                MenuKit.icon(ctx, extraGlyphs.get(gi), ix + 3, ry + 6, 10,
                        widget.field_22763 ? 0xFFC9C9D1 : 0xFF66666E);
                ix += 20;
            }
        }

        // Leave sits at the bottom of the rail: destructive, so it alone wears red.
        if (leave != null) {
            // Leave is pinned to the bottom margin whatever the height of the panel above it.
            final int ly = h - top - leaveH;
            place(leave, railX, ly, wide, leaveH);
            GLASS_RECTS.add(new int[] {railX + net.bravovan.velo.client.gui.title.MenuKit.sinkOffsetX, ly, wide, leaveH, leaveH / 2});
            final float lh = MenuKit.hover(leave, hovered(mx, my, leave));
            // Glassmorphism: the destructive action as a translucent red lozenge.
            if (net.bravovan.velo.client.gui.widget.VeloStyle.glass()) {
                net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(ctx, railX, ly, wide, leaveH, leaveH / 2f,
                        net.bravovan.velo.client.gui.widget.VeloAnim.lerpArgb(0xCC2A1618, 0xE0442024, lh));
                net.bravovan.velo.client.gui.widget.VeloDraw.strokeRounded(ctx, railX, ly, wide, leaveH, leaveH / 2f,
                        1f, net.bravovan.velo.client.gui.widget.VeloAnim.lerpArgb(0x55FF5A5F, 0xAAFF5A5F, lh));
            } else {
                // Solid: a red outline, filled faintly on hover.
                net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(ctx, railX, ly, wide, leaveH, 7,
                        net.bravovan.velo.client.gui.widget.VeloAnim.lerpArgb(0x00000000, 0x24FF5A5F, lh));
                net.bravovan.velo.client.gui.widget.VeloDraw.strokeRounded(ctx, railX, ly, wide, leaveH, 7,
                        net.bravovan.velo.client.gui.widget.VeloAnim.lerpArgb(0x59FF5A5F, 0xFFFF5A5F, lh));
            }
            final net.minecraft.class_2561 ll = MenuKit.uiBold(label(leave));
            // The label is centred on the button using its measured width.
            MenuKit.text(ctx, f, ll, railX + (wide - MenuKit.width(f, ll)) / 2, ly + (leaveH - 8) / 2, 0xFFFF7A7E);
        }
        // The leave button not in use moves off screen.
        for (final String esc : new String[] {"menu.returnToMenu", "menu.disconnect"}) {
            final net.minecraft.class_339 secondary = byKey.get(esc);
            // Only the x coordinate is changed, which moves the unused button 10000 px to the
            // left.
            if (secondary != null && secondary != leave) secondary.method_46421(-10000);
        }
        // The matrix is popped and sinkOffsetX reset to 0 before the card column, which applies
        // its own slide in the opposite direction.
        ctx.method_51448().popMatrix();
        MenuKit.sinkOffsetX = 0;

        // ---- Right card column --------------------------------------------
        final int cardW = clamp(Math.round(w * 0.26f), 160, 210);
        // Without Essential, cards go on the side opposite the rail. On the left, at 854 px wide,
        // cardX = 854 - 43 - 210 = 601, which clears the rail's edge plus 16 px at 259, so the
        // cards fit.
        int cardX = essentialMode ? pad + wide + 16
                                  : rightSide ? pad : w - pad - cardW;
        boolean cardsFit = essentialMode || (rightSide
                ? cardX + cardW + 16 < railX : cardX > pad + wide + 16);
        if (essentialMode) {
            // Place the cards around Essential's own layout.
            final net.bravovan.velo.client.gui.title.EssentialAnchors.Plan plan =
                    net.bravovan.velo.client.gui.title.EssentialAnchors.plan(w, pad + wide, true);
            // When Essential shows its player, the cards start 14 px right of it. Otherwise they
            // start 16 px right of the rail. Either way they fit only if their right edge plus 8
            // px stays left of Essential's menu.
            if (plan != null && plan.playerShown()) {
                // Essential shows its player: the cards start right of it.
                cardX = net.bravovan.velo.client.gui.title.EssentialAnchors.playerRight(pad + wide) + 14;
                cardsFit = cardX + cardW + 8 <= net.bravovan.velo.client.gui.title.EssentialAnchors.menuLeft(w, plan.topX() + 2);
            } else if (plan != null) {
                cardX = pad + wide + 16;
                cardsFit = cardX + cardW + 8 <= net.bravovan.velo.client.gui.title.EssentialAnchors.menuLeft(w, plan.menuX() + 2);
            } else {
                cardsFit = true; // no layout to avoid
            }
            // Runs on every Essential-mode frame, including when plan is null, because the real
            // widgets behind the proxies must still be moved.
            anchorForEssential(anchors, plan);
        }
        if (cardsFit && look.cards) {
            ctx.method_51448().pushMatrix();
            net.bravovan.velo.client.gui.title.MenuKit.sinkOffsetX =
                    Math.round((rightSide ? -30f : 30f) * (1f - eased));
            ctx.method_51448().translate(rightSide ? -30f * (1f - eased) : 30f * (1f - eased), 0f);
            int cy = top;
            // Column order: server card, an 8 px gap, the toggles card, then the party card and
            // the clip button when there is room.
            cy = serverCard(ctx, f, cardX, cy, cardW);
            cy += 8;
            final int statusTop = cy;
            cy = togglesCard(ctx, f, cardX, cy, cardW, mx, my, h - top);
            // No toggles fit: the recording buttons get a small card of their own.
            if (cy < statusTop && !recordWidgets.isEmpty()) {
                cy = statusTop;
                MenuKit.panel(ctx, cardX, cy, cardW, 32, 9);
                recordButtons(ctx, f, cardX + 8, cardX + cardW - 8, cy + 8, mx, my);
                cy += 32;
            } else if (cy < statusTop) {
                cy = statusTop - 8;
            }

            final com.google.gson.JsonObject party = net.bravovan.velo.client.network.SocialClient.party();
            // The party card appears only with at least two members and when about 60 px more
            // still clears the floor, which is 26 px above the bottom margin.
            if (party != null && party.has("members")
                    && party.getAsJsonArray("members").size() > 1
                    && cy + 60 < h - top - 26) {
                cy += 8;
                cy = partyCard(ctx, f, cardX, cy, cardW, party);
            }

            // The clip button needs 30 px of room. It sits on the column's floor, or 8 px below
            // the last card when that is lower.
            if (net.bravovan.velo.client.clips.ClipRecorder.active()
                    && cy + 30 < h - top) {
                final int clipH = 22;
                // Pinned to the column's floor.
                final int clipY = Math.max(cy + 8, h - top - clipH);
                clip.place(cardX, clipY, cardW, clipH, true);
                final float hh = MenuKit.hover(clip, hovered(mx, my, clip));
                MenuKit.panel(ctx, cardX, clipY, cardW, clipH, 8);
                if (hh > 0.01f) net.bravovan.velo.client.gui.widget.VeloDraw.strokeRounded(ctx, cardX, clipY, cardW, clipH, 8,
                        net.bravovan.velo.client.gui.widget.VeloAnim.lerpArgb(0x17FFFFFF, MenuKit.accent(), hh));
                // For 3000 ms after a save callback the caption shows its message. Otherwise it
                // shows the buffer length capped at 30 s, so 12.4 buffered seconds read as "Save
                // last 12 s as clip".
                final boolean fresh = System.currentTimeMillis() - clipSavedAt < 3000 && clipMessage != null;
                final String caption = fresh ? clipMessage
                        : "Save last " + Math.round(
                            Math.min(30, net.bravovan.velo.client.clips.ClipRecorder.bufferedSeconds())) + " s as clip";
                final net.minecraft.class_2561 cl = MenuKit.uiBold(caption);
                final int cw = MenuKit.width(f, cl) + 12;
                // cw covers the caption plus 12 px for the dot, and the pair is centred in the
                // card.
                final int cx = cardX + (cardW - cw) / 2;
                // Record dot, green right after a save.
                net.bravovan.velo.client.gui.widget.VeloDraw.fillCircle(ctx, cx + 3, clipY + clipH / 2f, 3f,
                        fresh ? 0xFF3DDC97 : 0xFFFF5A5F);
                MenuKit.text(ctx, f, cl, cx + 12, clipY + (clipH - 8) / 2, 0xFFEDE6E6);
            } else {
                // The clip hotspot is parked whenever the button is not drawn, so no stale bounds
                // stay clickable.
                clip.place(0, 0, 0, 0, false);
            }

            ctx.method_51448().popMatrix();
            MenuKit.sinkOffsetX = 0;
        } else {
            // Hides the card hotspots when the cards do not fit or are turned off in the look
            // settings.
            hideCards();
        }
    }

    /** A vanilla widget's on-screen caption (forwarding hotspots read the real one). */
    private static String label(final net.minecraft.class_339 widget) {
        // A proxy shows the caption of the widget it forwards to. An unbound proxy or any other
        // widget shows its own caption.
        final net.minecraft.class_339 real = widget instanceof HotspotButton hb && hb.forward() != null
                ? hb.forward() : widget;
        return real.method_25369().getString();
    }

    /**
     * Each frame, moves the real widgets behind the Essential-mode proxies into
     * Essential's layout (or off screen), keeps their first-seen height and
     * hides them.
     */
    private static void anchorForEssential(final java.util.Map<String, net.minecraft.class_339> anchors,
                                           final net.bravovan.velo.client.gui.title.EssentialAnchors.Plan plan) {
        // There are three cases. With no plan, the widget goes to x -10000 at 2 px wide. With a
        // plan and Essential's player shown, it goes to topX at 2 px wide. With a plan and no
        // player, it spans topX to menuX + 2. The first-seen y and height are restored when they
        // are known.
        for (final net.minecraft.class_339 widget : anchors.values()) {
            final int[] seen = FIRST_SEEN.get(widget);
            if (plan != null && !plan.playerShown()) {
                widget.method_46421(plan.topX());
                widget.method_25358(plan.menuX() + 2 - plan.topX());
            } else {
                widget.method_46421(plan == null ? -10000 : plan.topX()); // out of the mouse's way
                widget.method_25358(2);
            }
            if (seen != null) {
                widget.method_46419(seen[1]);
                widget.method_53533(seen[3]);
            }
            widget.field_22764 = false; // the proxy draws it
        }
    }

    /**
     * Parks both tabs, All modules, the clip button and all six toggle hotspots. hideToggles does
     * the same but leaves the clip button alone.
     */
    private static void hideCards() {
        for (final HotspotButton hb : List.of(tabFavorites, tabRecent, allModules, clip)) {
            hb.place(0, 0, 0, 0, false);
        }
        for (final HotspotButton toggle : toggles) toggle.place(0, 0, 0, 0, false);
    }

    /**
     * One nav row: hover wash, icon badge, label and key hint. Clicks go to
     * the row's widget, which is placed over the row.
     */
    private static void drawNavRow(final net.minecraft.class_332 ctx, final net.minecraft.class_327 f,
                                   final Row row, final int x, final int y, final int w, final int h,
                                   final int mx, final int my) {
        final net.minecraft.class_339 widget = row.widget();
        // The row's widget is moved over the row before hover is tested, so the hit area matches
        // what is drawn on this frame.
        place(widget, x, y, w, h);
        // Widgets with field_22763 clear never show hover and are drawn in greys.
        final float hh = MenuKit.hover(widget, widget.field_22763 && hovered(mx, my, widget));
        if (hh > 0.01f) {
            net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(ctx, x, y, w, h, 5,
                    (Math.round(0x12 * hh) << 24) | 0xFFFFFF);
        }
        // On hover the badge, icon and label slide right by up to 3 px.
        final int slide = Math.round(hh * 3f);
        // The badge shrinks on short rows: 16 px rows get 12, and 11 px rows get 8.
        final int badge = Math.min(12, h - 3);
        net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(ctx, x + 4 + slide, y + (h - badge) / 2, badge, badge, 3, 0x10FFFFFF);
        MenuKit.icon(ctx, row.icon(), x + 4 + slide + (badge - 8) / 2, y + (h - 8) / 2,
                8, widget.field_22763 ? 0xFFC9C9D1 : 0xFF55555C);
        final int col = widget.field_22763 ? net.bravovan.velo.client.gui.widget.VeloAnim.lerpArgb(navColor, 0xFFFFFFFF, hh) : 0xFF6E6E78;
        // Room the key hint takes from the label.
        final int key = row.key() == null ? 4 : MenuKit.width(f, MenuKit.mono(row.key())) + 10;
        final net.minecraft.class_2561 lb = MenuKit.fit(f, MenuKit.uiBold(row.label()),
                w - badge - 14 - key);
        MenuKit.text(ctx, f, lb, x + 4 + slide + badge + 6, y + (h - 8) / 2, col);
        MenuKit.keyHint(ctx, f, row.key(), x + w - 5, y + (h - 6) / 2, 0xFF8E8384);
    }

    /** Server identity card: icon + name, address + ping, then three tiles. */
    private static int serverCard(final net.minecraft.class_332 ctx, final net.minecraft.class_327 f,
                                  final int x, final int y, final int w) {
        // A fixed 64 px card: an 18 px icon with the name and subtitle lines, then three tiles
        // starting at y + 34.
        final int h = 64;
        MenuKit.panel(ctx, x, y, w, h, 9);
        final boolean sp = MenuInfo.singleplayer();
        final String name = sp ? MenuInfo.worldName()
                : MenuInfo.serverName();
        final String address = sp ? "Singleplayer" : MenuInfo.serverAddress();
        // In multiplayer, the server icon is used when LastServer has one; singleplayer and
        // servers without an icon show the logo.
        final net.minecraft.class_2960 icon = sp ? null : LastServer.icon();
        if (icon != null) MenuKit.texture(ctx, icon, x + 8, y + 8, 18, 64);
        else MenuKit.logo(ctx, x + 8, y + 8, 18);
        MenuKit.text(ctx, f, MenuKit.fit(f, MenuKit.uiBold(name == null ? "This world" : name), w - 40),
                x + 32, y + 8, 0xFFEDE6E6);
        final int ping = MenuInfo.ping();
        // The ping is added only in multiplayer and only when it is zero or more. A null address
        // leaves just the ping.
        final String sub = (address == null ? "" : address)
                + (!sp && ping >= 0 ? "  ·  " + ping + " ms" : "");
        MenuKit.text(ctx, f, MenuKit.fit(f, MenuKit.mono(sub), w - 40), x + 32, y + 19, 0xFF8A8A95);

        // Three tiles with 4 px gaps between 8 px margins. At w = 210 each tile is (210 - 24) / 3
        // = 62 px, so the tiles start at x + 8, x + 74 and x + 140 and the last ends at x + 202.
        final int tileW = (w - 8 * 2 - 8) / 3;
        final long start = LastServer.sessionStart();
        // A sessionStart of 0 reads as 0 minutes. A session of 135 minutes shows as "2h 15m", and
        // anything under an hour shows only minutes.
        final long mins = start == 0 ? 0 : (System.currentTimeMillis() - start) / 60_000L;
        final String session = mins >= 60 ? (mins / 60) + "h " + (mins % 60) + "m" : mins + "m";
        // A negative player count shows a dash.
        final int players = MenuInfo.playersOnline();
        final String[][] tiles = {
                {"Session", session},
                {"FPS", String.valueOf(MenuInfo.fps())},
                {sp ? "Players" : "Online", players < 0 ? "-" : String.valueOf(players)}};
        for (int i = 0; i < 3; i++) {
            final int tx = x + 8 + i * (tileW + 4);
            MenuKit.tile(ctx, tx, y + 34, tileW, 24, 6);
            MenuKit.text(ctx, f, MenuKit.ui(tiles[i][0]), tx + 5, y + 37, 0xFF8A8A95);
            MenuKit.text(ctx, f, MenuKit.displaySm(tiles[i][1]), tx + 5, y + 47, 0xFFEDE6E6);
        }
        return y + h;
    }

    /** Favorite quick toggles with Favorites/Recent tabs; returns the card bottom. */
    private static int togglesCard(final net.minecraft.class_332 ctx, final net.minecraft.class_327 f,
                                   final int x, final int y, final int w, final int mx, final int my,
                                   final int maxBottom) {
        final java.util.List<net.bravovan.velo.module.Module> list = showRecent
                ? QuickToggles.recent() : QuickToggles.favorites();
        final int rowH = 15;
        // Rows that fit above maxBottom after the header and footer space. For example, with y =
        // 106 and maxBottom = 446: (446 - 30 - 106 - 50) / 15 = 17 rows, so at most six are shown,
        // limited by the list length.
        final int room = Math.max(0, (maxBottom - 30 - y - 50) / rowH);
        final int shown = Math.min(Math.min(toggles.size(), list.size()), room);
        final int h = 28 + shown * rowH + 4 + 14 + 4;
        // With no rows, the card and its hotspots are hidden. The returned y - 8 is the signal
        // renderMenu checks to give the recording buttons their own card.
        if (shown == 0) { hideToggles(); return y - 8; }
        MenuKit.panel(ctx, x, y, w, h, 9);

        int tx = x + 8;
        final int ty = y + 8;
        final net.minecraft.class_2561 tabA = MenuKit.uiBold("Favorites");
        final net.minecraft.class_2561 tabB = MenuKit.uiBold("Recent");
        final int aw = MenuKit.width(f, tabA) + 14;
        final int bw = MenuKit.width(f, tabB) + 14;
        // Glassmorphism: a frosted pill with an accent-fill thumb over the active tab.
        final boolean glass = net.bravovan.velo.client.gui.widget.VeloStyle.glass();
        net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(ctx, tx, ty, aw + bw + 4, 16, glass ? 8 : 5,
                glass ? 0x47000000 : 0x0DFFFFFF);
        // t animates from 0 (Favorites) to 1 (Recent). The pill moves from the first tab to the
        // second and its width blends from aw to bw, while the two label colours swap in step.
        final float t = MenuKit.hover("pause:recentTab", showRecent);
        final float pillX = tx + 2 + aw * t;
        final float pillW = aw + (bw - aw) * t;
        net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(ctx, pillX, ty + 2, pillW, 12f, glass ? 6f : 4f,
                glass ? MenuKit.accent() : 0xFF2A2A32);
        final int onPill = glass ? MenuKit.onAccent() : 0xFFEDE6E6;
        MenuKit.text(ctx, f, tabA, tx + 2 + 7, ty + 4, net.bravovan.velo.client.gui.widget.VeloAnim.lerpArgb(onPill, 0xFF9D9DA8, t));
        MenuKit.text(ctx, f, tabB, tx + 2 + aw + 7, ty + 4, net.bravovan.velo.client.gui.widget.VeloAnim.lerpArgb(0xFF9D9DA8, onPill, t));
        tabFavorites.place(tx + 2, ty, aw, 16, true);
        tabRecent.place(tx + 2 + aw, ty, bw, 16, true);
        // The recording toolbar docks here when a card exists to carry it.
        recordButtons(ctx, f, tx + aw + bw + 10, x + w - 8, ty, mx, my);
        // Toggle clicks index into this view, so it is set on every frame before any click can be
        // handled.
        shownToggles = list.subList(0, shown);
        int ry = y + 28;
        for (int i = 0; i < toggles.size(); i++) {
            final HotspotButton hotspot = toggles.get(i);
            // Hotspots beyond the shown rows are parked so they cannot toggle anything.
            if (i >= shownToggles.size()) { hotspot.place(0, 0, 0, 0, false); continue; }
            final net.bravovan.velo.module.Module module = shownToggles.get(i);
            hotspot.place(x + 4, ry, w - 8, rowH, true);
            final float hh = MenuKit.hover(hotspot, hovered(mx, my, hotspot));
            if (hh > 0.01f) net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(ctx, x + 4, ry, w - 8, rowH, 5,
                    (Math.round(0x12 * hh) << 24) | 0xFFFFFF);
            MenuKit.text(ctx, f, MenuKit.fit(f, MenuKit.uiBold(module.displayName()), w - 44),
                    x + 10, ry + (rowH - 8) / 2, 0xFFEDE6E6);
            // The switch knob animates on a hover value keyed by the module itself, so each module
            // keeps its own progress.
            MenuKit.toggle(ctx, x + w - 28, ry + (rowH - 9) / 2, MenuKit.hover(module, module.isEnabled()));
            ry += rowH;
        }
        MenuKit.hairline(ctx, x + 8, ry + 3, w - 16);
        final net.minecraft.class_2561 all = MenuKit.uiBold("All modules  \u203A");
        final int allW = MenuKit.width(f, all);
        // The hotspot covers only the text width, 12 px tall.
        allModules.place(x + 8, ry + 6, allW, 12, true);
        MenuKit.text(ctx, f, all, x + 10, ry + 8,
                net.bravovan.velo.client.gui.widget.VeloAnim.lerpArgb(MenuKit.accentText(), 0xFFFFFFFF, MenuKit.hover(allModules, hovered(mx, my, allModules))));
        return y + h;
    }

    private static void recordButtons(final net.minecraft.class_332 ctx, final net.minecraft.class_327 f,
                                       final int left, final int right, final int y, final int mx, final int my) {
        // Does nothing when no recording widgets were found on this frame.
        if (recordWidgets.isEmpty()) return;
        final int size = 16;
        // Buttons are right-aligned 20 px apart. With right = 200 and two buttons, bx starts at
        // 164, and the second button ends exactly at 200.
        int bx = right - recordWidgets.size() * (size + 4) + 4;
        for (int i = 0; i < recordWidgets.size(); i++) {
            final net.minecraft.class_339 vanilla = recordWidgets.get(i);
            // Each recording widget is taken out of the screen's own drawing and moved to this
            // toolbar on every frame.
            if (recordEnv != null) recordEnv.undraw(vanilla);
            vanilla.method_46421(bx);
            vanilla.method_46419(y);
            vanilla.method_25358(size);
            vanilla.method_53533(size);
            final float hh = MenuKit.hover(vanilla, hovered(mx, my, vanilla));
            // Stop and cancel are tinted red; the other buttons stay neutral.
            final String ic = recordIcons.get(i);
            // Only the record_stop and record_cancel glyphs are drawn in red.
            final boolean stop = ic.equals("record_stop") || ic.equals("record_cancel");
            final int base = stop ? 0x1FFF5A5F : 0x14FFFFFF;
            net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(ctx, bx, y, size, size, 5,
                    net.bravovan.velo.client.gui.widget.VeloAnim.lerpArgb(base, stop ? 0x55FF5A5F : 0x30FFFFFF, hh));
            if (hh > 0.01f) net.bravovan.velo.client.gui.widget.VeloDraw.strokeRounded(ctx, bx, y, size, size, 5,
                    net.bravovan.velo.client.gui.widget.VeloAnim.lerpArgb(0x00FFFFFF, stop ? 0xFFFF5A5F : 0x80FFFFFF, hh));
            MenuKit.icon(ctx, ic, bx + 4, y + 4, 8, stop ? 0xFFFF7A7E : 0xFFE4E4E8);
            bx += size + 4;
        }
        final String status = recordingStatus.get();
        // Right edge for the status text: 2 px left of the first button. It shows only when the
        // text, its dot and a 10 px gap all fit at or right of left.
        final int right2 = right - recordWidgets.size() * (size + 4) - 2;
        if (status != null && !status.isEmpty()) {
            final net.minecraft.class_2561 sl = MenuKit.mono(status);
            final int tw = MenuKit.width(f, sl);
            // Hidden when there is no room left of the buttons.
            if (right2 - tw - 10 >= left) {
                final boolean paused = status.startsWith("Paused");
                // A status that starts with "Paused" gets a steady grey dot. Any other status
                // pulses the dot's alpha between 0.55 and 1, roughly 140 to 255, using the
                // absolute sine of time divided by 400 ms.
                final float pulse = paused ? 1f : 0.55f
                        + 0.45f * (float) Math.abs(Math.sin(System.currentTimeMillis() / 400.0));
                final int dot = paused ? 0xFFB0B0BA : (Math.round(255 * pulse) << 24) | 0xFF4A50;
                net.bravovan.velo.client.gui.widget.VeloDraw.fillCircle(ctx, right2 - tw - 6, y + size / 2f, 3, dot);
                MenuKit.text(ctx, f, sl, right2 - tw, y + (size - 6) / 2, paused ? 0xFF9D9DA8 : 0xFFFF7A7E);
            }
        }
    }

    private static void hideToggles() {
        for (final HotspotButton hotspot : List.of(tabFavorites, tabRecent, allModules)) {
            hotspot.place(0, 0, 0, 0, false);
        }
        for (final HotspotButton toggle : toggles) toggle.place(0, 0, 0, 0, false);
    }

    /** Party card: members with their online state; returns the next y. */
    private static int partyCard(final net.minecraft.class_332 ctx, final net.minecraft.class_327 f,
                                 final int x, final int y, final int w, final com.google.gson.JsonObject party) {
        final com.google.gson.JsonArray members = party.getAsJsonArray("members");
        // Shows at most four members: the card is 22 + 18 per member + 4 px tall, so four members
        // give 98 px, and the header still counts every member.
        final int shown = Math.min(4, members.size());
        final int h = 22 + shown * 18 + 4;
        MenuKit.panel(ctx, x, y, w, h, 9);
        MenuKit.text(ctx, f, MenuKit.uiBold("Party · " + members.size()), x + 8, y + 8, 0xFFEDE6E6);
        final String me = net.bravovan.velo.client.network.SocialClient.myUuidPublic();
        int my = y + 22;
        int drawn = 0;
        for (final com.google.gson.JsonElement e : members) {
            // Stops once the shown limit is reached.
            if (drawn++ >= shown) break;
            final com.google.gson.JsonObject member = e.getAsJsonObject();
            // Members missing a uuid get an empty string, and those missing a name show "?". A
            // missing online flag counts as offline.
            final String uuid = member.has("uuid") ? member.get("uuid").getAsString() : "";
            final String name = member.has("name") ? member.get("name").getAsString() : "?";
            final boolean online = member.has("online") && member.get("online").getAsBoolean();
            net.bravovan.velo.client.gui.PlayerHeads.draw(ctx, uuid, name, x + 8, my + 1, 14);
            // The entry whose uuid matches the local player's is labelled "You".
            MenuKit.text(ctx, f, MenuKit.uiBold(uuid.equals(me) ? "You" : name), x + 28, my + 4, 0xFFEDE6E6);
            final net.minecraft.class_2561 status = MenuKit.ui(online ? "online" : "offline");
            MenuKit.text(ctx, f, status, x + w - 8 - MenuKit.width(f, status), my + 4,
                    online ? 0xFF3DDC97 : 0xFF8E8384);
            my += 18;
        }
        return y + h;
    }

    private static void saveClip() {
        // Asks the recorder for a 30 s manual clip. The callback only stores the time and a
        // message, which the clip button shows for three seconds; a null path means nothing was
        // saved.
        net.bravovan.velo.client.clips.ClipRecorder.save("manual", null, 30, path -> {
            clipSavedAt = System.currentTimeMillis();
            clipMessage = path == null ? "Nothing to save yet" : "Clip saved";
        });
    }

    /** When the hotspots were last created; drives the opening animation. */
    private static long openedAt;
    /**
     * Whether the last renderMenu found the returnToGame widget. beforeVanilla and skipBlur read
     * it one frame later.
     */
    private static boolean menuWasShown;

    /**
     * Clamps v into lo to hi, so clamp(231, 150, 200) gives 200. If lo were above hi the result
     * would always be lo.
     */
    private static int clamp(final int v, final int lo, final int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
