/*
 * Builds a restyled title-screen menu out of the buttons the screen already holds, plus hotspot
 * buttons of its own. createHotspots runs first with the screen: it creates the hotspots, one
 * unbound proxy per main-menu key and one for UKULib, and starts the entrance clock. After that,
 * render runs each frame with an Env. It sorts the screen's buttons by key, class and label into
 * main buttons, mod rows and footer icons. It then lays them out through renderDeck, since deck
 * returns true for every look, moving each real widget or hotspot to where it is drawn. The static
 * state (RESTYLED, FIRST_SEEN, PROXIES, broken and the hotspot fields) lives across frames, and
 * once broken is set the plain menu stays for the rest of the session.
 */
package net.bravovan.velo.client.gui.title;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.bravovan.velo.client.cosmetics.wings.WingsManager;
import net.bravovan.velo.client.emotes.EmoteCatalog;
import net.bravovan.velo.client.gui.FriendsScreen;
import net.bravovan.velo.client.gui.PlayerHeads;
import net.bravovan.velo.client.gui.VeloFonts;
import net.bravovan.velo.client.gui.WorldHostScreen;
import net.bravovan.velo.client.gui.store.StoreScreen;
import net.bravovan.velo.client.gui.widget.EmoteFigure;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.social.NotificationOverlay;
import net.bravovan.velo.client.sound.VeloUiSounds;
import net.bravovan.velo.devbuild.accounts.AccountSwitcher;

import org.slf4j.LoggerFactory;

/**
 * The title screen's menu: takes the buttons vanilla and other mods put on the title
 * screen, restyles them and lays them out together with a few buttons of our own.
 */
@Environment(EnvType.CLIENT)
public final class TitleMenu {

    /** Vanilla main-menu keys we adopt, in their display order; "$store" is our own Store row. */
    private static final List<String> MAIN_KEYS = List.of(
            "menu.singleplayer", "menu.multiplayer", "menu.online", "$store", "menu.options", "menu.quit");

    /** Buttons we've seen since the menu opened, and the spot they first sat in. */
    private static final Map<class_339, int[]> FIRST_SEEN = new WeakHashMap<>();

    /** Buttons we draw in our own style, so vanilla's render must not paint them again. */
    private static final Set<class_339> RESTYLED = Collections.newSetFromMap(new WeakHashMap<>());

    /** The account pill's position while the deck is showing. */
    public static int[] deckAccountAnchor;

    /**
     * Assigned together by createHotspotsUnsafe and replaced on every call. ready() checks six of
     * them but not logoSpot, so code that touches logoSpot null-checks it.
     */
    private static HotspotButton logoSpot, storeRow, jumpCard, discoverRow, storeCard, friends, accountPill;
    /** Clicks on the logo this session; ten turn it gold. */
    private static int logoClicks;

    /**
     * True only for a class_339 held in RESTYLED. Other objects and null give false, because
     * instanceof is false for null.
     */
    public static boolean paintsItself(Object widget) {
        return widget instanceof class_339 w && RESTYLED.contains(w);
    }

    /** One click proxy per real main-menu button. Under Essential our styled row is the
     *  proxy and it forwards the click to the real button. */
    private static final Map<String, HotspotButton> PROXIES = new HashMap<>();

    /** Proxy key for the UKULib button on this menu. */
    private static final String UKULIB = "$ukulib";

    /**
     * Set by a build failure, a render failure or the missing-widgets timeout in render. Nothing
     * here clears it again, so every later frame takes the fallback branch.
     */
    private static boolean broken;
    /**
     * Counts consecutive unready frames once the screen has been open for two seconds. Any frame
     * that reaches the styled path resets it to zero.
     */
    private static int missingFrames;
    /**
     * Refreshed by renderDeck each frame from the look's font. deckLabel, deckTextY and the
     * segment text offset read it, and null selects the default font and its baseline offset.
     */
    private static String deckFontId;

    /** What we need from the screen we restyle, kept as an interface so this file
     *  doesn't reference any one screen class. */
    @Environment(EnvType.CLIENT)
    public interface Env {
        /**
         * Read once per frame by renderMenu. HotspotButton entries in the list are skipped there,
         * so only the screen's own widgets get sorted.
         */
        List<class_339> buttons();
        /** The menu key for a button, or null when it isn't one of the managed buttons. */
        String keyOf(class_339 widget);
        /** Keep a button's own render path from painting it; we draw over it. */
        void undraw(class_339 widget);
        /** The button UKULib adds, shown as an icon in the footer. */
        class_339 ukulib();
    }

    /**
     * primary marks the Singleplayer row and quit marks the Quit row; the quit flag is also how
     * mod rows find their place. badge is the short tag drawn after the label, or null for none.
     */
    @Environment(EnvType.CLIENT)
    private record Row(class_339 widget, class_2561 label, String badge, boolean main, boolean primary, boolean quit) {}

    /**
     * widget is what receives the click, either a real mod button or a bound proxy. key is the
     * icon name handed to MenuKit.icon.
     */
    @Environment(EnvType.CLIENT)
    private record Icon(class_339 widget, String key) {}

    private TitleMenu() {}

    /** The hotspot buttons to add to the menu; none when building them failed. */
    public static List<class_339> createHotspots(class_437 screen) {
        // RuntimeException and LinkageError are both caught, so a class that fails to load during
        // construction degrades the menu instead of the screen.
        try {
            return createHotspotsUnsafe(screen);
        } catch (RuntimeException | LinkageError e) {
            broken = true;
            LoggerFactory.getLogger("velo-client").error(
                    "Velo title menu couldn't be built - showing the plain menu for this session", e);
            // Some hotspot fields may already hold new buttons at this point. That is harmless,
            // because broken keeps render on the fallback path.
            return new ArrayList<>();
        }
    }

    private static List<class_339> createHotspotsUnsafe(class_437 screen) {
        class_310 client = class_310.method_1551();
        // The entrance timer restarts only for a different screen instance. Rebuilding the same
        // screen, for example on a resize, keeps openedAt, so the slide-in does not replay.
        if (animatedFor != screen) { animatedFor = screen; openedAt = System.nanoTime(); }
        storeRow = new HotspotButton(class_2561.method_43470("Store"),
                () -> client.method_1507(new StoreScreen(screen)));
        jumpCard = new HotspotButton(class_2561.method_43470("Jump back in"), LastServer::join);
        // When the emote catalogue has anything for sale, StoreScreen.showEmotes is called before
        // the store screen opens. Otherwise the store opens with no such call.
        storeCard = new HotspotButton(class_2561.method_43470("Store"), () -> {
            if (!EmoteCatalog.forSale().isEmpty())
                StoreScreen.showEmotes();
            client.method_1507(new StoreScreen(screen));
        });
        friends = new HotspotButton(class_2561.method_43470("Friends"),
                () -> client.method_1507(new FriendsScreen(screen)));
        // The account switcher gets the click first; otherwise it opens Friends.
        accountPill = new HotspotButton(class_2561.method_43470("Account"),
                () -> {
                    // A true result from toggle means the switcher consumed the click, so Friends
                    // is not opened on top of it.
                    if (AccountSwitcher.toggle()) return;
                    client.method_1507(new FriendsScreen(screen));
                });
        discoverRow = new HotspotButton(class_2561.method_43470("Discover"),
                () -> client.method_1507(WorldHostScreen.discover(screen)));
        logoSpot = new HotspotButton(class_2561.method_43470("Velo"), TitleMenu::logoClicked);
        // The returned list starts with the seven own hotspots. The proxies follow, and then the
        // UKULib proxy.
        List<class_339> out = new ArrayList<>(List.of(storeRow, jumpCard, storeCard, friends, discoverRow, accountPill, logoSpot));
        // Pre-create a click proxy per menu button so that, under Essential, our styled
        // buttons can still drive the real ones.
        PROXIES.clear();
        // "$store" is skipped, so five proxies are made, keyed by the five menu.* keys. Clearing
        // first drops the proxies of any earlier screen.
        for (String key : MAIN_KEYS) {
            if (key.startsWith("$")) continue;
            // The proxy is labelled with its raw key and has no action of its own. renderMenu or
            // deckButton binds it to the real button through forwardTo when Essential is loaded.
            HotspotButton proxy = new HotspotButton(class_2561.method_43470(key), null);
            PROXIES.put(key, proxy);
            out.add(proxy);
        }
        HotspotButton uku = new HotspotButton(class_2561.method_43470("Mods"), null);
        PROXIES.put(UKULIB, uku);
        out.add(uku);
        return out;
    }

    /**
     * Mark a button we draw in our own style and hide it from vanilla's render.
     */
    public static void adopt(class_339 widget) {
        // RESTYLED has weak keys, so widgets of a closed screen leave it once they are collected.
        // Clearing field_22764 also makes hovered() ignore the widget until a render pass sets it
        // again.
        RESTYLED.add(widget);
        widget.field_22764 = false;
    }

    /**
     * Hide every button we draw in our own style before vanilla renders.
     */
    public static void beforeVanilla() {
        // Skipped when broken or not ready, so in the fallback the restyled widgets keep
        // field_22764 and vanilla draws them.
        if (broken || !ready()) return;
        for (class_339 widget : RESTYLED) widget.field_22764 = false;
    }

    /**
     * Needs field_22764 as well as the pointer inside the widget's bounds. Parked or hidden
     * widgets therefore never report hover.
     */
    private static boolean hovered(int mouseX, int mouseY, class_339 w) {
        return w.field_22764
                && MenuKit.inside(mouseX, mouseY,
                w.method_46426(), w.method_46427(), w.method_25368(), w.method_25364());
    }

    /**
     * logoSpot is left out of this check; its users guard against null instead.
     */
    private static boolean ready() {
        return jumpCard != null && storeRow != null && storeCard != null && friends != null && discoverRow != null && accountPill != null;
    }

