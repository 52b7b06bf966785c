/*
 * A clickable card for one store cloak: a click runs the open callback. Each frame it draws the
 * card frame, a slowly turning cloak when a thumbnail is available, and the info strip with the
 * item's name, its price and an Owned tag. The height is the stage size plus the info strip's
 * fixed height.
 */
package net.bravovan.velo.client.gui.widget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.bravovan.velo.client.cosmetics.CapeThumbnails;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.store.StoreAssets;
import net.bravovan.velo.client.store.StoreItem;
import net.bravovan.velo.client.store.StoreOwnership;

/** A Store cloak card: the cloak turning slowly over a {@code iconSize}-high stage, then name and price. */
@Environment(EnvType.CLIENT)
public final class VeloStoreItemTile extends class_339 {

    private static final int ACCENT = 0xFF7C6BFF;

    private final StoreItem item;
    private final Runnable open;
    /**
     * Creation time, so each tile's idle turn is timed from when that tile was built.
     */
    private final long born = System.nanoTime();
    private float hover;

    public VeloStoreItemTile(int x, int y, int w, int iconSize, StoreItem item, Runnable open) {
        super(x, y, w, iconSize + StoreCard.INFO_H, class_2561.method_43470(item.name()));
        this.item = item;
        this.open = open;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        open.run();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        hover = VeloAnim.step(hover, method_49606() ? 1.0F : 0.0F, 0.12F);
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        // The returned lift is subtracted from the cloak's y and passed to the info strip, so the
        // content moves up together with the card on hover.
        int lift = StoreCard.frame(context, x, y, w, h, hover, ACCENT);
        int stage = h - StoreCard.INFO_H;
        CapeThumbnails.Thumb thumb = StoreAssets.thumbnail(item);
        // With no thumbnail the stage stays empty, but the name and price are still drawn.
        if (thumb != null) {
            float seconds = (System.nanoTime() - born) / 1.0E9F;
            // The cloak is anchored at the card's centre x and 4 pixels above the stage bottom,
            // and is given the stage height less 12 pixels.
            VeloCapeRender.draw(context, thumb.id(), thumb.width(), thumb.height(), x + w / 2.0F, y - lift + stage - 4,
                    stage - 12, VeloCapeRender.idleYaw(seconds, hover));
        }
        // Ownership decides the tag: owned items show "Owned", and all others pass null.
        boolean owned = StoreOwnership.owns(item.id());
        StoreCard.info(context, class_310.method_1551().field_1772, x, y, w, h, lift, "Cloak", ACCENT, item.name(),
                owned ? "Owned" : null, StoreClient.price(item.id(), item.priceCoins()));
    }

    @Override
    protected void method_47399(class_6382 out) {
        out.method_37034(class_6381.field_33788, method_25369());
    }
}
