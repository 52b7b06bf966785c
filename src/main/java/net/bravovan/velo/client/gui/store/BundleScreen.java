/*
 * Shows a store bundle in two parts. The left info column holds a tag with the item count, the
 * name, the description, small icons with owned items marked, a price comparison and the buy
 * button; the right area lays out item cards in a grid. Buying goes through the purchase
 * confirmation into buy, which sends the bundle id with a "bundle:" prefix. After that, buy
 * refreshes the store and rebuilds the layout so ownership and the button label update. busy,
 * status and statusError tie the button state to the status line drawn above the price row.
 */
package net.bravovan.velo.client.gui.store;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.StoreCard;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.StoreClient;

@Environment(EnvType.CLIENT)
public final class BundleScreen extends VeloWindow {
    /**
     * Spacing between cards, both across and down.
     */
    private static final int GAP = 10;
    private final StoreClient.Bundle bundle;
    private String status = "";
    private boolean statusError;
    private boolean busy;

    public BundleScreen(class_437 parent, StoreClient.Bundle bundle) {
        super(class_2561.method_43470(bundle.name()), 760, 440);
        this.bundle = bundle;
        returnTo(parent);
    }

    // The info column on the left: at most 250 wide, or two fifths of the content; the contents take the rest.
    private int infoWidth() { return Math.min(250, contentWidth() * 2 / 5); }

    @Override
    protected void layoutContent() {
        method_37067();
        int cx = contentX(), y = contentY();
        int infoW = infoWidth();

        int owned = StoreItems.ownedCount(bundle);
        // all is true only when every listed item is owned. An empty bundle also counts as fully
        // owned.
        boolean all = owned == bundle.items().size();
        // A negative price means the bundle is not sold as a whole. Then no button is added, and
        // the render shows only the separate total.
        if (bundle.price() >= 0) {
            class_2561 label = class_2561.method_43470(all ? "Owned" : owned > 0 ? "Buy the rest" : "Buy bundle");
            VeloButton buy = new VeloButton(cx, contentBottom() - 24, infoW, 24, label,
                b -> { if (all) buy(); else PurchaseConfirm.ask(this, bundle.name(), Math.max(0, bundle.price()), this::buy); });
            // The button is inactive while a purchase runs and when nothing is left to buy.
            buy.field_22763 = !all && !busy;
            if (!all) buy.primary();
            method_37063(buy);
        }

        // The contents, up to three abreast. Anything that would overflow the bottom is left out.
        int gx = cx + infoW + 20, gw = cx + contentWidth() - gx;
        // Columns are how many 140 px slots fit, clamped to 1..3. For a 450 px area, (450 + 10) /
        // 140 gives 3, and each card is (450 - 20) / 3 = 143 wide.
        int columns = Math.max(1, Math.min(3, (gw + GAP) / 140));
        int cardW = (gw - GAP * (columns - 1)) / columns;
        // The height is the smaller of two values. One is half the area minus a gap, so two rows
        // always fit. The other is a 4:3 art area plus 38 px, which for a 143-wide card is 107 +
        // 38 = 145.
        int cardH = Math.min((contentBottom() - y - GAP) / 2, cardW * 3 / 4 + 38);
        List<String> items = bundle.items();
        for (int i = 0; i < items.size(); i++) {
            class_339 card = StoreItems.card(this, items.get(i), cardW, cardH);
            // Positions come from the index, so a skipped item still leaves its grid cell empty.
            int row = i / columns, cardY = y + row * (cardH + GAP);
            // Cards that cannot be built, or would cross the bottom edge, are dropped.
            if (card == null || cardY + cardH > contentBottom()) continue;
            card.method_46421(gx + (i % columns) * (cardW + GAP));
            card.method_46419(cardY);
            method_37063(card);
        }
    }