    public static void render(class_332 context, int width, int height, int mouseX, int mouseY, Env env) {
        // Measures eight narrow glyphs against eight wide ones. If measuring throws, both widths
        // stay 0 and are still passed on, so each beginHealthCheck is always followed by
        // endHealthCheck.
        if (VeloFonts.needsHealthCheck()) {
            class_327 fontCheck = class_310.method_1551().field_1772;
            VeloFonts.beginHealthCheck();
            int narrow = 0, wide = 0;
            try {
                narrow = MenuKit.width(fontCheck, class_2561.method_43470("iiiiiiii"));
                wide = MenuKit.width(fontCheck, class_2561.method_43470("WWWWWWWW"));
            } catch (RuntimeException ignored) {}
            VeloFonts.endHealthCheck(narrow, wide);
        }
        if (broken || !ready()) {
            // The increment is short-circuited until the screen has been open more than 2 s
            // (2_000_000_000 ns). After that, the 121st consecutive unready frame sets broken. At
            // 60 fps that is about two more seconds.
            if (!broken && animatedFor != null && System.nanoTime() - openedAt > 2_000_000_000L
                    && ++missingFrames > 120) {
                broken = true;
                LoggerFactory.getLogger("velo-client").warn(
                        "Velo title menu never got its widgets - showing the plain menu for this session");
            }
            // Gives every restyled widget its field_22764 back, so the plain menu stays clickable
            // while ours is absent.
            for (class_339 widget : RESTYLED) widget.field_22764 = true;
            return;
        }
        // Reaching here means the hotspots exist, so the timeout count starts over.
        missingFrames = 0;
        // The override covers only renderMenu. The finally block puts back -1 even when rendering
        // throws, so later drawing is unaffected.
        MenuKit.accentOverride = ScreenLook.title().accent;
        try {
            renderMenu(context, width, height, mouseX, mouseY, env);
        } catch (RuntimeException | LinkageError e) {
            // A crash here stays inside the menu: give back all the buttons and
            // leave the plain menu for the rest of the session.
            broken = true;
            for (class_339 widget : RESTYLED) widget.field_22764 = true;
            LoggerFactory.getLogger("velo-client")
                    .error("Velo title menu failed - showing the plain menu for this session", e);
        } finally {
            MenuKit.accentOverride = -1;
        }
    }

    /** The text a widget shows, whatever its class; empty when it can't be read. */
    private static String labelOf(class_339 widget) {
        // A null message, or a null string from it, gives "". Surrounding whitespace is stripped,
        // so labels compare the same way in the identity check.
        class_2561 message = widget.method_25369();
        String text = message != null ? message.getString() : null;
        return text != null ? text.strip() : "";
    }

