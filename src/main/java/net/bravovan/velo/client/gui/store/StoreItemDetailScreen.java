/*
 * Shows one Store cloak, with a turning preview on the left and its details and a single action
 * button on the right. layoutContent picks the button from ownership. An unowned item gets a buy
 * button that opens PurchaseConfirm, which calls buy(). An owned item gets an equip or take-off
 * button bound to the library copy that inLibrary() finds. buy() calls StoreClient.buyOrClaim and,
 * on success, refreshes the store and then schedules the restore that brings the cloak into the
 * library. Until that copy appears, the equip button stays disabled. The busy and status fields
 * are shared by the handlers and the render pass.
 */
package net.bravovan.velo.client.gui.store;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.cosmetics.CapeDefinition;
import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.cosmetics.CapeThumbnails;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloCapeRender;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.store.StoreAssets;
import net.bravovan.velo.client.store.StoreItem;
import net.bravovan.velo.client.store.StoreOwnership;
import net.bravovan.velo.client.store.StoreRestore;

/**
 * A Store cloak: the cloak turning on the left, its name, description and price on the right.
 * Buying goes through the purchase confirmation; once owned the cloak is brought into the
 * library and can be equipped from here.
 */
@Environment(EnvType.CLIENT)
public final class StoreItemDetailScreen extends VeloWindow {

    /**
     * Width of the preview panel; layout and render both put the info column 16 pixels to its
     * right, so content starting at x has its column at x + 236.
     */
    private static final int PREVIEW_WIDTH = 220;

    private final StoreItem item;
    /**
     * Start time for the preview's idle turn; render derives seconds elapsed from it.
     */
    private final long openedAt = System.nanoTime();
    private String status = "";
    private boolean busy;

    public StoreItemDetailScreen(class_437 parent, StoreItem item) {
        super(class_2561.method_43470(item.name()), 580, 360);
        this.item = item;
        returnTo(parent);
    }

    /** The library copy of this cloak, once it was bought and brought in. */
    private Optional<CapeDefinition> inLibrary() {
        // Finds the first library cloak whose sourceItemId equals this item's id; stays empty
        // until the restore pass has added it.
        return CapeManager.allBundles().values().stream().filter(d -> Objects.equals(d.sourceItemId(), item.id())).findFirst();
    }

    @Override
    protected void layoutContent() {
        method_37067();
        int ix = contentX() + PREVIEW_WIDTH + 16;
        int iw = contentX() + contentWidth() - ix;
        // The button sits 90 pixels down, below the label (y), the name (y + 14), up to four
        // description lines (y + 30 to y + 60) and the "No longer in the Store" note (y + 76).
        int y = contentY() + 90;
        if (!StoreOwnership.owns(item.id())) {
            int price = StoreClient.price(item.id(), item.priceCoins());
            VeloButton buy = new VeloButton(ix, y, iw, 20,
                    class_2561.method_43470(busy ? "..." : StoreClient.buyLabel(price)),
                    b -> PurchaseConfirm.ask(this, item.name(), price, this::buy));
            buy.primary();
            // Inactive when the item has left the Store or a purchase is running.
            buy.field_22763 = item.inStore() && !busy;
            method_37063(buy);
            // Returning here keeps the equip button from being added for an unowned item.
            return;
        }
        Optional<CapeDefinition> cape = inLibrary();
        // Compares the equipped cloak's id to the library copy's id; with nothing equipped, the
        // empty Optional never equals, so worn is false.
        boolean worn = cape.isPresent() && CapeManager.equipped().map(CapeDefinition::id).equals(Optional.of(cape.get().id()));
        VeloButton equip = new VeloButton(ix, y, iw, 20,
                class_2561.method_43470(cape.isEmpty() ? "Bringing it into your Locker..." : worn ? "Take it off" : "Equip"), b -> {
                    if (worn) CapeManager.unequip();
                    else cape.ifPresent(d -> CapeManager.equip(d.id()));
                    status = worn ? "Taken off" : "Equipped";
                    // The worn value is captured at layout time, so rebuilding is what lets the
                    // next click do the opposite.
                    layoutContent();
                });
        equip.primary();
        // Disabled while the library copy is missing, which is when the label says it is being
        // brought in.
        equip.field_22763 = cape.isPresent();
        method_37063(equip);
    }

    private void buy() {
        // Guards against a second confirmation firing while a purchase is still running.
        if (busy) return;
        busy = true;
        status = "Buying...";
        layoutContent();
        StoreClient.buyOrClaim(item.id(), () -> {
            busy = false;
            status = item.name() + " is yours";
            // Owned cloaks are brought into the library by the restore pass.
            StoreClient.refresh(true, () -> {
                // The restore is scheduled only after the refresh finishes, so it sees the new
                // ownership; the layout then reruns to show the equip button.
                StoreRestore.scheduleRestore();
                layoutContent();
            });
            // Runs at once, before the refresh, so the buy button stops showing "..." straight
            // away.
            layoutContent();
        }, error -> {
            busy = false;
            status = error;
            layoutContent();
        });
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        int x = contentX();
        int y = contentY();
        int h = contentBottom() - y;
        VeloDraw.fillRoundedGradient(context, x, y, PREVIEW_WIDTH, h, 10, 0x1A7C6BFF, 0x06FFFFFF);
        CapeThumbnails.Thumb thumb = StoreAssets.thumbnail(item);
        if (thumb != null) {
            // Elapsed seconds drive the idle turn, so the cloak's sway starts from when the screen
            // opened.
            float seconds = (System.nanoTime() - openedAt) / 1.0E9F;
            // The cloak is anchored 24 pixels above the panel bottom and drawn h - 60 tall,
            // centred in the panel.
            VeloCapeRender.draw(context, thumb.id(), thumb.width(), thumb.height(), x + PREVIEW_WIDTH / 2.0F, y + h - 24,
                    h - 60, VeloCapeRender.idleYaw(seconds, 0));
        } else {
            String loading = "Loading...";
            // Centres the text horizontally in the preview panel using its measured width.
            context.method_25303(field_22793, loading, x + (PREVIEW_WIDTH - field_22793.method_1727(loading)) / 2, y + h / 2,
                    VeloStyle.textFaint());
        }
        int ix = x + PREVIEW_WIDTH + 16;
        int iw = contentX() + contentWidth() - ix;
        context.method_25303(field_22793, "CLOAK", ix, y, VeloStyle.textFaint());
        context.method_25303(field_22793, VeloUi.trim(item.name(), iw), ix, y + 14, VeloStyle.text());
        List<String> lines = VeloUi.wrap(item.description(), iw);
        // At most four lines, ending at y + 60, so the text stays above the note and the button.
        for (int i = 0; i < Math.min(4, lines.size()); i++) {
            context.method_25303(field_22793, lines.get(i), ix, y + 30 + i * 10, VeloStyle.textMuted());
        }
        // Shown only when the item is gone from the Store and not owned; owners still get their
        // equip button.
        if (!item.inStore() && !StoreOwnership.owns(item.id())) {
            context.method_25303(field_22793, "No longer in the Store", ix, y + 76, VeloStyle.textMuted());
        }
        context.method_25303(field_22793, VeloUi.trim(status, iw), ix, contentBottom() - 12, VeloStyle.text());
    }
}