    private void buy() {
        if (busy) return;
        busy = true; status = "Buying..."; statusError = false; layoutContent();
        StoreClient.buy("bundle:" + bundle.id(), () -> {
            busy = false;
            status = bundle.name() + " is in your Locker";
            // The refresh rebuilds the layout again when it completes. The immediate rebuild takes
            // the button out of the busy state at once.
            StoreClient.refresh(true, this::layoutContent);
            layoutContent();
        }, error -> { busy = false; status = error; statusError = true; layoutContent(); });
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        int x = contentX(), y = contentY(), w = infoWidth();

        class_2561 tag = MenuKit.small("BUNDLE  \u00b7  " + bundle.items().size() + " ITEMS");
        int tagW = field_22793.method_27525(tag) + 10;
        // Keeps the accent's RGB and replaces its alpha with 0x40.
        VeloDraw.fillRounded(context, x, y, tagW, 11, 3, MenuKit.accent() & 0xFFFFFF | 0x40000000);
        MenuKit.text(context, field_22793, tag, x + 5, y + 3, MenuKit.accentText());
        y += 20;

        class_2561 title = MenuKit.displayLg(bundle.name());
        // If the large title is wider than the column, the smaller display style is used, and
        // whatever is still too wide is then fitted.
        if (field_22793.method_27525(title) > w) title = MenuKit.display(bundle.name());
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, title, w), x, y, 0xFFEDE6E6);
        y += 24;

        List<class_2561> lines = MenuKit.wrap(field_22793, bundle.description(), MenuKit::ui, w);
        // Up to six description lines, 11 px apart.
        for (int i = 0; i < Math.min(6, lines.size()); i++, y += 11)
            MenuKit.text(context, field_22793, lines.get(i), x, y, 0xFFB3A8A9);
        y += 10;

        // The items in it as small icons, with a dot on the ones you own.
        int size = 26, ix = x;
        for (String id : bundle.items()) {
            // Icons stop at the first one that would cross the column's right edge.
            if (ix + size > x + w) break;
            StoreItems.drawArt(context, id, ix, y, size);
            if (StoreItems.owns(id)) VeloDraw.fillCircle(context, ix + size - 4f, y + 4f, 4f, 0xFF3DDC97);
            ix += size + 5;
        }
        y += size + 14;

        // The row above the button: what the contents would have cost on their own, against what the
        // bundle asks.
        int separate = StoreItems.separatePrice(bundle);
        // The price row sits 22 px above the 24 px buy button.
        int py = contentBottom() - 24 - 22;
        if (bundle.price() >= 0) {
            StoreCard.coin(context, x + 5f, py + 4.5f, 5f);
            class_2561 price = MenuKit.displaySm(String.format(Locale.ROOT, "%,d", bundle.price()));
            MenuKit.text(context, field_22793, price, x + 14, py, 0xFFFFD56A);
            int after = x + 14 + field_22793.method_27525(price) + 8;
            // The struck-through total and the saving badge appear only when buying separately
            // costs more. For example, 1,000 against 750 shows "SAVE 25%". Because separate
            // exceeds a price that is at least zero, the division never divides by zero.
            if (separate > bundle.price()) {
                class_2561 was = MenuKit.ui(String.format(Locale.ROOT, "%,d", separate));
                MenuKit.text(context, field_22793, was, after, py + 1, 0xFF8E8384);
                // A one-pixel line across the old total strikes it out.
                context.method_25294(after - 1, py + 4, after + field_22793.method_27525(was) + 1, py + 5, 0xFF8E8384);
                after += field_22793.method_27525(was) + 8;
                class_2561 save = MenuKit.small("SAVE " + Math.round(100.0 * (separate - bundle.price()) / separate) + "%");
                int sw = field_22793.method_27525(save) + 10;
                VeloDraw.fillRounded(context, after, py, sw, 11, 3, 0x333DDC97);
                MenuKit.text(context, field_22793, save, after + 5, py + 3, 0xFF3DDC97);
            }
        } else {
            MenuKit.text(context, field_22793, MenuKit.ui(String.format(Locale.ROOT, "%,d coins for all of it, one by one", separate)), x, py, 0xFFB3A8A9);
        }
        // Status is drawn 14 px above the price row, red after an error and green otherwise.
        if (!status.isEmpty())
            MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.ui(status), w), x, py - 14,
                statusError ? 0xFFFF7A7E : 0xFF3DDC97);
    }
}
