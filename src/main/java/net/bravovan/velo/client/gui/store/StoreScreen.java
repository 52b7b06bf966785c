/*
 * Builds and paints a tabbed cosmetics store inside a VeloWindow: the header tabs pick either a
 * built-in Page or an addon ExtraPage, and layoutContent rebuilds that page's widgets from
 * scratch. The tab choice lives in the static fields page and extraPage, so it carries over
 * between StoreScreen instances, and the static show methods set it before the next layout.
 * Featured and Bundles place widgets at stored spots in a VeloScrollRegion and reapply those spots
 * after each scroll, while the category pages use an equal-tile grid. Backdrops are painted in the
 * content layer before the widgets; hero copy, headings and rows are painted in the overlay layer
 * after them. Header chips are measured right-to-left while rendering, and headerClick hit-tests
 * the positions saved there.
 */
package net.bravovan.velo.client.gui.store;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.bravovan.velo.client.cosmetics.aura.AuraManager;
import net.bravovan.velo.client.cosmetics.killfx.KillFxManager;
import net.bravovan.velo.client.cosmetics.wear.WearManager;
import net.bravovan.velo.client.cosmetics.wings.WingsManager;
import net.bravovan.velo.client.cosmetics.wings.WingsPreview;
import net.bravovan.velo.client.economy.CurrencyManager;
import net.bravovan.velo.client.emotes.EmoteCatalog;
import net.bravovan.velo.client.gui.CapeEquipScreen;
import net.bravovan.velo.client.gui.VeloBadge;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.DrawnCard;
import net.bravovan.velo.client.gui.widget.EntityPreviewWidget;
import net.bravovan.velo.client.gui.widget.StoreCard;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloAuraCard;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloEmoteCard;
import net.bravovan.velo.client.gui.widget.VeloKillFxCard;
import net.bravovan.velo.client.gui.widget.VeloScrollRegion;
import net.bravovan.velo.client.gui.widget.VeloStoreItemTile;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.widget.VeloWearCard;
import net.bravovan.velo.client.gui.widget.VeloWingCard;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.store.StoreCatalog;
import net.bravovan.velo.client.store.StoreCategory;
import net.bravovan.velo.client.store.StoreItem;

/**
 * Velo Store window: a Featured page with a rotating wings hero and scrolling shelves,
 * grids for each cosmetic category, Bundles, Velo+, and tabs registered by addons.
 * The Cloaks tab keeps its Discord-link flow.
 */
@Environment(EnvType.CLIENT)
public final class StoreScreen extends VeloWindow {
    /**
     * Order must match the Page enum: headerTab returns page.ordinal() and selectHeaderTab indexes
     * Page.values() with the tab index, so a tab added here without a matching constant, or out of
     * order, opens the wrong page. Addon tabs are appended after these entries.
     */
    private static final String[] TABS =
            {"Featured", "Wings", "Cloaks", "Auras", "Emotes", "Kill FX", "Bodywear", "Bundles", "Velo+"};

    /** One addon-registered storefront tab. */
    @Environment(EnvType.CLIENT)
    private record ExtraPage(String label, String badge, CardFactory cards) {}