    private static void renderMenu(class_332 context, int width, int height, int mouseX, int mouseY, Env env) {
        // Called on every styled frame, not only once.
        VeloUiSounds.gameLoaded();
        // Cleared first; only renderDeck sets it again. If a frame fails before the deck runs,
        // readers see null.
        deckAccountAnchor = null;
        // The deck places these again when it draws them.
        if (logoSpot != null) logoSpot.place(0, 0, 0, 0, false);
        if (accountPill != null) accountPill.place(0, 0, 0, 0, false);
        class_327 renderer = class_310.method_1551().field_1772;
        // Every restyled widget starts the frame with field_22764 set. The sorting below clears it
        // again for duplicates and for widgets over a cap.
        for (class_339 widget : RESTYLED) widget.field_22764 = true;

        // For tiny windows: shorter rows and tighter layout.
        boolean compact = height < 260;
        // On a big window, everything scales up.
        boolean large = height >= 320;
        // Example: a window 854 wide gives round(55.51) = 56, inside 14..72. A height of 480 gives
        // top = 48.
        int margin = clamp(Math.round(width * 0.065f), 14, 72);
        int top = clamp(Math.round(height * 0.10f), 10, 80);

        // Computed once per frame and shared by every slideIn call, so all pieces stagger against
        // the same clock.
        float open = openProgress();

        // Sort the screen's buttons into the main column, mod rows and footer icons.
        Map<String, class_339> byKey = new HashMap<>();
        List<Row> modRows = new ArrayList<>();
        Row modsRow = null;
        List<Icon> icons = new ArrayList<>();
        class_339 ukulib = env.ukulib();
        // Widgets whose first recorded x lies left of this edge count as part of the menu area,
        // even when they are not centred.
        int columnRight = margin + 260;
        Set<String> seen = new HashSet<>();
        for (class_339 widget : env.buttons()) {
            if (widget instanceof HotspotButton) continue; // ours
            // A duplicate of a button we've already handled this pass is hidden,
            // unless it is one of the main-menu buttons.
            String newIdentity = widget.getClass().getName() + "|" + labelOf(widget);
            if (!seen.add(newIdentity)
                    && (env.keyOf(widget) == null || !MAIN_KEYS.contains(env.keyOf(widget)))) { widget.field_22764 = false; continue; }
            // The bounds are recorded only the first time a widget is seen, before any move. Later
            // frames test placement against the original spot even after the widget has been
            // repositioned, and the weak keys let closed screens' widgets drop out.
            int[] first = FIRST_SEEN.computeIfAbsent(widget,
                    w -> new int[]{w.method_46426(), w.method_46427(), w.method_25368(), w.method_25364()});
            String key = env.keyOf(widget);
            // Main buttons are gathered by key. If two widgets share a key, the later one in
            // buttons() wins.
            if (key != null && MAIN_KEYS.contains(key)) {
                byKey.put(key, widget);
            } else {
                String widgetClass = widget.getClass().getName();
                String label = labelOf(widget);
                // The branches are tested in order and the first match decides. For example, a
                // widget under com.terraformersmc.modmenu whose label also matches a hide needle
                // is parked, not made the Mods row.
                if (widgetClass.startsWith("gg.essential.")) {
                    // Essential's own buttons are left alone.
                } else if ((label.startsWith("<") && label.endsWith(">"))
                        || label.startsWith("Copyright Mojang")) {
                    // Untranslated keys and the Mojang copyright line are left alone.
                } else if (widget == ukulib) {
                    // Off-screen for good; its proxy shows it as a footer icon.
                    RESTYLED.remove(widget); widget.method_46421(-10000); widget.method_46419(-10000);
                    // The UKULib widget becomes a footer icon through its proxy. If no proxy was
                    // created, the widget stays parked at -10000 with no icon drawn.
                    HotspotButton proxy = PROXIES.get(UKULIB);
                    if (proxy != null) icons.add(new Icon(proxy.forwardTo(widget), "extensions"));
                    continue;
                } else if (TitleScreenTheme.matchesAny(TitleScreenTheme.TITLE_HIDE_ONLY_NEEDLES, label)) {
                    // Hide-only matches are moved to -10000 on both axes and keep field_22764.
                    // They never join RESTYLED, so vanilla still handles them, out of view.
                    widget.method_46421(-10000); widget.method_46419(-10000); continue;
                } else if (widgetClass.startsWith("com.terraformersmc.modmenu")) {
                    // A widget whose class is under com.terraformersmc.modmenu becomes the single
                    // Mods row. If several match, the last one wins.
                    modsRow = new Row(widget, class_2561.method_43470("Mods"), null, true, false, false);
                    continue;
                } else if (TitleScreenTheme.matchExtraIcon(TitleScreenTheme.TITLE_SIDE_ICONS, label) != null
                        || (label.isEmpty() && TitleScreenTheme.matchExtraIcon(
                        TitleScreenTheme.TITLE_SIDE_ICON_CLASSES, widgetClass) != null)) {
                    // Replay buttons, matched by label or, when icon-only, by class.
                    modRows.add(new Row(widget, class_2561.method_43470(
                            label.toLowerCase(Locale.ROOT).contains("rewind") ? "Velo Rewind" : "Replays"),
                            null, true, false, false));
                    // Replay rows are added without checking the mod-row cap below.
                    continue;
                } else {
                    // Icon-only buttons go to the footer; wide labelled buttons in the
                    // menu's area become rows; anything else is left where it is.
                    String iconKey = TitleScreenTheme.matchExtraIcon(TitleScreenTheme.TITLE_EXTRA_ICONS, label);
                    // Example: an unlabelled widget, or one first seen at 20×20, counts as
                    // icon-only whatever its label.
                    boolean iconOnly = label.isEmpty() || (first[2] <= 24 && first[3] <= 24);
                    // Example: at width 854 the centre is 427. A widget first seen at x=300 with
                    // w=200 has its centre at 400, 27 away, so it is meant for the menu.
                    boolean meantForMenu = Math.abs(first[0] + first[2] / 2 - width / 2) <= 110
                            || first[0] < columnRight;
                    // && binds tighter than ||, so this reads as (icon-ish and already 10 icons)
                    // or (wide menu widget and already 8 mod rows). Only this branch is capped,
                    // and the UKULib icon and replay rows are not counted against it.
                    if ((iconKey != null || iconOnly) && icons.size() >= 10
                            || meantForMenu && first[2] >= 40 && modRows.size() >= 8) {
                        // Over the cap: hide it.
                        widget.field_22764 = false; continue;
                    }
                    // A widget that is neither icon-like nor a wide widget in the menu area falls
                    // through untouched. It is left where it is and not added to RESTYLED.
                    if (iconKey != null) { icons.add(new Icon(widget, iconKey)); } else {
                        if (iconOnly) icons.add(new Icon(widget, "extensions"));
                        else if (meantForMenu && first[2] >= 40) {
                            modRows.add(new Row(
                                    widget, class_2561.method_43470(label),
                                    null, true, false, false));
                        }
                    }
                }
            }
        }

        // Decides proxy use, the right-edge gap and Essential anchoring for the rest of the frame.
        boolean essential = FabricLoader.getInstance().isModLoaded("essential");

        // Build the column (order = MAIN_KEYS, mod rows placed before Quit).
        List<Row> rows = new ArrayList<>();
        // The walk follows MAIN_KEYS. "$store" becomes our Store row followed by the Mods row, and
        // keys with no matching widget are left out.
        for (String key : MAIN_KEYS) {
            if (key.equals("$store")) {
                rows.add(new Row(storeRow, class_2561.method_43470("Store"), "NEW", true, false, false));
                if (modsRow != null) rows.add(modsRow);
                continue;
            }
            if (byKey.containsKey(key)) {
                class_339 w = byKey.get(key);
                class_339 clickable = w;
                HotspotButton proxy = PROXIES.get(key);
                // Under Essential the real button leaves RESTYLED and the bound proxy takes its
                // place in the row, so clicks go through the proxy.
                if (essential && proxy != null) {
                    RESTYLED.remove(w);
                    clickable = proxy.forwardTo(w);
                }
                rows.add(new Row(clickable, w.method_25369(), null, true,
                        key.equals("menu.singleplayer"), key.equals("menu.quit")));
                if (key.equals("menu.multiplayer")) {
                    rows.add(new Row(discoverRow, class_2561.method_43470("Discover"), "NEW", true, false, false));
                }
            }
        }
        // Insert the mod rows just before Quit.
        int quitIndex = rows.size();
        // The loop does not break, so the last Quit row is used. With no Quit row, quitIndex stays
        // at rows.size() and mod rows go at the end.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).quit()) { quitIndex = i; }
        rows.addAll(quitIndex, modRows);

        ScreenLook.Title look = ScreenLook.title();
        // The deck gets the sorted pieces and draws everything itself, so the column layout below
        // is not reached for it.
        if (deck(look)) {
            renderDeck(context, renderer, width, height, mouseX, mouseY, env, byKey, modsRow, modRows, icons, essential, open);
            return;
        }
        String align = look.align;
        // Leave room for the Essential tab on the right.
        int rightEdge = width - margin - (essential && align.equals("right") ? 44 : 0);
        Align at = new Align(align, margin, rightEdge, width, height);

        float halt = look.scale;
        String fontId = ScreenLook.fontId(look.font);
        // The brand's dy is added before drawing and removed again after, so moving the brand does
        // not shift the rows below.
        int y = top + at.dy(look, "brand");
        int step = 0;
        int contentLeft = Integer.MAX_VALUE, contentRight = 0;

        // Brand.
        class_2561 brandTitle = large ? MenuKit.display("VELO CLIENT") : MenuKit.displaySm("VELO CLIENT");
        int brandW = MenuKit.width(renderer, brandTitle) + (large ? 37 : 31);
        int brandH = large ? 28 : 22;
        if (look.brand) {
            int bx = at.x(brandW, look, "brand");
            slideIn(context, open, step++, align);
            drawBrand(context, renderer, bx, y, large);
            context.method_51448().popMatrix();
            contentLeft = Math.min(contentLeft, bx);
            contentRight = Math.max(contentRight, bx + brandW);
            y += brandH + (compact ? 10 : (large ? 22 : 16));
        }

        y -= at.dy(look, "brand"); // back to the natural column flow

        // Resume card — only when the look enables it and the last server is reachable.
        LastServer.Entry last = LastServer.get();
        // The card is capped at 190 under Essential, otherwise 250 or 220, and never wider than
        // the window minus both margins.
        int cardW = Math.min(essential ? 190 : (large ? 250 : 220), width - margin * 2);
        int cardH = large ? 36 : 30;
        int cardBlock = cardH + (compact ? 8 : (large ? 16 : 12));
        int iconSize = large ? 22 : 18;
        // footerY is the top of the footer icons: height minus 7% of the height (clamped to
        // 10..56) minus one icon.
        int footerY = height - clamp(Math.round(height * 0.07f), 10, 56) - iconSize;

        // Example: with halt 1.0 in a mid-size window, rows are 19 high. Secondary rows use halt
        // capped at 1.25.
        int rowH = Math.round((compact ? 15 : (large ? 25 : 19)) * halt);
        int secondaryH = Math.round((compact ? 12 : (large ? 16 : 14)) * Math.min(1.25f, halt));
        int minRowH = Math.round((large ? 20 : 15) * Math.min(1.0f, halt));
        // The card needs the look's jump flag, a remembered server that is reachable, and a window
        // at least 230 tall.
        boolean showCard = look.jump && last != null && height >= 230 && LastServer.reachable(last);
        int mains = (int) rows.stream().filter(Row::main).count();
        int seconds = rows.size() - mains;
        int menuTop = y + (showCard ? cardBlock : 0);
        int room = footerY - 8 - menuTop; // leave breathing room above the footer
        // Shrink rows to fit above the footer, but never below the readable floor.
        for (; mains * (rowH + 2) + seconds * secondaryH > room && rowH > minRowH; rowH--, secondaryH = Math.max(12, secondaryH - 1)) {}
        // If even that won't fit, drop the resume card to reclaim its space.
        if (showCard && mains * (rowH + 2) + seconds * secondaryH > room) { showCard = false; room += cardBlock; }
        // Fitting happens in three stages. First rowH shrinks one pixel at a time down to minRowH:
        // 8 main rows of 19+2 need 168, so with room 150 they shrink to 16 (8×18 = 144). Next the
        // card is dropped to regain its block. Last the whole column scales by room/needed, never
        // below 0.55: needed 200 against room 100 gives 0.55, not 0.5.
        int needed = mains * (rowH + 2) + seconds * secondaryH;
        // Still too tall: scale the whole column down instead of drawing into the footer.
        float columnScale = needed > room && room > 0 ? Math.max(0.55f, (float) room / needed) : 1f;

        // Centre alignment may use the whole inner width, minus 90 under Essential. Other
        // alignments get half the window minus a margin, and never less than 120.
        int columnMaxW = Math.max(120, Math.min(width - margin * 2,
                align.equals("center") ? width - margin * 2 - (essential ? 90 : 0) : width / 2 - margin));

        // The card's hitbox is placed before drawing, so the hover read just below uses this
        // frame's bounds.
        if (showCard) {
            int cx = at.x(cardW, look, "card");
            int cy = y + at.dy(look, "card");
            jumpCard.place(cx, cy, cardW, cardH, true);
            slideIn(context, open, step++, align);
            drawJumpCard(context, renderer, cx, cy, cardW, cardH, last,
                    MenuKit.hover(jumpCard, hovered(mouseX, mouseY, jumpCard)));
            context.method_51448().popMatrix();
            contentLeft = Math.min(contentLeft, cx); contentRight = Math.max(contentRight, cx + cardW);
            y += cardH + (compact ? 8 : (large ? 16 : 12));
        } else {
            jumpCard.place(0, 0, 0, 0, false); // no clickable ghost while hidden
        }

        // Buttons — "boxed" styles get a uniform column width; align sets which edge they sit on.
        boolean boxed = !look.buttons.equals("words") && !look.buttons.equals("underline");
        List<class_2561> labels = new ArrayList<>();
        List<Float> labelScales = new ArrayList<>();
        int widest = 0;
        // First pass measures every row, so boxed styles can give all rows the widest width. Row
        // width is scaled label width plus 28 or 30 padding, plus 34 for a badge.
        for (Row row : rows) {
            String words = row.label().getString();
            class_2561 label;
            float labelScale;
            if (fontId != null) {
                label = MenuKit.inNamedFont(words, fontId);
                labelScale = (!row.main() ? 1.0f
                        : (large ? 1.9f : 1.35f)) * (row.main() ? halt : Math.min(1.25f, halt));
            } else {
                label = !row.main()
                        ? MenuKit.uiBold(words)
                        : (large ? MenuKit.displayLg(words) : MenuKit.display(words));
                labelScale = row.main() ? halt : Math.min(1.25f, halt);
            }
            labels.add(label);
            labelScales.add(labelScale);
            int w = Math.round(MenuKit.width(renderer, label) * labelScale) + (boxed ? 28 : 30) + (row.badge() != null ? 34 : 0);
            widest = Math.max(widest, w);
        }
        y += at.dy(look, "menu");
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            class_339 widget = row.widget();
            int h = row.main() ? rowH : secondaryH;
            class_2561 label = labels.get(i);
            int natural = Math.round(MenuKit.width(renderer, label) * labelScales.get(i)) + (boxed ? 28 : 30) + (row.badge() != null ? 34 : 0);
            int w = boxed ? widest : natural;
            // Never wider than the column allows, and scaled with the column.
            float scale = Math.min(columnScale, (float) columnMaxW / w);
            // The row is scaled by the column scale, further limited so it fits columnMaxW.
            // Example: w 300 against columnMaxW 240 gives 0.8, so sw is 240.
            int sw = Math.round(w * scale), sh = Math.round(h * scale);
            int rx = at.x(sw, look, "menu");
            if (widget instanceof HotspotButton hotspot) {
                hotspot.place(rx, y, sw, sh, true);
                // A proxy mirrors the real button's active state.
                if (hotspot != storeRow && hotspot != discoverRow) {
                    // Finds the real main button whose proxy is this hotspot and copies its
                    // field_22763. A disabled real button therefore draws and behaves as disabled
                    // through its proxy.
                    class_339 target = byKey.values().stream()
                            .filter(v -> PROXIES.get(env.keyOf(v)) == hotspot).findFirst().orElse(null);
                    if (target != null) hotspot.field_22763 = target.field_22763;
                }
            } else {
                // A real widget is moved to its drawn size and place and added to RESTYLED, so its
                // own render is suppressed while its click area matches the drawing.
                widget.method_46421(rx);
                widget.method_46419(y);
                widget.method_25358(sw);
                widget.method_53533(sh);
                RESTYLED.add(widget);
            }
            slideIn(context, open, step++, align);
            // The translate and scale sit on the matrix pushed by slideIn, so drawRow works at 0,0
            // in unscaled row units and a single pop undoes all three.
            context.method_51448().translate(rx, y);
            context.method_51448().scale(scale, scale);
            drawRow(context, renderer, row, label, labelScales.get(i), fontId != null, 0, 0, w, h, large, look,
                    MenuKit.hover(widget, widget.field_22763 && hovered(mouseX, mouseY, widget)));
            context.method_51448().popMatrix();
            contentLeft = Math.min(contentLeft, rx); contentRight = Math.max(contentRight, rx + sw);
            // The advance is scaled by columnScale, which keeps rows packed after shrinking. Main
            // rows get 2 extra pixels of gap.
            y += Math.round((h + (row.main() ? 2 : 0)) * columnScale);
        }