    /** Builds an addon tab's cards at the given tile size. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface CardFactory {
        /**
         * Called again on every layoutContent pass while the addon tab is open. It receives tileW
         * and tileH from layoutGrid (minimum tile 150), and each returned widget is registered and
         * added as one grid row.
         */
        java.util.List<class_339> cards(class_437 parent, int width, int height);
    }

    /**
     * Static, so registrations are shared by every StoreScreen. The list index is the addon tab's
     * offset after TABS, and extraPage stores that index. Nothing is ever removed.
     */
    private static final List<ExtraPage> EXTRA_PAGES = new ArrayList<>();
    /** The addon page being shown, or -1 for a built-in page. */
    private static int extraPage = -1;

    /** Registers an addon storefront tab. */
    public static void registerPage(String label, String badge, CardFactory cards) {
        // Registering the same label twice gives two tabs; showPage then lands on the later one,
        // because its loop keeps the last match.
        EXTRA_PAGES.add(new ExtraPage(label, badge, cards));
    }

    /**
     * Constants mirror TABS one for one; PLUS is the last built-in index.
     */
    @Environment(EnvType.CLIENT)
    private enum Page { FEATURED, WINGS, CAPES, AURAS, EMOTES, KILLFX, WEAR, BUNDLES, PLUS }
    /**
     * Static, so reopening the store returns to the last built-in page. It only applies while
     * extraPage is negative.
     */
    private static Page page = Page.FEATURED;
    /**
     * Null after every layoutContent until a page builds one; the PLUS page never does, which is
     * why the scroll and overlay code checks for null first.
     */
    private VeloScrollRegion region;

    /** Opens the store on the Velo+ tab. */
    public static void showPlus() {
        // extraPage is cleared first because shownPage and headerTab both prefer an addon tab
        // whenever extraPage is not negative; setting page alone would not change the visible tab.
        extraPage = -1;
        page = Page.PLUS;
    }

    /** Opens the store on the Cloaks tab. */
    public static void showCapes() {
        extraPage = -1;
        page = Page.CAPES;
    }

    /** Opens the store on the Bundles tab. */
    public static void showBundles() {
        extraPage = -1;
        page = Page.BUNDLES;
    }

    /** Scrolls the current page, for the guided tour. */
    public void scrollForTour(double amount) {
        // Routes through this screen's own scroll override so the region scrolls and then re-lays
        // out, just as a real wheel move does. The pointer position is placed 20 pixels inside the
        // region's left edge and 20 above the content bottom.
        if (region != null) method_25401(region.x() + 20, contentBottom() - 20, 0.0D, amount);
    }

    /** Opens the first bundle's screen, for the guided tour. */
    public void openFirstBundleForTour() {
        // Nothing happens when there are no bundles.
        if (!StoreItems.bundles().isEmpty()) {
            field_22787.method_1507(new BundleScreen(this, StoreItems.bundles().get(0)));
        }
    }

    /**
     * Same pattern as showPlus: drop any addon tab, then pick the built-in page.
     */
    public static void showEmotes() {
        extraPage = -1;
        page = Page.EMOTES;
    }

    public static void showKillFx() {
        extraPage = -1;
        page = Page.KILLFX;
    }

    public static void showAuras() {
        extraPage = -1;
        page = Page.AURAS;
    }
    /**
     * Set by layoutGrid or layoutCapes for the grid currently shown. The scroll override reuses
     * them to re-run region.layoutGrid, and the overlay passes them to the grid scrollbar.
     */
    private int columns = 1;
    private int tileW, tileH;

    // hero
    private static final long HERO_SECONDS = 4L;
    /**
     * Spacing in pixels between tiles, shelf cards and the two promo cards.
     */
    private static final int GAP = 10;
    /**
     * Side of each square hero thumbnail. thumbsX, renderHero and the click override all derive
     * the thumbnail stack from it, so they stay aligned.
     */
    private static final int THUMB = 34;
    // Key the hero preview tags its wings with.
    private final int heroKey = -500;
    /**
     * Recomputed by layoutFeatured to a value between 130 and 200. Backdrop height, hero text
     * capacity, button row, thumbnail centring and thumbnail hit-testing all read it. The 200 here
     * only applies before the first Featured layout.
     */
    private int heroH = 200;

    /**
     * y is measured from the top of the scrolling page, not from the screen; the overlay adds
     * region.pageTop(). note is drawn in grey after the title when it is not null.
     */
    @Environment(EnvType.CLIENT)
    private record Heading(int y, String title, String note) {}
    /**
     * Cleared and refilled by layoutFeaturedPage and emptied by layoutBundles; only drawn while
     * one of those two pages is shown.
     */
    private final List<Heading> headings = new ArrayList<>();

    // Featured / Bundles page positions, reapplied on scroll
    private int[][] pageSpots;
    /**
     * Total height of the positioned page content. It is passed with pageSpots to
     * region.layoutPositioned on layout and after every scroll.
     */
    private int pageHeight;

    // header: coins balance, free coins, locker, Discord, owner - laid out right-to-left
    private int coinsX, coinsW, lockerX, lockerW, ownerX, ownerW;
    /** The Discord invite opened from the header. */
    private static final String DISCORD_INVITE = "https://discord.example/invite";
    /**
     * A discordW of 0 means the chip was hidden on the last header render, and headerClick then
     * ignores it.
     */
    private int discordX, discordW;
    /**
     * The free-coins chip sits directly left of the coins pill; clicks on either open the
     * buy-coins screen.
     */
    private int freeX, freeW;

    public StoreScreen(class_437 parent) {
        // The window is created at 920 by 580; the page layouts size themselves from contentWidth
        // and contentBottom, not from these numbers directly.
        super(class_2561.method_43470("Store"), 920, 580);
        returnTo(parent);
        WingsManager.load();
    }

    /** The featured collection's pairs, or every pair on sale when there is none. */
    private static List<WingsManager.WingType> featuredWings() {
        // Uses the featured collection's pairs when one exists and its list is not empty;
        // otherwise all wings for sale. For example, a featured collection whose inCollection list
        // is empty is dropped by the filter, so forSale is used.
        return WingsManager.featured()
                .map(c -> WingsManager.inCollection(c.id()))
                .filter(l -> !l.isEmpty())
                .orElseGet(WingsManager::forSale);
    }

    /** The pair to celebrate: the pinned one if still featured, else the live rotation. */
    private WingsManager.WingType heroWings() {
        // Null only when both the featured list and the fallback list are empty; callers such as
        // the preview lambda and the Try on button check for it.
        List<WingsManager.WingType> sale = featuredWings();
        if (sale.isEmpty()) return null;
        // A pin is honoured only while its id is still in the list; if that pair leaves, rotation
        // resumes even though pinnedHero keeps the old id.
        if (pinnedHero != null) {
            for (WingsManager.WingType type : sale) if (type.id().equals(pinnedHero)) return type;
        }
        // Each pair shows for HERO_SECONDS seconds in turn. Example: at 1,000,012 ms, 1000 seconds
        // divided by 4 gives 250, and 250 mod 3 pairs selects index 1. The result changes with the
        // clock, so every caller gets whichever pair is current.
        return sale.get((int) ((System.currentTimeMillis() / 1000 / HERO_SECONDS) % sale.size()));
    }
    /**
     * Instance field, so a new StoreScreen starts unpinned. It is set by the thumbnail click
     * handler and never cleared.
     */
    private String pinnedHero;   // set by clicking a thumbnail; null = auto-rotate

    /**
     * The window's content is treated as ready only once StoreClient reports that the catalog is
     * loaded.
     */
    @Override protected boolean contentReady() { return StoreClient.catalogLoaded(); }

    @Override protected String[] headerTabs() {
        // With no addon tabs the shared TABS array itself is returned, not a copy.
        if (EXTRA_PAGES.isEmpty()) return TABS;
        // Addon labels follow the built-in ones in registration order, so tab index TABS.length +
        // i is addon page i.
        String[] all = java.util.Arrays.copyOf(TABS, TABS.length + EXTRA_PAGES.size());
        for (int i = 0; i < EXTRA_PAGES.size(); i++) all[TABS.length + i] = EXTRA_PAGES.get(i).label();
        return all;
    }

    @Override protected int headerTab() {
        // An extraPage past the end of the list falls back to the built-in page's index instead of
        // pointing at a missing tab.
        return extraPage >= 0 && extraPage < EXTRA_PAGES.size()
                ? TABS.length + extraPage : page.ordinal();
    }

    @Override protected void selectHeaderTab(int index) {
        // Tab indexes past the built-ins select an addon page; the built-in page stays as it was,
        // so it comes back when the addon tab is left.
        if (index >= TABS.length) extraPage = index - TABS.length;
        else {
            extraPage = -1;
            page = Page.values()[index];
        }
        // Relayout runs right away so the new tab's widgets replace the old ones.
        layoutContent();
    }

    @Override protected String headerTabBadge(int index) {
        // Only addon tabs can carry a badge; null means no badge for the built-in tabs.
        return index >= TABS.length ? EXTRA_PAGES.get(index - TABS.length).badge() : null;
    }

    /** The built-in page being shown, or null while an addon tab is open. */
    private static Page shownPage() {
        // Unlike headerTab this does not check the upper bound: any extraPage of 0 or more counts
        // as an addon tab here.
        return extraPage >= 0 ? null : page;
    }

    /** Shows the addon tab with this label. */
    public static void showPage(String label) {
        // An unknown label leaves the current tab unchanged. It does not relayout; the change
        // shows on the next layoutContent.
        for (int i = 0; i < EXTRA_PAGES.size(); i++) {
            if (EXTRA_PAGES.get(i).label().equals(label)) extraPage = i;
        }
    }

    @Override
    protected void renderHeaderExtras(class_332 ctx, int mouseX, int mouseY) {
        // Every chip is 18 pixels tall and centred in a 30-pixel header band, so y is windowY + 6.
        // headerClick repeats this formula and must stay in step with it.
        int h = 18, y = windowY + (30 - h) / 2;

        // coins balance pill - click to buy more
        class_2561 balance = MenuKit.uiBold(balanceText());
        class_2561 plus = MenuKit.uiBold("+");
        // Width is 22 for the coin icon area, the balance text, 8 of spacing, the plus sign and 8
        // of padding. Example: a 40-pixel balance and a 6-pixel plus give 22 + 40 + 8 + 6 + 8 =
        // 84.
        coinsW = 22 + field_22793.method_27525(balance) + 8 + field_22793.method_27525(plus) + 8;
        // The chips are laid out right to left; each following chip takes the previous x, minus an
        // 8-pixel gap, minus its own width.
        coinsX = headerRight() - coinsW;
        boolean coinsHot = MenuKit.inside(mouseX, mouseY, coinsX, y, coinsW, h);
        // A corner radius of h / 2 (9 pixels) rounds the ends fully into a pill; the fill and
        // stroke alpha rise while hovered.
        VeloDraw.fillRounded(ctx, coinsX, y, coinsW, h, h / 2, coinsHot ? 0x33F7C04A : 0x1FF7C04A);
        VeloDraw.strokeRounded(ctx, coinsX, y, coinsW, h, h / 2, coinsHot ? 0xA0F7C04A : 0x59F7C04A);
        StoreCard.coin(ctx, coinsX + 11f, y + h / 2f, 5f);
        // (h - 8) / 2 = 5 centres an 8-pixel text line inside the 18-pixel chip; the same offset
        // is used for every chip label.
        MenuKit.text(ctx, field_22793, balance, coinsX + 22, y + (h - 8) / 2, 0xFFFFD56A);
        MenuKit.text(ctx, field_22793, plus, coinsX + coinsW - 8 - field_22793.method_27525(plus), y + (h - 8) / 2, MenuKit.accentText());

        // free coins - pulses while login or quest rewards are claimable
        int ready = readyRewards();
        // The label switches to a count as soon as readyRewards finds anything claimable.
        class_2561 free = MenuKit.uiBold(ready > 0 ? "★ " + ready + " ready" : "★ Free coins");
        freeW = 8 + field_22793.method_27525(free) + 8;
        freeX = coinsX - 8 - freeW;
        boolean freeHot = MenuKit.inside(mouseX, mouseY, freeX, y, freeW, h);
        if (ready > 0) {
            // Sine of time in quarter-second units, shifted into 0 to 1, so the fill swings
            // between the two golds roughly every 1.6 seconds; hovering replaces it with the solid
            // lighter gold.
            float pulse = (float) (0.5 + 0.5 * Math.sin(System.nanoTime() / 250_000_000D));
            VeloDraw.fillRounded(ctx, freeX, y, freeW, h, 6, freeHot ? 0xFFFFD56A : lerpArgb(0xFFF7C04A, 0xFFFFD56A, pulse));
            MenuKit.text(ctx, field_22793, free, freeX + 8, y + (h - 8) / 2, 0xFF1A1406);
        } else {
            VeloDraw.fillRounded(ctx, freeX, y, freeW, h, 6, freeHot ? 0x33F7C04A : 0x1AF7C04A);
            VeloDraw.strokeRounded(ctx, freeX, y, freeW, h, 6, 0x59F7C04A);
            MenuKit.text(ctx, field_22793, free, freeX + 8, y + (h - 8) / 2, 0xFFFFD56A);
        }

        // my locker - opens the cosmetics locker
        class_2561 mine = MenuKit.ui("My Locker");
        lockerW = 22 + field_22793.method_27525(mine) + 8;
        // Placed left of the free-coins chip using that chip's freshly computed x, so the chips
        // must be measured in this order.
        lockerX = freeX - 8 - lockerW;
        // Icon only when the label would run into the tab row.
        if (lockerX < headerTabsEnd() + 10) { mine = class_2561.method_43473(); lockerW = 26; lockerX = freeX - 8 - lockerW; }
        boolean mineHot = MenuKit.inside(mouseX, mouseY, lockerX, y, lockerW, h);
        VeloDraw.fillRounded(ctx, lockerX, y, lockerW, h, 6, mineHot ? 0x1AFFFFFF : 0x0DFFFFFF);
        VeloDraw.strokeRounded(ctx, lockerX, y, lockerW, h, 6, mineHot ? 0x38FFFFFF : 0x17FFFFFF);
        MenuKit.icon(ctx, "cosmetics", lockerX + 8, y + 4, 10, mineHot ? 0xFFEDE6E6 : 0xFFB3A8A9);
        MenuKit.text(ctx, field_22793, mine, lockerX + 22, y + (h - 8) / 2, mineHot ? 0xFFEDE6E6 : 0xFFB3A8A9);

        // Discord - only shown when it fits left of the locker without reaching the tabs.
        class_2561 disc = MenuKit.uiBold("Discord");
        discordW = 22 + field_22793.method_27525(disc) + 8;
        discordX = lockerX - 8 - discordW;
        // Hiding sets the width to 0 and moves discordX onto lockerX, so the owner chip, placed
        // from discordX, sits directly left of the locker instead of leaving a gap.
        if (discordX < headerTabsEnd() + 10) {
            discordW = 0; discordX = lockerX;
        } else {
        boolean discHot = MenuKit.inside(mouseX, mouseY, discordX, y, discordW, h);
        VeloDraw.fillRounded(ctx, discordX, y, discordW, h, 6, discHot ? 0xFF6B77F5 : 0xFF5865F2);
        MenuKit.icon(ctx, "link", discordX + 8, y + 4, 10, 0xFFFFFFFF);
        MenuKit.text(ctx, field_22793, disc, discordX + 22, y + (h - 8) / 2, 0xFFFFFFFF);
        }

        // owner panel - owners only
        ownerW = 0;
        if (StoreClient.isOwner()) {
            class_2561 owner = MenuKit.ui("Owner panel");
            ownerW = 22 + field_22793.method_27525(owner) + 8;
            // Positioned from discordX, which already accounts for a hidden Discord chip.
            ownerX = discordX - 8 - ownerW;
            // Icon only when the label would run into the tab row.
            if (ownerX < headerTabsEnd() + 10) {
                owner = class_2561.method_43473(); ownerW = 26; ownerX = discordX - 8 - ownerW;
            }
            boolean ownHot = MenuKit.inside(mouseX, mouseY, ownerX, y, ownerW, h);
            VeloDraw.fillRounded(ctx, ownerX, y, ownerW, h, 6, ownHot ? 0x1AFFFFFF : 0x0DFFFFFF);
            VeloDraw.strokeRounded(ctx, ownerX, y, ownerW, h, 6, ownHot ? 0x38FFFFFF : 0x17FFFFFF);
            MenuKit.icon(ctx, "settings", ownerX + 8, y + 4, 10, ownHot ? 0xFFEDE6E6 : 0xFFB3A8A9);
            MenuKit.text(ctx, field_22793, owner, ownerX + 22, y + (h - 8) / 2, ownHot ? 0xFFEDE6E6 : 0xFFB3A8A9);
        }
    }

    /** Left edge of the header chip row. */
    @Override
    protected int headerExtrasLeft() {
        // lockerX is still 0 until the header has rendered once, so a 320-pixel estimate from the
        // right edge is used until then. Once set, the locker's left edge is returned even when
        // Discord or owner chips are drawn further left.
        return lockerX > 0 ? lockerX : headerRight() - 320;
    }

    @Override
    protected boolean headerClick(int mouseX, int mouseY) {
        // Hit-tests the positions stored by the last renderHeaderExtras; 18 must match the chip
        // height there.
        int y = windowY + (30 - 18) / 2;
        // The balance pill and the free-coins chip lead to the same buy-coins screen.
        if (MenuKit.inside(mouseX, mouseY, coinsX, y, coinsW, 18) || MenuKit.inside(mouseX, mouseY, freeX, y, freeW, 18)) {
            field_22787.method_1507(new BuyCoinsScreen(this));
            return true;
        }
        if (MenuKit.inside(mouseX, mouseY, lockerX, y, lockerW, 18)) {
            field_22787.method_1507(new CapeEquipScreen(this));
            return true;
        }
        // Width checks stop hidden chips from matching, because a zero-width hidden chip still has
        // a stored x.
        if (discordW > 0 && MenuKit.inside(mouseX, mouseY, discordX, y, discordW, 18)) {
            VeloUi.openUrl(DISCORD_INVITE);
            return true;
        }
        if (ownerW > 0 && MenuKit.inside(mouseX, mouseY, ownerX, y, ownerW, 18)) {
            field_22787.method_1507(new OwnerScreen(this));
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // layout
    // ------------------------------------------------------------------

    @Override
    protected void layoutContent() {
        // Each layout starts over: the region is dropped so a page that builds no scroll list,
        // such as PLUS, leaves it null.
        method_37067();
        region = null;
        // Background data refresh.
        StoreClient.refresh(false, null);
        int cx = contentX();
        int y = contentY();
        int cw = contentWidth();
        // The addon branch is taken only for a valid index; otherwise the switch on page runs,
        // matching headerTab's fallback.
        if (extraPage >= 0 && extraPage < EXTRA_PAGES.size()) {
            CardFactory factory = EXTRA_PAGES.get(extraPage).cards();
            // layoutGrid computes tileW, tileH and the region before running this callback, so the
            // factory receives the final tile size and region.addRow has a region to use.
            layoutGrid(cx, y, cw, () -> {
                for (class_339 card : factory.cards(this, tileW, tileH)) {
                    method_25429(card);
                    region.addRow(card);
                }
            }, 150);
            return;
        }
        switch (page) {
            case FEATURED -> layoutFeatured(cx, y, cw);
            // Each grid page uses a minimum tile width of 150; the lambda only creates, registers
            // and adds cards, and layoutGrid positions them afterwards.
            case WINGS -> layoutGrid(cx, y, cw, () -> {
                for (WingsManager.WingType type : WingsManager.forSale()) {
                    VeloWingCard card = new VeloWingCard(tileW, tileH, type,
                            () -> field_22787.method_1507(new WingDetailScreen(this, type)));
                    method_25429(card);
                    region.addRow(card);
                }
            }, 150);
            case CAPES -> layoutCapes(cx, y, cw);
            case AURAS -> layoutGrid(cx, y, cw, () -> {
                for (AuraManager.AuraType type : AuraManager.catalog()) {
                    // An item is listed if it is for sale or already owned, so owners still see
                    // items that have left the store.
                    if (!type.inStore() && !AuraManager.owns(type.id())) continue;
                    VeloAuraCard card = new VeloAuraCard(tileW, tileH, type,
                            () -> field_22787.method_1507(new AuraDetailScreen(this, type)));
                    method_25429(card);
                    region.addRow(card);
                }
            }, 150);
            case EMOTES -> layoutGrid(cx, y, cw, () -> {
                for (EmoteCatalog.EmoteType type : EmoteCatalog.catalog()) {
                    if (!type.inStore() && !EmoteCatalog.owns(type.id())) continue;
                    VeloEmoteCard card = new VeloEmoteCard(tileW, tileH, type,
                            () -> field_22787.method_1507(new EmoteDetailScreen(this, type)));
                    method_25429(card);
                    region.addRow(card);
                }
            }, 150);
            case KILLFX -> layoutGrid(cx, y, cw, () -> {
                for (KillFxManager.KillFxType type : KillFxManager.catalog()) {
                    if (!type.inStore() && !KillFxManager.owns(type.id())) continue;
                    VeloKillFxCard card = new VeloKillFxCard(tileW, tileH, type,
                            () -> field_22787.method_1507(new KillFxDetailScreen(this, type)));
                    method_25429(card);
                    region.addRow(card);
                }
            }, 150);
            case WEAR -> layoutGrid(cx, y, cw, () -> {
                // Filtered into a separate list first so it can be sorted before any cards are
                // made.
                java.util.List<WearManager.WearType> shown = new java.util.ArrayList<>();
                for (WearManager.WearType type : WearManager.all()) {
                    if (!type.inStore() && !WearManager.owns(type.id())) continue;
                    shown.add(type);
                }
                // Group by slot, then by name.
                shown.sort(java.util.Comparator
                        .comparingInt((WearManager.WearType t) -> WearManager.SLOTS.indexOf(t.slot()))
                        .thenComparing(WearManager.WearType::name));
                for (WearManager.WearType type : shown) {
                    VeloWearCard card = new VeloWearCard(tileW, tileH, type,
                            () -> field_22787.method_1507(new WearDetailScreen(this, type)));
                    method_25429(card);
                    region.addRow(card);
                }
            }, 150);
            case BUNDLES -> layoutBundles(cx, y, cw);
            case PLUS -> layoutPlus(cx, y, cw);
        }
    }

    /**
     * Left edge of the thumbnail column, 14 pixels in from the content's right edge. Example: cx 0
     * and cw 800 give 752.
     */
    private int thumbsX(int cx, int cw) {
        return cx + cw - 14 - THUMB;
    }

    /** Width of the hero's wing preview. */
    private int previewW(int cw) {
        // Proportional to the window, capped at 300.
        return Math.min(300, cw * 34 / 100);
    }

    /** The wing preview's left edge - just left of the stacked pair thumbnails. */
    private int previewX(int cx, int cw) {
        // The preview ends 10 pixels left of the thumbnails. Example: cw 800 gives previewW
        // min(300, 272) = 272 and previewX 752 - 10 - 272 = 470; at cw 1000 the width caps at 300
        // and previewX is 952 - 10 - 300 = 642.
        return thumbsX(cx, cw) - 10 - previewW(cw);
    }

    /** Featured page: the wings hero with its preview and buttons, then the scrolling
     *  shelves below it. */
    private void layoutFeatured(int cx, int top, int cw) {
        // The hero takes two fifths of the available height, clamped to 130..200. Example: 400
        // available gives 160, 600 gives 200 and 250 gives 130.
        int avail = contentBottom() - top;
        // heroH has to be set here before heroButtonsY and heroLines run, since both read it.
        heroH = Math.max(130, Math.min(200, avail * 2 / 5));
        // Shelves begin 12 pixels under the hero.
        int latestY = top + heroH + 12;
        // The preview sits 6 pixels below the top and is 12 pixels shorter than the hero. Its
        // wings and fallback image are given as lambdas instead of fixed values, so each request
        // reads heroWings again and follows the rotation or a pin.
        method_37063(new EntityPreviewWidget(previewX(cx, cw), top + 6, previewW(cw), heroH - 12)
                .wings(() -> {
                    WingsManager.WingType hero = heroWings();
                    return hero == null ? null : new WingsPreview.Tag(
                            new WingsManager.Worn(hero.id(), WingsManager.settings(hero.id())),
                            WingsPreview.Showcase.FLY, heroKey);
                })
                .spin(20f, 150f)
                .noStage()
                // Still image of the hero pair as the preview's fallback.
                .fallbackImage(() -> heroWings() == null
                        ? null : VeloWingCard.previewImage(heroWings().id())));
        // Hero buttons sized to their labels, below the copy.
        int tx = cx + 18;
        // tx (cx + 18) is the hero text's left edge; renderHero uses the same value, so the
        // buttons line up under the copy.
        int by = heroButtonsY(top, cx, cw);
        class_2561 go = class_2561.method_43470("Shop the collection");
        // The padding of 28 here and 26 on Try on, with the 6-pixel gap, are repeated in
        // renderHero to place the price after the buttons; a change to either must be copied
        // there.
        int goW = field_22793.method_27525(go) + 28;
        VeloButton shop = new VeloButton(tx, by, goW, 20, go, b -> {
            // Switching to WINGS here needs no extraPage reset, because this button only exists
            // while the Featured page is shown.
            page = Page.WINGS;
            restartPageIn();
            layoutContent();
        });
        shop.primary();
        method_37063(shop);
        // "Try on" opens the pair currently on the hero.
        class_2561 fit = class_2561.method_43470("Try on");
        method_37063(new VeloButton(tx + goW + 6, by, field_22793.method_27525(fit) + 26, 20, fit, b -> {
            // The hero is looked up at click time, so the button opens whichever pair is showing
            // at that moment, or does nothing if none is.
            WingsManager.WingType now = heroWings();
            if (now != null) field_22787.method_1507(new WingDetailScreen(this, now));
        }));
        // Everything below the hero scrolls together in one region.
        layoutFeaturedPage(cx, latestY, cw);
    }

    /** The Featured page's scroll list: welcome gift, browse shortcuts, daily picks, bundles,
     *  Velo+ and coins, then the aura, emote and cloak shelves. */
    private void layoutFeaturedPage(int cx, int top, int cw) {
        // All y values here are offsets from the top of the scrolling page. Each widget's spot is
        // recorded through addRegionRow, and region.layoutPositioned applies the spots and the
        // final height at the end.
        headings.clear();
        region = new VeloScrollRegion(cx, top, cw, contentBottom() - top);
        // Widths are split from the region's viewport width rather than cw.
        int uw = region.viewportWidth();
        List<int[]> spots = new ArrayList<>();
        int y = 6, headH = 18;

        // Welcome gift banner, only while the gift is on.
        if (StoreClient.welcomeGift()) {
            // The banner is 46 pixels tall; advancing 60 leaves a 14-pixel gap before Browse.
            addRegionRow(giftBanner(uw, 46), spots, cx, y); y += 60;
        }

        // Browse - big category shortcuts.
        Object[][] shelves = {
                {"wings", "Wings", WingsManager.forSale().size(), Page.WINGS},
                {"capes", "Cloaks", (int) StoreCatalog.byCategory(StoreCategory.CAPES).stream()
                        .filter(StoreItem::inStore).count(), Page.CAPES},
                {"bolt", "Auras", AuraManager.forSale().size(), Page.AURAS},
                {"emotes", "Emotes", EmoteCatalog.forSale().size(), Page.EMOTES}};
        headings.add(new Heading(y, "Browse", null)); y += headH;
        // Four cards share the width with three gaps. Example: uw 700 gives (700 - 30) / 4 = 167
        // per card.
        int dw = (uw - 3 * GAP) / 4;
        for (int i = 0; i < shelves.length; i++) {
            Object[] s = shelves[i];
            // Each entry is icon, label, count and target page; the counts are taken once, when
            // the page is laid out.
            addRegionRow(browseCard((String) s[0], (String) s[1], (Integer) s[2], (Page) s[3], dw, 34),
                    spots, cx + i * (dw + GAP), y);
        }
        y += 34 + 18;

        // Daily picks - up to four of today's rotation.
        List<String> pickIds = StoreItems.dailyPicks();
        if (!pickIds.isEmpty()) {
            headings.add(new Heading(y, "Daily picks",
                    "refreshes in " + StoreItems.countdown(StoreItems.dailyEndsAt())));
            y += headH;
            int cols = 4;
            // Example with uw 700: pw = (700 - 30) / 4 = 167 and ph = 167 * 3 / 4 + 38 = 163. A
            // pick whose card comes back null leaves its column empty rather than shifting the
            // others.
            int pw = (uw - (cols - 1) * GAP) / cols;
            int ph = pw * 3 / 4 + 38;   // art plus the card footer
            // Only the first four picks are shown, even if more are returned.
            for (int i = 0; i < pickIds.size() && i < cols; i++) {
                class_339 card = StoreItems.card(this, pickIds.get(i), pw, ph);
                if (card != null) addRegionRow(card, spots, cx + i * (pw + GAP), y);
            }
            y += ph + 18;
        }

        // Bundles - up to three, linking out to the full page.
        List<StoreClient.Bundle> bundles = StoreItems.bundles();
        if (!bundles.isEmpty()) {
            headings.add(new Heading(y, "Bundles", "Whole sets for less"));
            // Right-aligned on the heading row: its x is the page's right edge minus linkWidth,
            // the same width link() gives the card.
            addRegionRow(link("All bundles", Page.BUNDLES), spots, cx + uw - linkWidth("All bundles"), y);
            y += headH;
            // Three columns with two gaps. Example: uw 700 gives 226. Featured bundle tiles use
            // BUNDLE_H, which is short enough to get the side-by-side art layout.
            int bw = (uw - 2 * GAP) / 3;
            for (int i = 0; i < Math.min(3, bundles.size()); i++) {
                addRegionRow(bundleCard(bundles.get(i), bw, BUNDLE_H), spots, cx + i * (bw + GAP), y);
            }
            y += BUNDLE_H + 18;
        }

        // Velo+ banner, with the Velo Coins card beside it when there is room.
        boolean coinsBeside = uw >= 480;
        int coinsW = coinsBeside ? Math.min(250, uw * 2 / 5) : 0;
        int plusW = uw - (coinsBeside ? coinsW + GAP : 0);
        addRegionRow(plusBanner(plusW, PLUS_H), spots, cx, y);
        if (coinsBeside) {
            addRegionRow(coinsCard(coinsW, PLUS_H), spots, cx + plusW + GAP, y);
        }
        y += PLUS_H + 18;

        // Shelf columns are clamped to 3..6 for tiles of about 120 pixels. Example: uw 700 gives
        // 710 / 130 = 5 columns of (700 - 40) / 5 = 132. Each shelf shows only its first cols
        // items.
        int cols = Math.max(3, Math.min(6, (uw + GAP) / (120 + GAP)));
        int tw = (uw - (cols - 1) * GAP) / cols;

        // Auras - one shelf deep; "All auras" opens the full page.
        List<AuraManager.AuraType> auras = AuraManager.forSale();
        if (!auras.isEmpty()) {
            headings.add(new Heading(y, "Auras", "Animated effects around you"));
            addRegionRow(link("All auras", Page.AURAS), spots, cx + uw - linkWidth("All auras"), y);
            y += headH;
            // The same height formula as layoutGrid: tw 132 gives 165 + 10 = 175.
            int th = tw * 5 / 4 + 10;
            for (int i = 0; i < auras.size() && i < cols; i++) {
                AuraManager.AuraType type = auras.get(i);
                addRegionRow(new VeloAuraCard(tw, th, type,
                        () -> field_22787.method_1507(new AuraDetailScreen(this, type))), spots, cx + i * (tw + GAP), y);
            }
            y += th + 18;
        }

        // Emotes - one shelf deep; "All emotes" opens the full page.
        List<EmoteCatalog.EmoteType> emotes = EmoteCatalog.forSale();
        if (!emotes.isEmpty()) {
            headings.add(new Heading(y, "Emotes", "Hold B in game - with particles and sounds"));
            addRegionRow(link("All emotes", Page.EMOTES), spots, cx + uw - linkWidth("All emotes"), y);
            y += headH;
            int th = tw * 5 / 4 + 10;
            for (int i = 0; i < emotes.size() && i < cols; i++) {
                EmoteCatalog.EmoteType type = emotes.get(i);
                addRegionRow(new VeloEmoteCard(tw, th, type,
                        () -> field_22787.method_1507(new EmoteDetailScreen(this, type))), spots, cx + i * (tw + GAP), y);
            }
            y += th + 18;
        }

        // Cloaks - the animated capes row.
        List<StoreItem> capes = StoreCatalog.byCategory(StoreCategory.CAPES).stream().filter(StoreItem::inStore).toList();
        if (!capes.isEmpty()) {
            headings.add(new Heading(y, "Animated cloaks", null));
            addRegionRow(link("All cloaks", Page.CAPES), spots, cx + uw - linkWidth("All cloaks"), y);
            y += headH;
            // Same sizing as layoutCapes. Example: tw 132 gives iconH 158 - 38 = 120 and iconS
            // 140; the row then advances by 140 + 38 + 8 = 186.
            int iconH = tw * 6 / 5 - 38;
            int iconS = iconH + 20;
            for (int i = 0; i < capes.size() && i < cols; i++) {
                StoreItem item = capes.get(i);
                addRegionRow(new VeloStoreItemTile(0, 0, tw, iconS, item,
                        () -> field_22787.method_1507(new StoreItemDetailScreen(this, item))), spots, cx + i * (tw + GAP), y);
            }
            y += iconS + 38 + 8;
        }

        // Saved on the instance so the scroll override can reapply the same spots after each
        // scroll.
        pageSpots = spots.toArray(new int[0][]);
        pageHeight = y;
        region.layoutPositioned(pageSpots, pageHeight);
    }

    /** Adds a widget to both the registry and the scroll list, remembering its position. */
    private void addRegionRow(class_339 widget, List<int[]> spots, int x, int y) {
        // The widget is added to the region and its spot to the list in the same step, so the nth
        // spot always belongs to the nth row added here.
        method_25429(widget);
        region.addRow(widget);
        spots.add(new int[] {x, y});
    }

    private int linkWidth(String label) {
        // The label with its chevron, plus 4 pixels; link() sizes the card with this same value,
        // so the right alignment matches.
        return field_22793.method_27525(MenuKit.uiBold(label + "  ›")) + 4;
    }

    /** A right-aligned "All x ›" section link that navigates to its page. */
    private DrawnCard link(String label, Page target) {
        class_2561 text = MenuKit.uiBold(label + "  ›");
        // The card is 12 pixels tall and its text goes from the accent colour to white as hover
        // rises; a click switches page and relays out the screen.
        return new DrawnCard(linkWidth(label), 12, label, (ctx, x, yy, ww, hh, hover) ->
                MenuKit.text(ctx, field_22793, text, x, yy + 2, VeloAnim.lerpArgb(MenuKit.accentText(), 0xFFFFFFFF, hover)),
                () -> { page = target; restartPageIn(); layoutContent(); });
    }

    /** A "Browse" shortcut card: icon + label + item count + chevron, jumping to its page. */
    private DrawnCard browseCard(String icon, String label, int count, Page target, int width, int height) {
        // The icon sits on a 22-pixel rounded square, with the label on the first line and the
        // item count on the second.
        return new DrawnCard(width, height, label, (ctx, x, yy, ww, hh, hover) -> {
            VeloDraw.fillRounded(ctx, x, yy, ww, hh, 6, VeloAnim.lerpArgb(0xFF141011, 0xFF1A1516, hover));
            VeloDraw.strokeRounded(ctx, x, yy, ww, hh, 6, VeloAnim.lerpArgb(0x10FFFFFF, 0x26FFFFFF, hover));
            VeloDraw.fillRounded(ctx, x + 7, yy + (hh - 22) / 2, 22, 22, 5, 0xFF1E1819);
            MenuKit.icon(ctx, icon, x + 12, yy + (hh - 12) / 2, 12, 0xFFB3A8A9);
            MenuKit.text(ctx, field_22793, MenuKit.uiBold(label), x + 36, yy + 8, 0xFFEDE6E6);
            MenuKit.text(ctx, field_22793, MenuKit.small(count + " ITEMS"), x + 36, yy + 20, 0xFF8E8384);
            // right chevron
            int cx = x + ww - 13, cy = yy + hh / 2;
            int chev = VeloAnim.lerpArgb(0xFF8E8384, 0xFFEDE6E6, hover);
            // Two three-pixel diagonals drawn one pixel at a time converge toward cy, giving a
            // small right-pointing chevron.
            for (int d = 0; d < 3; d++) {
                ctx.method_25294(cx + d, cy - 3 + d, cx + d + 1, cy - 3 + d + 1, chev);
                ctx.method_25294(cx + d, cy + 3 - d, cx + d + 1, cy + 3 - d + 1, chev);
            }
        }, () -> { page = target; restartPageIn(); layoutContent(); });
    }

    /**
     * Below the 110-pixel threshold in paintBundle, so Featured bundle tiles put art beside the
     * text, while the Bundles page's 132-pixel tiles stack it.
     */
    private static final int BUNDLE_H = 74;

    /** A bundle tile: art of its items, name, count, the bundle price + saving,
     *  or "Owned" once the whole bundle is in the collection. */
    private DrawnCard bundleCard(StoreClient.Bundle bundle, int width, int height) {
        return new DrawnCard(width, height, bundle.name(), (ctx, x, y, w, h, hover) -> {
            // Hover lifts the tile a little and casts a shadow.
            int lift = Math.round(2 * hover);
            // An empty bundle passes an empty id instead of calling get(0) on an empty list.
            int tint = StoreItems.accent(bundle.items().isEmpty() ? "" : bundle.items().get(0));
            if (hover > 0.01f) {
                VeloDraw.shadow(ctx, x, y - lift, w, h, 8, 12, 5,
                        VeloUi.withAlpha(0xFF000000, Math.round(0x90 * hover)));
            }
            VeloDraw.fillRounded(ctx, x, y - lift, w, h, 8, 0xFF15151B);
            VeloDraw.fillRoundedGradient(ctx, x, y - lift, w, h, 8,
                    VeloUi.withAlpha(tint, 0x22 + Math.round(0x14 * hover)), 0x00191920);
            VeloDraw.strokeRounded(ctx, x, y - lift, w, h, 8,
                    VeloAnim.lerpArgb(0x17FFFFFF, 0x40FFFFFF, hover));
            paintBundle(ctx, bundle, x, y - lift, w, h);
        }, () -> field_22787.method_1507(new BundleScreen(this, bundle)));
    }

    /** Bundle art in one of two layouts: a tall tile stacks the art above the name;
     *  a short one puts the art beside the name. */
    private void paintBundle(class_332 ctx, StoreClient.Bundle bundle, int x, int y, int w, int h) {
        // One to three art slots are used. An empty bundle still reserves one slot, but the loops
        // draw nothing because they also stop at items.size().
        List<String> items = bundle.items();
        int n = Math.max(1, Math.min(3, items.size()));
        int pad = 8, gap = 5;
        boolean stacked = h >= 110;
        int tx, nameY, tw;
        if (stacked) {   // art on top, text below
            // Art size is the smaller of an equal share of the width and h - 46, with a floor of
            // 16. Example: w 226, h 132, three items give min(66, 86) = 66, a row 208 wide and
            // startX x + 9.
            int size = Math.max(16, Math.min((w - 2 * pad - (n - 1) * gap) / n, h - 46));
            int rowW = n * size + (n - 1) * gap;
            int startX = x + (w - rowW) / 2;
            for (int i = 0; i < n && i < items.size(); i++)
                StoreItems.drawArt(ctx, items.get(i), startX + i * (size + gap), y + pad, size);
            // Any items beyond the three drawn are counted on a +N chip at the art row's right
            // end.
            moreBadge(ctx, items.size() - n, startX + rowW, y + pad);
            tx = x + pad + 2; nameY = y + pad + size + 8;
            tw = w - 2 * pad - 4;
        } else {   // art left, text right
            // Side layout: the art fills the height minus padding. Example: h 74 gives 58-pixel
            // art; with two items the text starts at x + 8 + 126 + 6 = x + 140, and at w 226 tw is
            // 218 - 140 = 78.
            int size = Math.max(16, h - 2 * pad);
            for (int i = 0; i < n && i < items.size(); i++)
                StoreItems.drawArt(ctx, items.get(i), x + pad + i * (size + gap), y + pad, size);
            moreBadge(ctx, items.size() - n, x + pad + n * (size + gap) - gap, y + pad);
            tx = x + pad + n * (size + gap) + 6;
            // Centres a 34-pixel block of name, count and chip; h 74 puts the name at y + 20.
            nameY = y + (h - 34) / 2;
            tw = (x + w - pad) - tx;
        }
        MenuKit.text(ctx, field_22793, MenuKit.fit(field_22793, MenuKit.uiBold(bundle.name()), tw), tx, nameY, 0xFFEDE6E6);
        int sub = nameY + 14;
        class_2561 count = MenuKit.small(items.size() + " ITEMS");
        MenuKit.text(ctx, field_22793, count, tx, sub + 2, 0xFF8E8384);

        int owned = StoreItems.ownedCount(bundle);
        // Stacked tiles right-align the chip to the tile edge; short ones put it under the text.
        int rightX = stacked ? x + w - pad - 2 : tx + tw;
        int chipY = stacked ? sub - 2 : sub + 12;
        // When every item is owned the Owned chip replaces the price and the method returns early.
        if (owned == items.size()) {
            class_2561 label = MenuKit.uiBold("Owned");
            int bw = field_22793.method_27525(label) + 22;
            int bx = stacked ? rightX - bw : tx;
            VeloDraw.fillRounded(ctx, bx, chipY, bw, 13, 6, 0x2A3DDC97);
            MenuKit.icon(ctx, "d_check", bx + 5, chipY + 3, 7, 0xFF3DDC97);
            MenuKit.text(ctx, field_22793, label, bx + 15, chipY + 3, 0xFF3DDC97);
            return;
        }
        // price chip (+ "-x%" chip when the bundle beats its itemized total)
        int separate = StoreItems.separatePrice(bundle);
        // A negative bundle price means no bundle price was set, and the itemized total is shown
        // instead.
        int price = bundle.price() >= 0 ? bundle.price() : separate;
        class_2561 ptext = MenuKit.uiBold(String.format(java.util.Locale.ROOT, "%,d", price));
        // The saving chip needs a set price below the itemized total, so separate is above zero.
        // Example: 1,200 itemized against 1,000 gives 16.7, rounded to -17%.
        class_2561 save = bundle.price() >= 0 && separate > bundle.price()
                ? MenuKit.small("-" + (Math.round(100.0 * (separate - bundle.price()) / separate)) + "%") : null;
        int pw = field_22793.method_27525(ptext) + 20, sw = save == null ? 0 : field_22793.method_27525(save) + 10;
        // The combined width of both chips, used so the stacked layout can right-align them as a
        // pair.
        int total = pw + (save == null ? 0 : sw + 4);
        int bx = stacked ? rightX - total : tx;
        VeloDraw.fillRounded(ctx, bx, chipY, pw, 13, 6, 0x26FFD56A);
        StoreCard.coin(ctx, bx + 7, chipY + 6.5f, 3.4f);
        MenuKit.text(ctx, field_22793, ptext, bx + 13, chipY + 3, 0xFFFFD56A);
        if (save != null) {
            int sx = bx + pw + 4;
            VeloDraw.fillRounded(ctx, sx, chipY, sw, 13, 6, 0x333DDC97);
            MenuKit.text(ctx, field_22793, save, sx + 5, chipY + 4, 0xFF3DDC97);
        }
    }

    /** A small "+N" chip right-aligned at rightX, only when N > 0. */
    private void moreBadge(class_332 ctx, int more, int rightX, int topY) {
        // rightX is the right edge of the art row; the chip is drawn 3 pixels in from it, over the
        // last image.
        if (more <= 0) return;
        class_2561 label = MenuKit.small("+" + more);
        int bw = field_22793.method_27525(label) + 8;
        VeloDraw.fillRounded(ctx, rightX - bw - 3, topY + 3, bw, 11, 5, 0xCC0E0E12);
        MenuKit.text(ctx, field_22793, label, rightX - bw + 1, topY + 5, 0xFFEDE6E6);
    }

    /** Height of the compact promo shelf (Velo+ / Coins). */
    private static final int PLUS_H = 64;

    /** The welcome-gift banner with the offer's end date; opens the Cloaks page. */
    private DrawnCard giftBanner(int width, int height) {
        // The end date comes from welcomeGiftUntil in milliseconds, shown as day and short month
        // in English, in the system time zone. A click opens the Cloaks page.
        return new DrawnCard(width, height, "Welcome gift", (ctx, x, y, w, h, hover) -> {
            VeloDraw.fillRounded(ctx, x, y, w, h, 9, 0xFF16130C);
            VeloDraw.fillRoundedGradient(ctx, x, y, w, h, 9,
                    VeloAnim.lerpArgb(0x40F7C04A, 0x66F7C04A, hover), 0x0016130C);
            VeloDraw.strokeRounded(ctx, x, y, w, h, 9,
                    VeloAnim.lerpArgb(0x70F7C04A, 0xD0F7C04A, hover));
            MenuKit.icon(ctx, "gift", x + 14, y + (h - 16) / 2, 16, 0xFFF7C04A);
            String end = java.time.LocalDate.ofInstant(
                    java.time.Instant.ofEpochMilli(StoreClient.welcomeGiftUntil()),
                    java.time.ZoneId.systemDefault()).format(
                            java.time.format.DateTimeFormatter.ofPattern("d MMM", java.util.Locale.ENGLISH));
            int tx = x + 40;
            MenuKit.text(ctx, field_22793, MenuKit.display("Welcome to Velo 1.0 - pick one cosmetic, free"),
                    tx, y + h / 2 - 11, 0xFFEDE6E6);
            MenuKit.text(ctx, field_22793, MenuKit.ui(
                            "Any cloak, wings, aura or kill effect in the Store. Open it and press Claim free. Until " + end + "."),
                    tx, y + h / 2 + 4, 0xFFB3A8A9);
        }, () -> { page = Page.CAPES; restartPageIn(); layoutContent(); });
    }

    /** Velo+ promo shelf matching the compact Velo Coins card. */
    private DrawnCard plusBanner(int width, int height) {
        return new DrawnCard(width, height, "Velo+", (ctx, x, y, w, h, hover) -> {
            VeloDraw.fillRounded(ctx, x, y, w, h, 9, 0xFF141013);
            VeloDraw.fillRoundedGradient(ctx, x, y, w, h, 9,
                    VeloAnim.lerpArgb(0x40FF2D3C, 0x5CFF2D3C, hover), 0x00141013);
            VeloDraw.strokeRounded(ctx, x, y, w, h, 9, VeloAnim.lerpArgb(0x59FF2D3C, 0xB0FF2D3C, hover));
            // With PLUS_H 64 the logo is 36 pixels; a 12-pixel badge with a plus sign overlaps its
            // lower right corner.
            int mark = h - 28;
            MenuKit.logo(ctx, x + 14, y + (h - mark) / 2, mark);
            VeloDraw.fillRounded(ctx, x + 14 + mark - 9, y + (h + mark) / 2 - 11,
                    12, 12, 4, 0xFFFF2D3C);
            MenuKit.text(ctx, field_22793, MenuKit.uiBold("+"), x + 14 + mark - 6, y + (h + mark) / 2 - 9, 0xFFFFFFFF);
            int tx = x + 14 + mark + 14;
            class_2561 cta = MenuKit.uiBold(StoreClient.plus() ? "You're Velo+" : "Get Velo+");
            int bw = field_22793.method_27525(cta) + 22;
            int bx = x + w - 12 - bw;
            // Both text lines are fitted to the space between the text start and 10 pixels before
            // the button, so a long line cannot run under it.
            int textW = bx - 10 - tx;
            MenuKit.text(ctx, field_22793, MenuKit.fit(field_22793,
                            MenuKit.display("World Hosting, Cloud Sync, Clips Pro"), textW), tx, y + h / 2 - 11, 0xFFEDE6E6);
            MenuKit.text(ctx, field_22793, MenuKit.fit(field_22793,
                            MenuKit.ui("Monthly coins, the + badge and more. Cancel any time."), textW), tx, y + h / 2 + 4, 0xFFB3A8A9);
            // A current subscriber gets a green status chip; everyone else gets the accent button,
            // lightened by up to 10% on hover.
            VeloDraw.fillRounded(ctx, bx, y + (h - 20) / 2, bw, 20, 6,
                    StoreClient.plus() ? 0x263DDC97 : VeloAnim.lerpArgb(MenuKit.accent(), 0xFFFFFFFF, 0.10f * hover));
            MenuKit.text(ctx, field_22793, cta, bx + 11, y + (h - 8) / 2,
                    StoreClient.plus() ? 0xFF3DDC97 : MenuKit.onAccent());
        }, () -> { page = Page.PLUS; restartPageIn(); layoutContent(); });
    }

    /** The Velo Coins card: the first coin packs, opening the buy-coins screen. */
    private DrawnCard coinsCard(int width, int height) {
        return new DrawnCard(width, height, "Velo Coins", (ctx, x, y, w, h, hover) -> {
            MenuKit.panel(ctx, x, y, w, h, 9);
            if (hover > 0.01f) {
                VeloDraw.strokeRounded(ctx, x, y, w, h, 9,
                        VeloAnim.lerpArgb(0x17FFFFFF, 0xA0F7C04A, hover));
            }
            MenuKit.text(ctx, field_22793, MenuKit.uiBold("Velo Coins"), x + 10, y + 8, 0xFFEDE6E6);
            class_2561 free = MenuKit.ui("Free coins  ›");
            MenuKit.text(ctx, field_22793, free, x + w - 10 - field_22793.method_27525(free), y + 8,
                    MenuKit.accentText());
            java.util.List<StoreClient.CoinPack> packs = StoreClient.packs();
            // Without packs, a sign-in hint is drawn in place of the pack boxes.
            if (packs.isEmpty()) {
                MenuKit.text(ctx, field_22793, MenuKit.ui("Sign in to buy coins."), x + 10, y + 30, 0xFF8E8384);
                return;
            }
            int visible = Math.min(3, packs.size());
            int highlighted = 0;
            // The highlight goes to the first of the visible packs with the largest bonus; ties
            // keep the earlier pack.
            for (int i = 0; i < visible; i++) if (packs.get(i).bonus() > packs.get(highlighted).bonus()) highlighted = i;
            // Up to three boxes share the width minus 20 of padding and 6 per gap. Example: w 250
            // with three packs gives (250 - 20 - 12) / 3 = 72.
            int packW = (w - 20 - 6 * (visible - 1)) / visible;
            for (int i = 0; i < visible; i++) {
                StoreClient.CoinPack pack = packs.get(i);
                int px = x + 10 + i * (packW + 6), py = y + 24;
                VeloDraw.fillRounded(ctx, px, py, packW, h - 32, 6, i == highlighted ? 0x1FF7C04A : 0x0DFFFFFF);
                VeloDraw.strokeRounded(ctx, px, py, packW, h - 32, 6, i == highlighted ? 0x80F7C04A : 0x17FFFFFF);
                StoreCard.coin(ctx, px + 9, py + 9.5f, 3.6f);
                MenuKit.text(ctx, field_22793, MenuKit.fit(field_22793,
                                MenuKit.uiBold(String.format(java.util.Locale.ROOT, "%,d", pack.total())), packW - 18),
                        px + 15, py + 6, 0xFFFFD56A);
                MenuKit.text(ctx, field_22793, MenuKit.fit(field_22793, MenuKit.ui(String.format(
                                java.util.Locale.ROOT, "%.2f %s", pack.price(), StoreClient.currency())), packW - 10),
                        px + 6, py + 18, 0xFFB3A8A9);
            }
        }, () -> field_22787.method_1507(new BuyCoinsScreen(this)));
    }

    /** The full Bundles page (reached via "All bundles" or the header tab). */
    private void layoutBundles(int cx, int y, int cw) {
        // Headings are cleared, so the positioned-page overlay draws none here; the empty message
        // is painted by renderContentLayer instead.
        headings.clear();
        region = new VeloScrollRegion(cx, y, cw, contentBottom() - y);
        int uw = region.viewportWidth();
        List<StoreClient.Bundle> bundles = StoreItems.bundles();
        // Three columns from 560 pixels up, otherwise two.
        int cols = uw >= 560 ? 3 : 2;
        int bw = (uw - (cols - 1) * GAP) / cols;
        int bh = 132;
        List<int[]> spots = new ArrayList<>();
        for (int i = 0; i < bundles.size(); i++)
            addRegionRow(bundleCard(bundles.get(i), bw, bh), spots, cx + (i % cols) * (bw + GAP), (i / cols) * (bh + GAP));
        pageSpots = spots.toArray(new int[0][]);
        // Rounds the row count up. Example: four bundles in three columns make two rows, 284
        // pixels; an empty list gives 0.
        pageHeight = bundles.isEmpty() ? 0 : ((bundles.size() + cols - 1) / cols) * (bh + GAP);
        region.layoutPositioned(pageSpots, pageHeight);
    }

    private int heroButtonsY(int top, int cx, int cw) {
        int blockH = heroTextHeight(cx, cw);
        // The text block is centred in the hero and the 20-pixel button row fills its bottom.
        // Example: heroH 200 and a block of 116 put the buttons at top + 138 and the block top at
        // top + 42.
        return top + heroH / 2 + blockH / 2 - 20;
    }

    private int heroTextHeight(int cx, int cw) {
        // Tag row and gap 20, title, 10, 11 per copy line, 12, then 20 for the buttons. Example: a
        // large title and three lines give 20 + 21 + 10 + 33 + 12 + 20 = 116.
        return 20 + heroTitleHeight(cx, cw) + 10 + heroLines(cx, cw).size() * 11 + 12 + 20;
    }

    private int heroTextWidth(int cx, int cw) {
        // From tx to 12 pixels left of the preview, capped at 360. Example: cx 0 and cw 800 give
        // 470 - 12 - 18 = 440, capped to 360.
        return Math.min(previewX(cx, cw) - 12 - (cx + 18), 360);
    }

    private boolean heroTitleLarge(int cx, int cw) {
        WingsManager.Collection collection = WingsManager.featured().orElse(null);
        // The large hero font is used only when the name fits the text width at that size;
        // otherwise the smaller display size is used, and heroTitleHeight and renderHero follow
        // the same choice.
        return field_22793.method_27525(MenuKit.hero(collection == null ? "Wings" : collection.name())) <= heroTextWidth(cx, cw);
    }

    private int heroTitleHeight(int cx, int cw) {
        return heroTitleLarge(cx, cw) ? 21 : 14;
    }

    private List<class_2561> heroLines(int cx, int cw) {
        WingsManager.Collection collection = WingsManager.featured().orElse(null);
        List<class_2561> wrapped = MenuKit.wrap(field_22793, (collection == null ? "" : collection.description() + " ")
                + "Tune each pair's size and flap to your style.", MenuKit::ui, heroTextWidth(cx, cw));
        // Height of the block minus the copy lines; what is left of heroH after 36 pixels of
        // margin decides how many lines fit, up to three. Example: heroH 200 with a large title
        // leaves 200 - 36 - 83 = 81, enough for 3 lines; heroH 130 leaves 11, which is one line.
        int fixedHeight = 20 + heroTitleHeight(cx, cw) + 10 + 12 + 20;
        int available = Math.max(1, heroH - 36 - fixedHeight);
        int capacity = Math.min(3, available / 11);
        int count = Math.max(0, Math.min(capacity, wrapped.size()));
        List<class_2561> lines = new ArrayList<>(wrapped.subList(0, count));
        // When the text is cut short, the next wrapped line is joined onto the last kept line and
        // passed through MenuKit.fit at the text width.
        if (count > 0 && count < wrapped.size()) {
            lines.set(count - 1, MenuKit.fit(field_22793,
                    MenuKit.ui(lines.get(count - 1).getString() + " " + wrapped.get(count).getString()), heroTextWidth(cx, cw)));
        }
        return lines;
    }

    /** Equal-tile grid; {@code fill} adds the page's cards to the region. */
    private void layoutGrid(int cx, int y, int cw, Runnable fill, int minTile) {
        // Columns are clamped to 2..5. Example: cw 800 with minTile 150 gives 810 / 160 = 5, tileW
        // (800 - 8 - 40) / 5 = 150 and tileH 150 * 5 / 4 + 10 = 197.
        columns = Math.max(2, Math.min(5, (cw + GAP) / (minTile + GAP)));
        tileW = (cw - 8 - (columns - 1) * GAP) / columns;
        tileH = tileW * 5 / 4 + 10;
        region = new VeloScrollRegion(cx, y, cw, contentBottom() - y);
        // Runs after the sizes and the region are set, because the fill lambdas read tileW, tileH
        // and region.
        fill.run();
        region.layoutGrid(columns, tileW, tileH, GAP);
    }

    /**
     * Kept per instance; a successful code request sets it, and the Cloaks button and banner
     * change their text to match.
     */
    private String discordCode = "";
    /**
     * Shared by the Cloaks banner and the PLUS page: the Discord, trial and checkout failures all
     * write here, and only a successful Discord code clears it.
     */
    private String discordError = "";
    /**
     * The entry containing %,d is formatted with the monthly coin amount in renderPlus; the others
     * are printed unchanged.
     */
    private static final String[] PLUS_PERKS = {
            "World Hosting: play your world with friends from anywhere, no port forwarding - invite, share a code or go public",
            "Cloud Sync: settings, HUD layouts, profiles, waypoints and keybinds on every PC, with restore points",
            "Clips Pro: a 2-5 minute replay buffer at 1080p60 with sound, auto clips on kills and wins, share links (60 days) and sending to friends",
            "Name Styles: animated gradients, rainbow, glitch and more on your name - in chat, tab list and above your head",
            "Animated custom cloaks: import your own GIF cloak and every Velo player sees it move",
            "Home background: your own picture or animated GIF on the launcher's Home screen instead of the island",
            "%,d Velo Coins every month - spend them on wings, cloaks and auras",
            "The Velo+ badge and the VIP role in the Velo Discord"
    };

    private void layoutCapes(int cx, int y, int cw) {
        // Header: the Discord-link button.
        class_2561 link = class_2561.method_43470(discordCode.isEmpty() ? "Link Discord" : "Copied /link " + discordCode);
        int linkW = field_22793.method_27525(link) + 26;
        // The button is right-aligned at y + 7, inside the 34-pixel banner that renderCapesBanner
        // paints behind it.
        VeloButton linkButton = new VeloButton(cx + cw - 8 - linkW, y + 7, linkW, 20, link, b ->
                StoreClient.discordCode(result -> {
                    // On success the code is read from the result, /link and the code are passed
                    // to the client's field_1774 through method_1455, the code is stored, and the
                    // page is laid out again so the button label changes.
                    String code = result.get("code").getAsString();
                    class_310.method_1551().field_1774.method_1455("/link " + code);
                    discordCode = code;
                    discordError = "";
                    layoutContent();
                }, error -> {
                    discordError = error;
                    layoutContent();
                }));
        method_37063(linkButton);

        // Grid of every cloak in the catalog.
        int tileGap = GAP;
        int top = y + 34 + tileGap;
        // Columns are clamped to 2..6 for tiles of about 118 pixels. Example: cw 800 gives 810 /
        // 128 = 6, tileW (800 - 8 - 50) / 6 = 123, iconSize 147 - 18 = 129 and tileH 167.
        columns = Math.max(2, Math.min(6, (cw + tileGap) / (118 + tileGap)));
        tileW = (cw - 8 - (columns - 1) * tileGap) / columns;
        int iconSize = tileW * 6 / 5 - 38 + 20;
        tileH = iconSize + 38;
        region = new VeloScrollRegion(cx, top, cw, contentBottom() - top);
        // Unlike the Featured cloak shelf, this grid lists every cloak in the category without an
        // inStore filter.
        for (StoreItem item : StoreCatalog.byCategory(StoreCategory.CAPES)) {
            VeloStoreItemTile tile = new VeloStoreItemTile(0, 0, tileW, iconSize, item,
                    () -> field_22787.method_1507(new StoreItemDetailScreen(this, item)));
            method_25429(tile);
            region.addRow(tile);
        }
        region.layoutGrid(columns, tileW, tileH, tileGap);
    }

    private void layoutPlus(int cx, int y, int cw) {
        boolean plus = StoreClient.plus();
        boolean trial = !plus && StoreClient.plusTrialAvailable();
        // Three label states: already subscribed, trial available (only checked when not
        // subscribed), or the monthly price.
        class_2561 cta = class_2561.method_43470(plus ? "You're Velo+"
                : trial ? "Start " + StoreClient.plusTrialDays() + "-day free trial"
                : String.format(java.util.Locale.ROOT, "Subscribe  ·  %.2f %s / month", StoreClient.plusPrice(), StoreClient.currency()));
        // The button fits its label but never exceeds the content width minus 36.
        int btnW = Math.min(cw - 36, field_22793.method_27525(cta) + 34);
        VeloButton subscribe = new VeloButton(cx + 18, contentBottom() - 18 - 22, btnW, 22, cta, b -> {
            // Clicks do nothing for a subscriber. The trial path lays out again on success, and
            // checkout passes the returned URL to VeloUi.openUrl; both paths store errors in
            // discordError for renderPlus.
            if (plus) return;
            if (trial) StoreClient.plusTrial(this::layoutContent,
                    error -> { discordError = error; layoutContent(); });
            else StoreClient.plusCheckout(VeloUi::openUrl,
                    error -> { discordError = error; layoutContent(); });
        });
        if (!plus) subscribe.primary();
        method_37063(subscribe);
        // Yearly checkout sits beside the monthly one when the server sets its price.
        if (!plus && StoreClient.plusYearlyPrice() > 0) {
            class_2561 yearLabel = class_2561.method_43470(String.format(java.util.Locale.ROOT,
                    "Yearly  ·  %.2f %s", StoreClient.plusYearlyPrice(), StoreClient.currency()));
            // Only the space left beside the monthly button is used, and the yearly button is
            // skipped unless more than 60 pixels remain.
            int yearW = Math.min(cw - 36 - btnW - 6, field_22793.method_27525(yearLabel) + 24);
            if (yearW > 60) {
                method_37063(new VeloButton(cx + 18 + btnW + 6, contentBottom() - 18 - 22, yearW, 22,
                        yearLabel, b -> StoreClient.plusCheckout(true, VeloUi::openUrl,
                                error -> { discordError = error; layoutContent(); })));
            }
        }
    }

    // ------------------------------------------------------------------
    // rendering
    // ------------------------------------------------------------------

    @Override
    protected void renderContentLayer(class_332 ctx, int mouseX, int mouseY, float partialTick) {
        int cx = contentX(), cw = contentWidth(), y = contentY();
        // Addon tabs map to WINGS, which falls to the default branch, so they get no backdrop.
        switch (shownPage() == null ? Page.WINGS : page) {
            case FEATURED -> renderHeroBackground(ctx, cx, y, cw);
            case CAPES -> renderCapesBanner(ctx, cx, y, cw);
            case BUNDLES -> {
                if (StoreItems.bundles().isEmpty()) {
                    MenuKit.text(ctx, field_22793, MenuKit.ui("No bundles right now."), cx, y + 4, 0xFF8E8384);
                }
            }
            case PLUS -> renderPlus(ctx, cx, y, cw);
            default -> {
            }
        }
    }

    /** Painted after the widgets, so the hero copy, rows and headings sit above the wing preview. */
    @Override
    protected void renderOverlayLayer(class_332 ctx, int mouseX, int mouseY, float partialTick) {
        // The hero copy is drawn after the widgets so it sits over the wing preview.
        if (shownPage() == Page.FEATURED) renderHero(ctx, contentX(), contentY(), contentWidth(), mouseX, mouseY);
        // Positioned pages draw their own rows and then the headings, clipped to the region at
        // pageTop plus each heading's y, so headings scroll with the rows.
        if (region != null && (shownPage() == Page.FEATURED || shownPage() == Page.BUNDLES)) {
            region.renderRows(ctx, mouseX, mouseY, partialTick);
            region.renderScissorStart(ctx);
            int top = region.pageTop();
            for (Heading heading : headings) {
                class_2561 title = MenuKit.display(heading.title());
                MenuKit.text(ctx, field_22793, title, contentX(), top + heading.y(), 0xFFEDE6E6);
                if (heading.note() != null) {
                    MenuKit.text(ctx, field_22793, MenuKit.ui(heading.note()),
                            contentX() + field_22793.method_27525(title) + 8, top + heading.y() + 1, 0xFF8E8384);
                }
            }
            region.renderScissorEnd(ctx);
            region.renderScrollbarPage(ctx);
        } else if (region != null) {
            region.renderRows(ctx, mouseX, mouseY, partialTick);
            region.renderScrollbarGrid(ctx, columns, tileH, GAP);
        }
    }

    /** Backdrop only - paints before the preview widget so it sits behind the wings. */
    private void renderHeroBackground(class_332 ctx, int cx, int y, int cw) {
        WingsManager.WingType hero = heroWings();
        // The tint comes from the current hero pair's accent, or from the default accent when
        // there is no hero.
        int accent = hero == null ? MenuKit.accent() : VeloWingCard.accentFor(hero.id());
        VeloDraw.fillRounded(ctx, cx, y, cw, heroH, 10, 0xFF131318);
        VeloDraw.fillRoundedGradient(ctx, cx, y, cw, heroH, 10, VeloUi.withAlpha(accent, 0x26), 0x00131318);
        VeloDraw.strokeRounded(ctx, cx, y, cw, heroH, 10, 0x17FFFFFF);
    }

    /** Tag, title, copy, starting price and the pair thumbnails over the hero backdrop. */
    private void renderHero(class_332 ctx, int cx, int y, int cw, int mouseX, int mouseY) {
        WingsManager.WingType hero = heroWings();
        int accent = hero == null ? MenuKit.accent() : VeloWingCard.accentFor(hero.id());
        // The accent is forced opaque and moved 30% toward white, for the tag text.
        int bright = VeloAnim.lerpArgb(accent | 0xFF000000, 0xFFFFFFFF, 0.3f);
        int tx = cx + 18, tw = heroTextWidth(cx, cw);
        // Text block anchored so the title+copy sit mid-height, above the buttons.
        int blockTop = heroButtonsY(y, cx, cw) + 20 - heroTextHeight(cx, cw);
        WingsManager.Collection col = WingsManager.featured().orElse(null);
        Long until = hero == null ? null : hero.availableUntil();
        class_2561 tag = MenuKit.small((col == null ? "New collection" : col.tag()).toUpperCase(java.util.Locale.ROOT));
        int tagW = field_22793.method_27525(tag) + 10;
        VeloDraw.fillRounded(ctx, tx, blockTop, tagW, 11, 3, VeloUi.withAlpha(accent, 0x40));
        MenuKit.text(ctx, field_22793, tag, tx + 5, blockTop + 3, bright);
        // Time left on the hero pair, beside the tag.
        if (until != null) {
            class_2561 ends = MenuKit.mono("Ends in " + StoreItems.countdown(until));
            MenuKit.text(ctx, field_22793, MenuKit.fit(field_22793, ends, tw - tagW - 8),
                    tx + tagW + 8, blockTop + 3, 0xFFB3A8A9);
        }
        String name = col == null ? "Wings" : col.name();
        class_2561 title = heroTitleLarge(cx, cw) ? MenuKit.hero(name) : MenuKit.displayLg(name);
        // The title starts below the 11-pixel tag plus a 9-pixel gap, matching the leading 20 in
        // heroTextHeight.
        int titleY = blockTop + 11 + 9;
        MenuKit.text(ctx, field_22793, MenuKit.fit(field_22793, title, tw), tx, titleY, 0xFFEDE6E6);
        int textY = titleY + heroTitleHeight(cx, cw) + 10;
        List<class_2561> hopeLines = heroLines(cx, cw);
        for (int i = 0; i < hopeLines.size(); i++) {
            MenuKit.text(ctx, field_22793, hopeLines.get(i), tx, textY + i * 11, 0xFFB3A8A9);
        }

        // Lowest price of the featured pairs, inline after the two buttons.
        List<WingsManager.WingType> sale = featuredWings();
        // MAX_VALUE marks an empty list, so no from-price is drawn when nothing is featured.
        int cheapest = Integer.MAX_VALUE;
        for (WingsManager.WingType wt : sale) cheapest = Math.min(cheapest, StoreClient.price(wt.itemId(), wt.price()));
        if (cheapest != Integer.MAX_VALUE) {
            // Recomputes the button row's right edge from the same label widths and paddings used
            // in layoutFeatured.
            int btnRight = tx + field_22793.method_27525(class_2561.method_43470("Shop the collection")) + 28
                    + 6 + field_22793.method_27525(class_2561.method_43470("Try on")) + 26;
            // textY plus the copy lines and 12 lands exactly on the button row, so fy sits 6
            // pixels into the 20-pixel buttons, level with their labels.
            int fx = btnRight + 12, fy = textY + hopeLines.size() * 11 + 12 + 6;
            // Hidden when it would run into the preview.
            class_2561 from = MenuKit.ui("from");
            if (fx + 60 < previewX(cx, cw)) {
                MenuKit.text(ctx, field_22793, from, fx, fy, 0xFF8E8384);
                int coinX = fx + field_22793.method_27525(from) + 9;
                StoreCard.coin(ctx, coinX, fy + 3.5f, 4f);
                MenuKit.text(ctx, field_22793, MenuKit.uiBold(String.format(java.util.Locale.ROOT, "%,d", cheapest)),
                        coinX + 7, fy, 0xFFFFD56A);
            }
        }

        // Thumbnails: a vertical stack at the hero's right edge.
        int vx = thumbsX(cx, cw);
        // n thumbnails with 8-pixel gaps, centred in the hero. Example: three pairs give 118, and
        // heroH 200 puts the first at y + 41. The click override repeats this geometry.
        int stackH = sale.size() * THUMB + Math.max(0, sale.size() - 1) * 8;
        int vy = y + (heroH - stackH) / 2;
        for (int i = 0; i < sale.size(); i++) {
            WingsManager.WingType shown = sale.get(i);
            int ty = vy + i * (THUMB + 8);
            boolean selected = hero != null && shown.id().equals(hero.id());
            boolean hovered = MenuKit.inside(mouseX, mouseY, vx, ty, THUMB, THUMB);
            VeloDraw.fillRounded(ctx, vx, ty, THUMB, THUMB, 6,
                    selected ? 0x1FFFFFFF : hovered ? 0x14FFFFFF : 0x0AFFFFFF);
            VeloDraw.strokeRounded(ctx, vx, ty, THUMB, THUMB, 6,
                    selected ? 0xD0FFFFFF : hovered ? 0x40FFFFFF : 0x17FFFFFF);
            class_2960 still = VeloWingCard.previewImage(shown.id());
            if (still != null) {
                // The image is 28 by 21 (three quarters), inset 3 pixels and centred vertically in
                // the 34-pixel square.
                int iw = THUMB - 6, ih = iw * 3 / 4;
                ctx.method_25302(class_10799.field_56883, still,
                        vx + 3, ty + (THUMB - ih) / 2, 0, 0, iw, ih, iw, ih, iw, ih);
            }
        }
    }

    private void renderCapesBanner(class_332 ctx, int cx, int y, int cw) {
        VeloDraw.fillRounded(ctx, cx, y, cw, 34, 8, 0xFF131318);
        VeloDraw.fillRoundedGradient(ctx, cx, y, cw, 34, 8, 0x335865F2, 0x00131318);
        VeloDraw.strokeRounded(ctx, cx, y, cw, 34, 8, 0x17FFFFFF);
        MenuKit.icon(ctx, "link", cx + 12, y + 11, 12, 0xFF8E9BFF);
        // An error takes priority, then the free-cloak prompt before a code exists, then the
        // instruction with the issued code.
        String note = !discordError.isEmpty() ? discordError
                : discordCode.isEmpty() ? "The Velo Neon cloak is free - link your Discord to get it."
                : "Paste /link " + discordCode + " in the Velo Discord.";
        // Fitted to cw - 160 so the note stops before the Link Discord button on the right.
        MenuKit.text(ctx, field_22793, MenuKit.fit(field_22793, MenuKit.ui(note), cw - 160),
                cx + 32, y + 13, discordError.isEmpty() ? 0xFFEDE6E6 : 0xFFFF7A7E);
    }

    /** Velo+ page: status line and the perk list above the subscribe buttons. */
    private void renderPlus(class_332 ctx, int cx, int y, int cw) {
        int bottom = contentBottom();
        int cardH = bottom - y;
        VeloDraw.fillRounded(ctx, cx, y, cw, cardH, 10, 0xFF141013);
        // The tinted top gradient is at most 140 pixels tall even when the card is taller.
        VeloDraw.fillRoundedGradient(ctx, cx, y, cw, Math.min(140, cardH), 10, 0x40FF2D3C, 0x00141013);
        VeloDraw.strokeRounded(ctx, cx, y, cw, cardH, 10, 0x59FF2D3C);

        int tx = cx + 18, top = y + 18;
        VeloBadge.draw(ctx, tx, top + 4, true);
        MenuKit.text(ctx, field_22793, MenuKit.displayLg("Velo+"), tx + VeloBadge.width(true) + 8, top, 0xFFEDE6E6);
        String state = StoreClient.plus()
                ? "Active until " + java.time.LocalDate.ofInstant(java.time.Instant.ofEpochMilli(StoreClient.plusUntil()),
                java.time.ZoneId.systemDefault())
                : String.format(java.util.Locale.ROOT, "Everything below for %.2f %s a month", StoreClient.plusPrice(), StoreClient.currency());
        MenuKit.text(ctx, field_22793, MenuKit.ui(state), tx, top + 24, StoreClient.plus() ? 0xFF3DDC97 : 0xFFB3A8A9);

        int perkY = top + 44;
        // 10 pixels above the subscribe button, which sits 18 from the bottom and is 22 tall.
        int footerTop = contentBottom() - 18 - 22 - 10;
        for (String perk : PLUS_PERKS) {
            String line = perk.contains("%,d") ? String.format(java.util.Locale.ROOT, perk, StoreClient.plusMonthlyCoins()) : perk;
            List<class_2561> parts = MenuKit.wrap(field_22793, line, MenuKit::ui, cw - 60);
            // Stops at the first perk that would not fit whole; the perks after it are dropped
            // even if a later one is shorter.
            if (perkY + parts.size() * 11 > footerTop) break;   // keep clear of the subscribe button
            VeloDraw.fillRounded(ctx, tx, perkY - 1, 10, 10, 5, 0x33FF2D3C);
            VeloDraw.fillCircle(ctx, tx + 5f, perkY + 4f, 2f, 0xFFFF4D5A);
            for (class_2561 part : parts) {
                MenuKit.text(ctx, field_22793, part, tx + 18, perkY, 0xFFEDE6E6);
                perkY += 11;
            }
            perkY += 5;
        }
        // Errors from the subscribe buttons are shown in the space kept free above them.
        if (!discordError.isEmpty()) {
            MenuKit.text(ctx, field_22793, MenuKit.fit(field_22793, MenuKit.ui(discordError), cw - 36),
                    tx, footerTop, 0xFFFF7A7E);
        }
    }

    /** Login + quest rewards claimable right now - the count on the header's free-coins chip. */
    private static int readyRewards() {
        StoreClient.Rewards r = StoreClient.rewards();
        // No rewards data counts as nothing ready. The login reward adds one and each claimable
        // quest adds one.
        if (r == null) return 0;
        int n = r.loginClaimable() ? 1 : 0;
        for (StoreClient.Quest q : r.quests()) if (q.claimable()) n++;
        return n;
    }

    private static int lerpArgb(int a, int b, float t) {
        return VeloAnim.lerpArgb(a, b, t);
    }

    private static String balanceText() {
        int balance = CurrencyManager.balance();
        // A negative balance is shown as a dash; otherwise digits are grouped with commas, so
        // 12345 becomes 12,345.
        return balance < 0 ? "-" : String.format(java.util.Locale.ROOT, "%,d", balance);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only a scroll the region accepts moves the widgets, and the page is laid out again the
        // way it was built: spots for Featured and Bundles, the stored grid for the rest, which
        // includes addon tabs because shownPage is null there.
        if (region != null && region.scroll(mouseX, mouseY, verticalAmount)) {
            if (shownPage() == Page.FEATURED || shownPage() == Page.BUNDLES) {
                region.layoutPositioned(pageSpots, pageHeight);
            } else {
                region.layoutGrid(columns, tileW, tileH, GAP);
            }
            return true;
        }
        // Anything the region does not take goes to VeloWindow.
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Rebuilds the same thumbnail stack as renderHero from contentY and heroH, so a click hits
        // exactly what was drawn.
        if (shownPage() == Page.FEATURED) {
            List<WingsManager.WingType> sale = featuredWings();
            int cx = contentX(), cw = contentWidth();
            int vx = thumbsX(cx, cw);
            int stackH = sale.size() * THUMB + Math.max(0, sale.size() - 1) * 8;
            int vy = contentY() + (heroH - stackH) / 2;
            for (int i = 0; i < sale.size(); i++) {
                if (MenuKit.inside((int) click.comp_4798(), (int) click.comp_4799(),
                        vx, vy + i * (THUMB + 8), THUMB, THUMB)) {
                    // Pinning overrides the timed rotation in heroWings, and the click is consumed
                    // so no widget under it also reacts.
                    pinnedHero = sale.get(i).id();   // pins this pair on the hero
                    return true;
                }
            }
        }
        return super.method_25402(click, doubled);
    }
}