        // Footer: avatar + name + online friends, then the icon buttons.
        int footerDy = at.dy(look, "footer");
        // The menu's dy is taken back out, so the footer shows only when the column ends at least
        // 8 pixels above it.
        boolean showFooter = look.footer && footerY > y + 8 - at.dy(look, "menu");
        footerY += footerDy;
        String name = MenuInfo.username();
        String uuid = MenuInfo.uuid();
        boolean showName = showFooter && name != null && !name.isEmpty();
        int online = onlineFriends();
        class_2561 nameText = MenuKit.uiBold(name == null ? "" : name);
        class_2561 friendsLine = MenuKit.ui(
                online < 0 ? "Velo Network offline"
                        : online == 0 ? "No friends online"
                        : online + (online == 1 ? " friend online" : " friends online"));
        // Our Friends icon appears only when no mod icon already uses the "friends" key.
        boolean ownFriends = icons.stream().noneMatch(i -> i.key().equals("friends"));
        // Example: with no name, our Friends icon and three mod icons of size 18, the width is 23
        // + 3×23 − 5 = 87. The final −5 removes the trailing gap.
        int footerW = (showName ? iconSize + 8 + Math.max(
                MenuKit.width(renderer, nameText),
                MenuKit.width(renderer, friendsLine)) + 16 : 0)
                + (ownFriends ? iconSize + 5 : 0) + icons.size() * (iconSize + 5) - 5;
        int x = at.x(Math.max(0, footerW), look, "footer");
        int footerLeft = x;
        slideIn(context, open, step++, align);
        if (showName) {
            int head = iconSize;
            PlayerHeads.draw(context, uuid, name, x, footerY, head);
            VeloDraw.strokeRounded(context, x - 1, footerY - 1, head + 2, head + 2, 4, MenuKit.accent());
            int blockH = 8 + 3 + 8;
            int ty = footerY + (iconSize - blockH) / 2;
            MenuKit.text(context, renderer, nameText, x + head + 8, ty, -1186074);
            MenuKit.text(context, renderer, friendsLine, x + head + 8, ty + 8 + 3,
                    online > 0 ? -12723049 : -7437436);
            x += head + 8 + Math.max(
                    MenuKit.width(renderer, nameText),
                    MenuKit.width(renderer, friendsLine)) + 16;
        }
        // Friends icon button (only when no mod supplied that icon).
        friends.place(x, footerY, iconSize, iconSize, showFooter && ownFriends);
        // The Friends hitbox is placed every frame, enabled only when it is actually drawn.
        if (showFooter && ownFriends) {
            drawIconButton(context, x, footerY, iconSize, "friends",
                    MenuKit.hover(friends, hovered(mouseX, mouseY, friends)), true);
            x += iconSize + 5;
        }
        // Mod-supplied icon buttons: the real widget keeps its click, we draw its icon.
        for (Icon icon : icons) {
            class_339 widget = icon.widget();
            // Env.undraw is called every frame before the widget is moved, so its own render path
            // stays off.
            env.undraw(widget);
            if (widget instanceof HotspotButton hotspot) hotspot.place(x, footerY, iconSize, iconSize, showFooter);
            // While the footer is hidden, icons are parked at x = -10000 instead of being left
            // clickable at their old place.
            widget.method_46421(showFooter ? x : -10000); widget.method_46419(footerY);
            widget.method_25358(iconSize); widget.method_53533(iconSize);
            if (showFooter) {
                drawIconButton(context, x, footerY, iconSize, icon.key(),
                        MenuKit.hover(widget, hovered(mouseX, mouseY, widget)), widget.field_22763);
                x += iconSize + 5;
            }
        }
        // A single pop closes the push made by the footer's slideIn; the name block and icons all
        // share it.
        context.method_51448().popMatrix(); // pairs the push from slideIn
        if (showFooter) { contentLeft = Math.min(contentLeft, footerLeft); contentRight = Math.max(contentRight, x); }
        // Report the column's real extent: Essential anchors its buttons around it.
        if (contentLeft == Integer.MAX_VALUE) contentLeft = margin; // nothing on screen
        contentRight = Math.max(contentRight, contentLeft + 2); // never zero-width
        // Essential places its buttons from the reported extent. Left alignment uses only the
        // right edge, and other alignments use both edges.
        if (essential) {
            if (align.equals("left")) anchorForEssential(byKey, width, contentRight);
            else anchorAroundForEssential(byKey, width, contentLeft, contentRight);
        }

        // Store card, on the side opposite the column.
        int scW = large ? 180 : 150, scH = large ? 40 : 34;
        // The store card goes to the left for right-aligned looks and to the right otherwise, and
        // its bottom lines up with the footer icons' bottom.
        boolean storeLeft = align.equals("right");
        int scX = (storeLeft ? margin : width - margin - scW) + at.dx(look, "store");
        int scY = footerY - footerDy + iconSize - scH + at.dy(look, "store");
        // Clear means at least 20 pixels between the card and the content.
        boolean clear = storeLeft ? scX + scW + 20 < contentLeft : scX > contentRight + 20;
        // Shown when the look wants it and there's clear room, or when the look moved it explicitly.
        boolean showStoreCard = look.store && !essential && width >= 420 && (clear
                || (!look.moved.isEmpty() && look.moved.containsKey("store")));
        storeCard.place(scX, scY, scW, scH, showStoreCard);
        if (showStoreCard) {
            // step + 2 delays the card two stagger slots after the footer.
            slideIn(context, open, step + 2, align);
            drawStoreCard(context, renderer, scX, scY, scW, scH, MenuKit.hover(storeCard, hovered(mouseX, mouseY, storeCard)));
            context.method_51448().popMatrix();
        }
    }

    /** Every look renders through the deck. */
    public static boolean deck(ScreenLook.Title look) {
        return true;
    }

    /** The look's text color as RGB, or -1 when the look doesn't set one. */
    private static int deckTextColor = -1;

    /** The screen whose entrance animation is playing, and when it started. */
    private static class_437 animatedFor;
    private static long openedAt;

    /**
     * Uses the look's named font when it has one, otherwise bold UI text. Segment widths and
     * labels therefore match the font actually drawn.
     */
    private static class_2561 deckLabel(String s) {
        return deckFontId != null
                ? MenuKit.inNamedFont(s, deckFontId)
                : MenuKit.uiBold(s);
    }

    /**
     * Any color of 0 or more counts as set, and full alpha is forced on. Example: 0x33AAFF becomes
     * 0xFF33AAFF.
     */
    private static int deckText(int fallback) {
        return deckTextColor >= 0 ? 0xFF000000 | deckTextColor : fallback;
    }

    @Environment(EnvType.CLIENT)
    private record Segment(class_339 widget, String label, String icon) {}

    /**
     * Returns null when the screen has no button for the key, and callers skip drawing then. Under
     * Essential the real button leaves RESTYLED and the bound proxy is returned instead.
     */
    private static class_339 deckButton(Map<String, class_339> byKey, String key, boolean essential) {
        class_339 widget = byKey.get(key);
        if (widget == null) return null;
        HotspotButton proxy = PROXIES.get(key);
        if (essential && proxy != null) {
            RESTYLED.remove(widget);
            return proxy.forwardTo(widget);
        }
        return widget;
    }

    /**
     * Vertical centring for the font actually drawn: named fonts sit a little
     * higher than the default bitmap font.
     */
    private static int deckTextY(int y, int h) {
        // Example: h = 26 with the default font gives y + round(13 − 2.4) = y + 11. A named font
        // gives y + round(9.4) = y + 9.
        return y + Math.round(h / 2f - (deckFontId == null ? 2.4f : 3.6f));
    }

    /** Places a widget's hitbox where the deck draws it. */
    private static void deckPlace(class_339 widget, int x, int y, int w, int h) {
        // Null is ignored. A real widget is moved and added to RESTYLED, like the column rows.
        if (widget == null) return;
        if (widget instanceof HotspotButton hotspot) {
            hotspot.place(x, y, w, h, true);
        } else {
            widget.method_46421(x); widget.method_46419(y);
            widget.method_25358(w); widget.method_53533(h);
            RESTYLED.add(widget);
        }
    }

    /**
     * Draws the centred deck: brand, resume row, Singleplayer and Multiplayer, a segment bar,
     * Options and Quit, a row of icons, an account pill and a version line. Each widget's hitbox
     * is placed where it is drawn.
     */
    private static void renderDeck(class_332 context, class_327 renderer, int width, int height,
            int mouseX, int mouseY, Env env,
            Map<String, class_339> byKey,
            Row modsRow, List<Row> modRows, List<Icon> icons,
            boolean essential, float open) {
        boolean large = height >= 320;
        ScreenLook.Title customLook = ScreenLook.title();
        deckFontId = ScreenLook.fontId(customLook.font);
        deckTextColor = customLook.color;
        // Example: at width 854 in a mid-size window, 0.56 × 854 rounds to 478, is clamped to 372
        // and stays under 830, so colW = 372 and x0 = 241.
        int colW = Math.min(width - 24, clamp(Math.round(width * 0.56f), 236, large ? 420 : 372));
        int x0 = (width - colW) / 2;
        int gap = large ? 7 : 5;
        int logo = large ? 30 : 22;
        class_2561 brandText = large
                ? MenuKit.displayLg("VELO")
                : MenuKit.display("VELO");
        int brandH = logo + 6 + (large ? 16 : 10); // wordmark sits on a second line under the mark
        int contH = large ? 34 : 26;
        int rowH = large ? 30 : 23;
        int segH = large ? 26 : 20;
        int optH = large ? 26 : 21;
        int iconS = large ? 20 : 16;
        int pillH = large ? 30 : 24;
        int bottomReserve = pillH + 16;
        LastServer.Entry last = LastServer.get();
        boolean showCont = last != null && LastServer.reachable(last);
        boolean showBrand = true, brandWords = true;
        int[] parts = new int[1];
        // Up to four tries; each too-tall try drops one piece. Example at height 200: 178 is over
        // the 148 limit, dropping the wordmark gives 162, dropping the resume row gives 129, and
        // that fits. parts keeps the last total even if all four tries fail.
        for (int attempt = 0; attempt < 4; attempt++) {
            int t = (showBrand ? (brandWords ? brandH : logo) + (large ? 16 : 10) : 0)
                    + (showCont ? contH + gap + 2 : 0)
                    + rowH + gap + segH + gap + optH + gap + 2 + iconS;
            parts[0] = t;
            if (t <= height - bottomReserve - 12) break;
            // Drop pieces one at a time: wordmark first, then the resume card, then the logo.
            if (brandWords) brandWords = false;
            else if (showCont) showCont = false;
            else showBrand = false;
        }
        int blockH = parts[0];
        // The block is centred and nudged up by 4% of the height, then kept above the pill reserve
        // and at least 8 from the top. Example: height 200 with block 129 gives min(25, 28) = 25.
        int y = Math.max(8, Math.min(height - bottomReserve - 6 - blockH,
                Math.round((height - blockH) / 2f - height * 0.04f)));
        int step = 0;
        int accent = MenuKit.accent();

        // Brand
        if (showBrand) {
            slideIn(context, open, step++, "center");
            MenuKit.logo(context, (width - logo) / 2, y, logo);
            // The logo hotspot follows the drawn mark. When the brand is dropped, it stays parked
            // from the start of the frame.
            placeLogoSpot((width - logo) / 2, y, logo);
            if (brandWords) {
                int bw = MenuKit.width(renderer, brandText);
                MenuKit.text(context, renderer, brandText,
                        (width - bw) / 2, y + logo + 6, deckText(-1186074));
            }
            context.method_51448().popMatrix();
            y += (brandWords ? brandH : logo) + (large ? 16 : 10);
        }
        // Resume row
        if (showCont) {
            jumpCard.place(x0, y, colW, contH, true);
            float hover = MenuKit.hover(jumpCard, hovered(mouseX, mouseY, jumpCard));
            slideIn(context, open, step++, "center");
            // The corner radius is half the row height, capped at 10.
            int r = contH / 2 > 10 ? 10 : contH / 2;
            VeloDraw.fillRounded(context, x0, y, colW, contH, r,
                    VeloAnim.lerpArgb(-1005843697, -669904617, hover));
            VeloDraw.strokeRounded(context, x0, y, colW, contH, r,
                    VeloAnim.lerpArgb(0x26FFFFFF, accent & 0x00ffffff | 0x99000000, hover));
            int pad = large ? 6 : 4;
            int iconBox = contH - pad * 2;
            class_2960 icon = LastServer.icon();
            if (icon != null) {
                // The server icon fills the square box left of the text; without one, a tinted
                // square with our logo inset by 3 stands in.
                MenuKit.texture(context, icon, x0 + pad, y + pad, iconBox, 64);
            } else {
                VeloDraw.fillRounded(context, x0 + pad, y + pad, iconBox, iconBox, 6,
                        accent & 0x00ffffff | 0x40000000);
                MenuKit.logo(context, x0 + pad + 3, y + pad + 3, iconBox - 6);
            }
            // Play badge
            class_2561 play = MenuKit.uiBold("Play");
            int playW = MenuKit.width(renderer, play) + (large ? 34 : 28);
            int playH = contH - pad * 2;
            // The Play badge sits against the row's right edge inside the padding, and the server
            // name is fitted to end 8 pixels before it.
            int px = x0 + colW - pad - playW;
            VeloDraw.fillRounded(context, px, y + pad, playW, playH, Math.min(8, playH / 2),
                    VeloAnim.lerpArgb(accent, VeloAnim.lerpArgb(accent, 0xffffffff, .14f), hover));
            int iconSz = large ? 9 : 7, contentW = iconSz + 5 + MenuKit.width(renderer, play);
            int textY = deckTextY(y + pad, playH);
            MenuKit.icon(context, "play",
                    px + (playW - contentW) / 2,
                    textY + (6 - iconSz) / 2, iconSz, MenuKit.onAccent());
            MenuKit.text(context, renderer, play,
                    px + (playW - contentW) / 2 + iconSz + 5, textY, MenuKit.onAccent());
            // "CONTINUE" + the server name.
            int tx = x0 + pad + iconBox + (large ? 9 : 7);
            // The text block is a label line, a 3 pixel gap and the name, centred in the row
            // height.
            int textBlock = 8 + 3 + 6;
            int ty = y + (contH - textBlock) / 2;
            MenuKit.text(context, renderer, MenuKit.mono("CONTINUE"), tx, ty, -6646112);
            MenuKit.text(context, renderer,
                    MenuKit.fit(renderer, MenuKit.uiBold(last.serverName()), px - tx - 8), tx, ty + 6 + 3, -1186074);
            context.method_51448().popMatrix();
            y += contH + gap + 2;
        } else {
            jumpCard.place(0, 0, 0, 0, false);
        }

        // Big actions: one row
        int half = (colW - gap) / 2;
        class_339 sp = deckButton(byKey, "menu.singleplayer", essential);
        class_339 mp = deckButton(byKey, "menu.multiplayer", essential);
        slideIn(context, open, step++, "center");
        deckBig(context, renderer, sp, "Singleplayer", "d_user", x0, y, half, rowH, large, mouseX, mouseY);
        deckBig(context, renderer, mp, "Multiplayer", "d_users",
                x0 + colW - half, y, half, rowH, large, mouseX, mouseY);
        context.method_51448().popMatrix();
        y += rowH + gap;

        // Secondary segment row: Realms · Mods · mod rows · Store · Discover
        List<Segment> segments = new ArrayList<>();
        class_339 realms = deckButton(byKey, "menu.online", essential);
        if (realms != null) segments.add(new Segment(realms, "Realms", "home"));
        if (modsRow != null) segments.add(new Segment(modsRow.widget(), "Mods", "mods"));
        for (Row mr : modRows) {
            String label = mr.label().getString();
            // Rewind and replay rows get the replay icon, other mod rows the generic one, and
            // "Velo Rewind" is shortened to "Rewind".
            String icon = !label.equals("Velo Rewind") && !label.equals("Replays") ? "extensions" : "replay_editor";
            segments.add(new Segment(mr.widget(), label.equals("Velo Rewind") ? "Rewind" : label, icon));
        }
        segments.add(new Segment(storeRow, "Store", "store"));
        segments.add(new Segment(discoverRow, "Discover", "globe"));
        slideIn(context, open, step++, "center");
        int barR = Math.min(10, segH / 2);
        VeloDraw.fillRounded(context, x0, y, colW, segH, barR, 0x1CFFFFFF);
        VeloDraw.strokeRounded(context, x0, y, colW, segH, barR, 0x2BFFFFFF);
        int n = segments.size();
        int segIcon = large ? 11 : 9;
        int segPad = large ? 14 : 10;
        int[] natural = new int[n];
        int sum = 0;
        for (int i = 0; i < n; i++) {
            // A segment's natural width is icon, 4 pixels, label and padding. The bar's inner room
            // is the column minus 2 pixels on each side.
            natural[i] = segIcon + 4 + MenuKit.width(renderer, deckLabel(segments.get(i).label())) + segPad;
            sum += natural[i];
        }
        // Example: room 368 with five segments of fixed part 23 (115 in all). If the natural
        // widths sum to 420, labels scale by (368 − 115) / (420 − 115) ≈ 0.83, never below 0.7. If
        // the sum fits, the spare room is split evenly as extra.
        int room = colW - 4;
        // Labels shrink (down to 70%) when the segments don't fit; spare room is shared out.
        float textScale = sum <= room ? 1.0f
                : Math.max(0.7f, (float) (room - n * (segIcon + 4 + segPad)) / Math.max(1, sum - n * (segIcon + 4 + segPad)));
        int extra = sum <= room ? (room - sum) / Math.max(1, n) : 0;
        int sx = x0 + 2;
        for (int i = 0; i < n; i++) {
            Segment seg = segments.get(i);
            class_2561 label = deckLabel(seg.label());
            int labelW = Math.round(MenuKit.width(renderer, label) * textScale);
            // The last segment takes everything left up to the bar's inner right edge, so rounding
            // never leaves a gap.
            int sw = i == n - 1 ? x0 + colW - 2 - sx
                    : sum <= room ? natural[i] + extra : segIcon + 4 + labelW + segPad;
            deckPlace(seg.widget(), sx, y + 2, sw, segH - 4);
            // Hover counts only when the widget has field_22763. Disabled segments also draw in
            // the muted color below.
            boolean on = seg.widget().field_22763 && hovered(mouseX, mouseY, seg.widget());
            float hover = MenuKit.hover(seg.widget(), on);
            if (hover > 0.01f)
                VeloDraw.fillRounded(context, sx, y + 2, sw, segH - 4, Math.max(2, barR - 2),
                        Math.round(38 * hover) << 24 | 0xFFFFFF);
            int segColor = seg.widget().field_22763
                    ? VeloAnim.lerpArgb(deckText(-1776920), 0xFFFFFFFF, hover)
                    : -10856352;
            int cw = segIcon + 4 + labelW;
            int cx = sx + (sw - cw) / 2;
            MenuKit.icon(context, seg.icon(), cx,
                    y + (segH - segIcon) / 2, segIcon, segColor);
            // Its own push and pop, so the label scale does not leak into the next segment's icon.
            context.method_51448().pushMatrix();
            context.method_51448().translate(cx + segIcon + 4,
                    y + segH / 2f - (deckFontId == null ? 2.4f : 3.6f) * textScale);
            context.method_51448().scale(textScale, textScale);
            MenuKit.text(context, renderer, label, 0, 0, segColor);
            context.method_51448().popMatrix();
            sx += sw;
        }
        context.method_51448().popMatrix();
        y += segH + gap;

        // Options · Quit
        class_339 options = deckButton(byKey, "menu.options", essential);
        class_339 quit = deckButton(byKey, "menu.quit", essential);
        slideIn(context, open, step++, "center");
        deckSmall(context, renderer, options, "Options", "sliders", x0, y, half, optH, false, mouseX, mouseY);
        deckSmall(context, renderer, quit, "Quit", "logout", x0 + colW - half, y, half, optH, true, mouseX, mouseY);
        context.method_51448().popMatrix();
        y += optH + gap + 2;

        // Mod-supplied icon buttons, centred in a row of round buttons.
        int iconGap = large ? 6 : 5;
        // With no icons the width comes out as −iconGap, which is clamped to 0, so the row is
        // empty and centred.
        int rowW = icons.size() * (iconS + iconGap) - iconGap;
        int ix = (width - Math.max(0, rowW)) / 2;
        slideIn(context, open, step++, "center");
        for (Icon icon : icons) {
            class_339 widget = icon.widget();
            env.undraw(widget);
            // Icons are placed every frame. The UKULib icon is a hotspot proxy and the rest are
            // real widgets, and both get the same bounds.
            if (widget instanceof HotspotButton hotspot) hotspot.place(ix, y, iconS, iconS, true);
            widget.method_46421(ix); widget.method_46419(y); widget.method_25358(iconS); widget.method_53533(iconS);
            float hover = MenuKit.hover(widget, hovered(mouseX, mouseY, widget));
            VeloDraw.fillCircle(context, ix + iconS / 2f, y + iconS / 2f, iconS / 2f,
                    VeloAnim.lerpArgb(0x1CFFFFFF, 0x33FFFFFF, hover));
            VeloDraw.strokeArc(context, ix + iconS / 2f, y + iconS / 2f, iconS / 2f - 0.5f, 1.0f, 0.0f, 360.0f,
                    VeloAnim.lerpArgb(0x2BFFFFFF, accent, hover));
            int inner = Math.round(iconS * 0.55f);
            MenuKit.icon(context, icon.key(), ix + (iconS - inner) / 2, y + (iconS - inner) / 2, inner,
                    widget.field_22763 ? -1776920 : -10856352);
            ix += iconS + iconGap;
        }
        context.method_51448().popMatrix();

        // Account pill, bottom left.
        String name = MenuInfo.username();
        String uuid = MenuInfo.uuid();
        int online = onlineFriends();
        class_2561 nameText = MenuKit.uiBold(name != null && !name.isEmpty() ? name : "Player");
        class_2561 friendsLine = MenuKit.ui(
                online < 0 ? "Velo Network offline" : online == 0 ? "No friends online"
                        : online + (online == 1 ? " friend online" : " friends online"));
        // Example: pillH 24 gives a 14 pixel head inset 5 on each side.
        int head = pillH - 10;
        int inset = (pillH - head) / 2;
        int textW = Math.max(MenuKit.width(renderer, nameText),
                MenuKit.width(renderer, friendsLine) + (online > 0 ? 6 : 0));
        // The pill is sized to its longest text line. The extra 24 pixels fit the chevron at the
        // right end.
        int pillW = inset + head + 8 + textW + 24;
        int pxl = large ? 14 : 10;
        int pyl = height - pillH - (large ? 12 : 8);
        int pr = Math.min(9, pillH / 2 - 2);
        accountPill.place(pxl, pyl, pillW, pillH, true);
        // The deck has no Friends icon, so its hotspot is parked; the account pill opens Friends
        // when the switcher does not take the click.
        friends.place(0, 0, 0, 0, false);
        // Public so other code can find the pill's top-left; it is set only while the deck draws.
        deckAccountAnchor = new int[]{pxl, pyl};
        float fHover = MenuKit.hover(accountPill, hovered(mouseX, mouseY, accountPill));
        slideIn(context, open, step++, "center");
        VeloDraw.fillRounded(context, pxl, pyl, pillW, pillH, pr,
                VeloAnim.lerpArgb(-1207170289, -803990760, fHover));
        VeloDraw.strokeRounded(context, pxl, pyl, pillW, pillH, pr,
                VeloAnim.lerpArgb(0x26FFFFFF, accent & 0x00ffffff | 0x99000000, fHover));
        if (name != null && !name.isEmpty())
            PlayerHeads.draw(context, uuid, name, pxl + inset, pyl + inset, head);
        int tx = pxl + inset + head + 8;
        int line = 10;
        // Two 10 pixel lines are centred on the pill by shifting half a line up from the
        // single-line centre.
        int tyl = deckTextY(pyl, pillH) - line / 2;
        MenuKit.text(context, renderer, nameText, tx, tyl, -1186074);
        if (online > 0)
            VeloDraw.fillCircle(context, tx + 2, tyl + line + 2.6f, 2.0f, -12723049);
        MenuKit.text(context, renderer, friendsLine,
                tx + (online > 0 ? 6 : 0), tyl + line, online > 0 ? -4656942 : -7437436);
        MenuKit.icon(context, "d_chev_u",
                pxl + pillW - 9 - inset - 2, pyl + (pillH - 9) / 2, 9, -4671810);
        context.method_51448().popMatrix();

        // Versions, bottom right.
        String mc = FabricLoader.getInstance().getModContainer("minecraft")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("");
        // Anything from the first '+' on is cut off. Example: "1.4.0+build" shows as "1.4.0"; a
        // version without '+' shows unchanged.
        String version = VERSION.contains("+") ? VERSION.substring(0, VERSION.indexOf('+')) : VERSION;
        class_2561 versions = MenuKit.mono(
                "MINECRAFT " + mc + " \u00b7 VELO " + version);
        MenuKit.text(context, renderer, versions,
                width - MenuKit.width(renderer, versions) - 3, height - 21, 0x99FFFFFF);

        storeCard.place(0, 0, 0, 0, false);
        // The deck reports the full column width, so Essential anchors around it.
        if (essential) anchorAroundForEssential(byKey, width, x0, x0 + colW);
    }

    /** A main-action button of the deck. */
    private static void deckBig(class_332 context, class_327 renderer, class_339 widget, String fallback, String icon,
            int x, int y, int w, int h, boolean large, int mouseX, int mouseY) {
        // Missing buttons simply leave a hole; nothing is placed or drawn for them.
        if (widget == null) return;
        deckPlace(widget, x, y, w, h);
        float hover = MenuKit.hover(widget, widget.field_22763 && hovered(mouseX, mouseY, widget));
        int r = Math.min(10, h / 2);
        VeloDraw.fillRounded(context, x, y, w, h, r,
                VeloAnim.lerpArgb(0x2EFFFFFF, 0x45FFFFFF, hover));
        VeloDraw.strokeRounded(context, x, y, w, h, r,
                VeloAnim.lerpArgb(0x40FFFFFF, MenuKit.accent(), hover));
        int is = large ? 12 : 10;
        int color = widget.field_22763 ? deckText(0xFFFFFFFF) : -9803664;
        MenuKit.icon(context, icon, x + (large ? 12 : 9),
                y + (h - is) / 2, is, color);
        // A proxy's own text is its raw key, so a hotspot shows the fallback label. A real widget
        // shows its own message.
        String words = widget instanceof HotspotButton ? fallback : widget.method_25369().getString();
        class_2561 label = MenuKit.fit(
                renderer, deckLabel(words), w - (large ? 12 + 12 + 8 + 20 : 42));
        MenuKit.text(context, renderer, label,
                x + (large ? 12 : 9) + is + (large ? 8 : 6), deckTextY(y, h), color);
        int cs = large ? 9 : 8;
        // On hover the chevron slides up to 2 pixels right and its alpha rises from 0x99 to 0xFF.
        MenuKit.icon(context, "d_chev_r",
                x + w - cs - (large ? 10 : 8) + Math.round(hover * 2), y + (h - cs) / 2, cs,
                Math.round(0x99 + 0x66 * hover) << 24 | 0xffffff);
    }

    /** A quiet secondary button of the deck. */
    private static void deckSmall(class_332 context, class_327 renderer, class_339 widget, String fallback, String icon,
            int x, int y, int w, int h, boolean quit, int mouseX, int mouseY) {
        if (widget == null) return;
        deckPlace(widget, x, y, w, h);
        float hover = MenuKit.hover(widget, widget.field_22763 && hovered(mouseX, mouseY, widget));
        int r = Math.min(10, h / 2);
        // Quit gets its own hover fill and stroke; the other small buttons brighten toward white.
        int hoverFill = quit ? 1306535470 : 0x30FFFFFF;
        VeloDraw.fillRounded(context, x, y, w, h, r,
                VeloAnim.lerpArgb(0x1CFFFFFF, hoverFill, hover));
        VeloDraw.strokeRounded(context, x, y, w, h, r,
                VeloAnim.lerpArgb(0x2BFFFFFF, quit ? -857725394 : 0x66FFFFFF, hover));
        // Ellipses in either form are removed from real labels, so "Options..." shows as
        // "Options".
        String words = widget instanceof HotspotButton ? fallback
                : widget.method_25369().getString().replace("...", "").replace("\u2026", "").strip();
        class_2561 label = MenuKit.fit(renderer, deckLabel(words), w - 30);
        int is = 9, cw = is + 5 + MenuKit.width(renderer, label), cx = x + (w - cw) / 2;
        MenuKit.icon(context, icon, cx, y + (h - is) / 2, is, deckText(0xFFFFFFFF));
        MenuKit.text(context, renderer, label, cx + is + 5, deckTextY(y, h), deckText(0xFFFFFFFF));
    }

    /** Maps the look's alignment to positions. */
    @Environment(EnvType.CLIENT)
    private record Align(String mode, int left, int right, int width, int height) {
        /** The left edge for a block of width {@code w}, given the alignment and the piece's offset. */
        int x(int w, ScreenLook.Title look, String part) {
            // Unknown modes fall back to the left edge.
            int base = switch (mode) {
                case "center" -> (width - w) / 2;
                case "right" -> right - w;
                default -> left;
            };
            return base + dx(look, part);
        }

        /** Per-piece offsets: dx is a fraction of the window width, dy of the height. */
        int dx(ScreenLook.Title look, String part) {
            // The look's offsets are fractions: a dx of 0.1 at width 854 shifts the piece by 85
            // pixels.
            return Math.round(look.dx(part) * width);
        }

        int dy(ScreenLook.Title look, String part) {
            return Math.round(look.dy(part) * height);
        }
    }

    /**
     * Hide the main-menu buttons under Essential and park them around our column
     * according to {@link EssentialAnchors#around}.
     */
    private static void anchorAroundForEssential(Map<String, class_339> byKey, int width, int left, int right) {
        // With no plan from EssentialAnchors.around, every button is parked at -10000 with width
        // 2. Otherwise each spans topX to menuX, and Singleplayer is parked when the plan hides
        // the player slot.
        class_339 top = byKey.get("menu.singleplayer");
        EssentialAnchors.Plan plan = EssentialAnchors.around(
                width, left, right, top != null && byKey.get("menu.multiplayer") != null);
        for (Map.Entry<String, class_339> entry : byKey.entrySet()) {
            class_339 widget = entry.getValue();
            RESTYLED.remove(widget);
            int[] first = FIRST_SEEN.get(widget);
            boolean offLeft = plan == null || widget == top && !plan.playerShown();
            widget.method_46421(offLeft ? -10000 : plan.topX());
            widget.method_25358(offLeft ? 2 : plan.menuX() - plan.topX());
            // Vertical placement comes from FIRST_SEEN, so Essential sees the buttons at their
            // original heights. Widgets never recorded keep their current y and height.
            if (first != null) {
                widget.method_46419(first[1]);
                widget.method_53533(first[3]);
            }
            // Each button is also taken out of RESTYLED and has field_22764 cleared, so no render
            // path paints it.
            widget.field_22764 = false;
        }
    }

    private static void anchorForEssential(Map<String, class_339> byKey, int width, int contentRight) {
        class_339 top = byKey.get("menu.singleplayer");
        class_339 second = byKey.get("menu.multiplayer");
        EssentialAnchors.Plan plan = EssentialAnchors.plan(
                width, contentRight, top != null && second != null);
        for (Map.Entry<String, class_339> entry : byKey.entrySet()) {
            class_339 widget = entry.getValue();
            RESTYLED.remove(widget);
            int[] first = FIRST_SEEN.get(widget);
            // With no plan every button is parked at -10000. Otherwise Singleplayer goes to topX
            // and the others to menuX, each 2 pixels wide.
            int x = plan == null ? -10000 : widget == top ? plan.topX() : plan.menuX();
            widget.method_46421(x);
            widget.method_25358(2);
            if (first != null) {
                widget.method_46419(first[1]);
                widget.method_53533(first[3]);
            }
            widget.field_22764 = false;
        }
    }

    /** Entrance progress, 0..1 over 0.9 seconds. */
    private static float openProgress() {
        // Example: 450 ms after opening this gives 0.5. Any time from 900 ms on stays at 1.
        return Math.min(1f, (System.nanoTime() - openedAt) / 900_000_000f);
    }

    /** Translate content by its entrance slide; caller must pop the matrix. */
    private static void slideIn(class_332 context, float open, int index, String align) {
        // Each piece starts 45 ms after the one before and slides over 380 ms with a cubic
        // ease-out. Example: at 450 ms, index 2 gives (450 − 90) / 380 ≈ 0.95, and the ease brings
        // that to almost 1.
        float local = Math.max(0f, Math.min(1f, (open * 900f - index * 45f) / 380f));
        float eased = 1f - (float) Math.pow(1f - local, 3);
        // The push here is matched by the caller's pop; every slideIn call above is followed by
        // exactly one pop.
        context.method_51448().pushMatrix();
        switch (align) {
            case "right" -> context.method_51448().translate(28f * (1f - eased), 0f);
            case "center" -> context.method_51448().translate(0f, 16f * (1f - eased));
            default -> context.method_51448().translate(-28f * (1f - eased), 0f);
        }
    }

    /** Online friends from the cached social snapshot (-1 = unknown). */
    private static int onlineFriends() {
        SocialClient.State state = SocialClient.snapshot();
        // A missing snapshot or friend list gives −1, which the footer and pill show as the
        // network being offline.
        if (state == null || state.friends == null) return -1;
        int n = 0;
        for (SocialClient.Friend f : state.friends) if (f.online) n++;
        return n;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Read once when the class loads; "dev" when the container is not found.
     */
    private static final String VERSION = FabricLoader.getInstance()
            .getModContainer("velo-client").map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("dev");

    private static void placeLogoSpot(int x, int y, int w) {
        if (logoSpot != null) logoSpot.place(x, y, w, w, true);
    }

    /** Ten clicks turn the logo gold until the game closes. */
    private static void logoClicked() {
        // Once gold, later clicks do nothing, so the toast shows at most once per run.
        if (MenuKit.goldLogo) return;
        // The count lives in a static field, so it carries across title-screen visits in one
        // session.
        if (++logoClicks >= 10) {
            MenuKit.goldLogo = true;
            NotificationOverlay.show(new NotificationOverlay.Toast(null, null, "you found it",
                    "The logo stays gold until you close the game.", 3500L, null, null, null));
        }
    }

    /** Brand mark + wordmark + version line. Returns the mark's size. */
    private static int drawBrand(class_332 context, class_327 renderer, int x, int y, boolean large) {
        // The mark is 28 pixels when large, otherwise 22. The wordmark and version line sit 9
        // pixels to its right, and the logo hotspot is placed on the mark.
        int logo = large ? 28 : 22;
        MenuKit.logo(context, x, y, logo);
        placeLogoSpot(x, y, logo);
        class_2561 title = large ? MenuKit.display("VELO CLIENT") : MenuKit.displaySm("VELO CLIENT");
        MenuKit.text(context, renderer, title, x + logo + 9, y + (large ? 2 : 2), -1186074);
        String mc = FabricLoader.getInstance().getModContainer("minecraft").map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("");
        String version = VERSION.contains("+") ? VERSION.substring(0, VERSION.indexOf('+')) : VERSION;
        MenuKit.text(context, renderer, MenuKit.mono(version + " · Minecraft " + mc), x + logo + 9, y + (large ? 17 : 13), -7697771);
        return logo;
    }

    /** The "Jump back in" card: server icon (or logo), server name and a play button. */
    private static void drawJumpCard(class_332 context, class_327 renderer, int x, int y, int w, int h, LastServer.Entry last, float hover) {
        int accent = MenuKit.accent();
        VeloDraw.fillRounded(context, x, y, w, h, 7,
                VeloAnim.lerpArgb(accent & 0x00ffffff | 0x1f000000, accent & 0x00ffffff | 0x33000000, hover));
        VeloDraw.strokeRounded(context, x, y, w, h, 7,
                VeloAnim.lerpArgb(accent & 0x00ffffff | 0x59000000, accent, hover));
        class_2960 icon = LastServer.icon();
        if (icon != null) {
            MenuKit.texture(context, icon, x + 6, y + 6, h - 12, 64);
        } else {
            MenuKit.logo(context, x + 6, y + 6, h - 12);
        }
        // Centres an 18 pixel text block: a label, a 4 pixel gap and the name line.
        int textY = y + (h - 18) / 2;
        MenuKit.text(context, renderer, MenuKit.mono("JUMP BACK IN"), x + h, textY, MenuKit.accentText());
        class_2561 name = MenuKit.fit(renderer, MenuKit.uiBold(last.serverName()), w - h - 30);
        MenuKit.text(context, renderer, name, x + h, textY + 6 + 4, -1186074);
        int cx = x + w - 15, cy = y + h / 2;
        // The play circle's radius grows by up to one pixel with hover.
        VeloDraw.fillCircle(context, cx, cy, 9.0F + hover, accent);
        MenuKit.icon(context, "play", cx - 5, cy - 5, 10, MenuKit.onAccent());
    }

    /** One button row, styled per the look. */
    private static void drawRow(class_332 context, class_327 renderer, Row row,
                                class_2561 label, float labelScale, boolean customFont, int x, int y, int w, int h, boolean large, ScreenLook.Title look, float hover) {
        // The look's own text color, with the row's alpha; otherwise the default palette.
        int own = look.color;
        // A set look color keeps its RGB and gets row alpha: full for primary, 0x99 for quit, 0xCC
        // otherwise. Without one, fixed palette colors are used by role.
        int base = own >= 0 ? (((row.primary() ? 0xFF000000 : row.quit() ? 0x99000000 : 0xCC000000)) | own)
                : row.primary() ? -1186074 : row.quit() ? -7437436 : -5003095;
        // A widget without field_22763 always uses the disabled color, whatever the look says.
        if (!row.widget().field_22763) base = -11908526;
        int color = VeloAnim.lerpArgb(base, look.hoverColor >= 0 ? 0xFF000000 | look.hoverColor : 0xFFFFFFFF, hover);
        int accent = MenuKit.accent();
        String style = look.buttons;
        String align = look.align;

        boolean boxed = !style.equals("words") && !style.equals("underline");
        int labelW = Math.round(MenuKit.width(renderer, label) * labelScale);
        int badgeW = row.badge() != null ? 34 : 0;
        // Named fonts are treated as 8 units tall scaled by labelScale. Default-font main rows are
        // 16 or 10, and secondary rows 8.
        float fontH = customFont ? 8.0F * labelScale : (!row.main() ? 8 : (large ? 16 : 10)) * labelScale;
        int ty = Math.round(y + (h - fontH) / 2.0F);
        int r = Math.min(h / 2, 8);

        // Base background — none for the floating styles.
        switch (style) {
            case "pills" -> VeloDraw.fillRounded(context, x, y, w, h, h / 2,
                    VeloAnim.lerpArgb(0x1CFFFFFF, accent & 0x00ffffff | 0x66000000, hover));
            case "glass" -> {
                VeloDraw.fillRounded(context, x, y, w, h, r,
                        VeloAnim.lerpArgb(-1207170546, -669773288, hover));
                VeloDraw.strokeRounded(context, x, y, w, h, r,
                        VeloAnim.lerpArgb(0x17FFFFFF, accent, hover));
            }
            case "outline" -> {
                if (hover > 0.01f) VeloDraw.fillRounded(context, x, y, w, h, r, Math.round(hover * 0x22) << 24 | (accent & 0xffffff));
                VeloDraw.strokeRounded(context, x, y, w, h, r,
                        VeloAnim.lerpArgb(0x40FFFFFF, accent, hover));
            }
            default -> { /* words / underline: no background */ }
        }

        int pad = boxed ? 14 : 0;
        int inner = w - pad * 2 - badgeW;
        // Unboxed rows slide up to 8 pixels on hover toward the text's side: rightward for left
        // alignment, leftward for right. Boxed and centred rows stay put.
        int slide = (boxed || align.equals("center")) ? 0 : Math.round(hover * 8.0F) * (align.equals("right") ? -1 : 1);
        int tx = switch (align) {
            case "center" -> x + pad + (inner - labelW) / 2;
            case "right" -> (boxed ? x + w - pad - badgeW - labelW : x + w - 12 - labelW) + slide;
            default -> x + pad + slide;
        };

        // Alignment arrow on hover.
        if (!boxed && !align.equals("center") && hover > 0.02F) {
            // The arrow fades in with hover and uses the accent text color for its RGB.
            int a = Math.round(hover * 255);
            boolean right = align.equals("right");
            class_2561 arrow = MenuKit.uiBold(right ? "‹" : "›");
            int ax = right ? tx + labelW + 4 : tx - 10;
            MenuKit.text(context, renderer, arrow, ax, ty + Math.round((fontH - 8.0F) / 2.0F), (a << 24) | (MenuKit.accentText() & 0xffffff));
        }

        // The label's shadow and glow, tinted by the look's accent (falling back to the current accent).
        int glowColor = look.accent >= 0 ? look.accent : (accent & 0xffffff);
        // Example: glow 50 at no hover gives 0.5 × 0.55 = 0.275. Full hover gives 0.5.
        float glow = look.glow / 100.0F * (0.55F + 0.45F * hover);
        drawLabel(context, renderer, label, tx, ty, labelScale, color, look.shadow, glow, glowColor);
        if (style.equals("underline")) {
            int lw = Math.round(labelW * (0.25F + 0.75F * hover));
            int lx = align.equals("center") ? tx + (labelW - lw) / 2 : (align.equals("right") ? tx + labelW - lw : tx);
            context.method_25294(lx, Math.round(ty + fontH + 2.0F), lx + lw, Math.round(ty + fontH + 3.0F),
                    VeloAnim.lerpArgb(accent & 0x00ffffff | 0x66000000, accent, hover));
        }
        if (row.badge() != null) {
            class_2561 badge = MenuKit.mono(row.badge());
            int bh = large ? 12 : 10;
            int bx = tx + labelW + 8;
            if (align.equals("right") && !boxed) bx = tx - 8 - (MenuKit.width(renderer, badge) + 8);
            int bw = MenuKit.width(renderer, badge) + 8;
            int by = Math.round(ty + (fontH - bh) / 2.0F);
            VeloDraw.fillRounded(context, bx, by, bw, bh, 3, accent);
            MenuKit.text(context, renderer, badge, bx + 4, by + (bh - 6) / 2, MenuKit.onAccent());
        }
    }

    /**
     * Draw a label with the look's presence: a soft glow (faint copies offset in a ring,
     * tinted by the glow color) and a drop shadow in the color's own alpha.
     */
    private static void drawLabel(class_332 context, class_327 renderer,
            class_2561 label, int x, int y, float labelScale, int color,
            boolean shadow, float glow, int glowRgb) {
        context.method_51448().pushMatrix();
        context.method_51448().translate(x, y);
        context.method_51448().scale(labelScale, labelScale);
        // Glow offsets stay in pixel space at any scale.
        if (glow > 0.01F) {
            // Glow alpha scales with the label color's alpha. Example: 0.275 × 0x30 = 13.2,
            // truncated to 13, times 255/255 gives 13.
            int alpha = (int) (glow * 0x30) * (color >>> 24 & 0xff) / 255;
            if (alpha > 0) {
                // Eight directions at two radii give sixteen faint copies per label.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    for (float r : new float[]{1.2F, 2.4F}) {
                        context.method_51448().pushMatrix();
                        // Offsets are divided by labelScale, so a label drawn at scale 2 still
                        // gets a ring of 1.2 and 2.4 screen pixels.
                        context.method_51448().translate((float) Math.cos(a) * r / labelScale, (float) Math.sin(a) * r / labelScale);
                        MenuKit.text(context, renderer, label, 0, 0, alpha << 24 | glowRgb);
                        context.method_51448().popMatrix();
                    }
                }
            }
        }
        if (shadow) {
            context.method_51448().pushMatrix();
            context.method_51448().translate(1.0f / labelScale * 1.2f, 1.0f / labelScale * 1.2f);
            // The shadow is black with alpha 0x90 scaled by the label's own alpha, offset 1.2
            // screen pixels down and right.
            MenuKit.text(context, renderer, label, 0, 0, (0x90 * (color >>> 24 & 0xff) / 255) << 24);
            context.method_51448().popMatrix();
        }
        MenuKit.text(context, renderer, label, 0, 0, color);
        context.method_51448().popMatrix();
    }

    /** A rounded icon button (footer) with a hover ring. */
    private static void drawIconButton(class_332 context, int x, int y, int size, String icon, float hover, boolean active) {
        VeloDraw.fillRounded(context, x, y, size, size, 5,
                VeloAnim.lerpArgb(0x14FFFFFF, 0x26FFFFFF, hover));
        VeloDraw.strokeRounded(context, x, y, size, size, 5,
                VeloAnim.lerpArgb(0x17FFFFFF, MenuKit.accent(), hover));
        int inner = Math.round(size * 0.55F);
        MenuKit.icon(context, icon, x + (size - inner) / 2, y + (size - inner) / 2, inner,
                active ? -3552815 : -10066322);
    }

    /**
     * The same object is passed to EmoteFigure.draw on every frame the card shows an emote.
     */
    private static final Object STORE_CARD_FIGURE = new Object();

    /** The Store card: an emote preview for sale, or the featured cosmetics collection. */
    private static void drawStoreCard(class_332 context, class_327 renderer, int x, int y, int w, int h, float hover) {
        MenuKit.panel(context, x, y, w, h, 8);
        if (hover > 0.01F) VeloDraw.strokeRounded(context, x, y, w, h, 8, VeloAnim.lerpArgb(0x17FFFFFF, MenuKit.accent(), hover));

        VeloDraw.fillRounded(context, x + 6, y + 6, h - 12, h - 12, 5, MenuKit.accent() & 0x00ffffff | 0x2e000000);
        List<EmoteCatalog.EmoteType> forSale = EmoteCatalog.forSale();
        if (!forSale.isEmpty()) {
            // A different emote every six seconds.
            EmoteCatalog.EmoteType featured = forSale.get((int) (System.currentTimeMillis() / 6000 % forSale.size()));
            // The figure is drawn between method_44379, called with the icon box's corners, and
            // the matching method_44380 call.
            context.method_44379(x + 6, y + 6, x + h - 6, y + h - 6);
            EmoteFigure.draw(context, STORE_CARD_FIGURE, featured.id(),
                    x + h / 2F, y + h - 7, (h - 14) / 34F, featured.accent());
            context.method_44380();
            MenuKit.text(context, renderer, MenuKit.mono("NEW: EMOTES"), x + h + 2, y + 8, -4413697);
            MenuKit.text(context, renderer, MenuKit.fit(renderer, MenuKit.uiBold(featured.name() + " and more"), w - h - 8), x + h + 2, y + 18, -1186074);
            return;
        }
        MenuKit.icon(context, "store", x + 6 + (h - 12 - 12) / 2, y + 6 + (h - 12 - 12) / 2, 12, MenuKit.accentText());
        MenuKit.text(context, renderer, MenuKit.mono("NEW IN STORE"), x + h + 2, y + 8, -4413697);
        // Shows the featured cosmetic's name with " collection", or a fixed line when WingsManager
        // has none featured.
        String featured = WingsManager.featured().map(c -> c.name() + " collection").orElse("Wings, cloaks and auras");
        MenuKit.text(context, renderer, MenuKit.fit(renderer, MenuKit.uiBold(featured), w - h - 8), x + h + 2, y + 18, -1186074);
    }
}
