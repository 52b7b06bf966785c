/*
 * Shows one wearable in a store window: a spinning player preview on the left, and on the right a
 * slot tag, name, description, a buy/wear/take-off button, optional colour swatches and
 * height/depth sliders. layoutContent builds every widget from the current WearManager and
 * StoreClient state and runs again after each state change, so button labels and captured flags
 * stay current. The render method draws the text column each frame and reads the status field
 * directly. The removal override clears the preview that layout set.
 */
package net.bravovan.velo.client.gui.store;

import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.cosmetics.wear.WearManager;
import net.bravovan.velo.client.gui.CapeEquipScreen;
import net.bravovan.velo.client.gui.widget.EntityPreviewWidget;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloColorSwatches;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.StoreClient;

/** One wearable item. A wearable is one-per-slot, so "Wear it" swaps out whatever the slot held. */
@Environment(EnvType.CLIENT)
public final class WearDetailScreen extends VeloWindow {
    /**
     * Width of the preview column; the info column starts 16 px to its right, so layout and render
     * both compute ix as contentX + 246.
     */
    private static final int PREVIEW_WIDTH = 230;

    /**
     * Looked up by a slot's position in WearManager.SLOTS, so the order here must match that list.
     */
    private static final String[] SLOT_NAMES =
            {"HAT", "EARS", "GLASSES", "MASK", "NECK", "WATCH", "SHOES", "BACK"};

    private final WearManager.WearType type;
    /**
     * Render reads this every frame, so a new message shows without a relayout.
     */
    private String status = "";
    /**
     * True while a purchase request is pending; it blocks further actions and turns the button
     * label into "...".
     */
    private boolean busy;

    public WearDetailScreen(class_437 parent, WearManager.WearType type) {
        super(class_2561.method_43470(type.name()), 600, 380);
        this.type = type;
        returnTo(parent);
    }

    @Override
    protected void layoutContent() {
        method_37067();
        // Puts this item on its slot in the preview while the screen is open; the removal override
        // clears it again.
        WearManager.setPreview(type.slot(), type.id());

        int x = contentX();
        // Back items are shown turned around.
        method_37063(new EntityPreviewWidget(x, contentY(), PREVIEW_WIDTH,
                        contentBottom() - contentY())
                .spin(16F, "back".equals(type.slot()) ? 200F : 20F)
                .fallbackImage((Supplier<class_2960>) () -> WearManager.previewTexture(type.id())));

        int ix = x + PREVIEW_WIDTH + 16;
        int iw = contentX() + contentWidth() - ix;
        // The button callback captures owned and wearing; they stay accurate because every change
        // calls layoutContent, which makes a new button with fresh values.
        boolean owned = WearManager.owns(type.id());
        boolean wearing = type.id().equals(WearManager.equipped(type.slot()));
        int price = StoreClient.price(type.itemId(), type.price());

        VeloButton action = new VeloButton(ix, contentY() + 74, iw, 20,
                class_2561.method_43470(busy ? "..."
                        : wearing ? "Take it off" : owned ? "Wear it" : StoreClient.buyLabel(price)),
                b -> {
                    // Owned items act at once; unowned ones go through a confirmation first, which
                    // calls back into the same action.
                    if (owned) {
                        action(owned, wearing);
                    } else {
                        PurchaseConfirm.ask(this, type.name(), price, () -> action(owned, wearing));
                    }
                });
        if (!wearing) {
            action.primary();
        }
        method_37063(action);

        if (type.tintable()) {
            method_37063(new VeloColorSwatches(ix, contentY() + 124, iw,
                    () -> WearManager.color(type.id()), code -> WearManager.setColor(type.id(), code)));
        }
        if (WearManager.adjustable(type.slot())) {
            // The sliders sit below the swatches when those exist, shifted by the swatch block
            // height plus 10 px; otherwise they take the swatches' place at +124.
            int top = contentY() + 124 + (type.tintable() ? VeloColorSwatches.heightFor(iw) + 10 : 0);
            method_37063(CapeEquipScreen.heightSlider(ix, top, iw, type.id()));
            if (WearManager.depthAdjustable(type.slot())) {
                // The depth slider appears only together with the height slider, one 24 px row
                // beneath it.
                method_37063(CapeEquipScreen.depthSlider(ix, top + 24, iw, type.id()));
            }
        }
    }

    @Override
    public void method_25432() {
        // Undoes the preview set in layoutContent before the superclass handles the same call.
        WearManager.clearPreview();
        super.method_25432();
    }

    private void action(boolean owned, boolean wearing) {
        if (busy) {
            return;
        }
        if (wearing) {
            WearManager.equip(type.slot(), null);
            status = "Taken off";
            layoutContent();
            return;
        }
        if (owned) {
            WearManager.equip(type.slot(), type.id());
            status = "Wearing it - other Velo Client players see it too";
            layoutContent();
            return;
        }
        // Without a connection only the status changes, and render shows it without a relayout.
        if (!StoreClient.connected()) {
            status = "Connect to Velo Network first (in a world with a Microsoft account)";
            return;
        }
        busy = true;
        status = "Buying...";
        layoutContent();
        // Both callbacks clear busy and relayout, so the button leaves "..." whether the purchase
        // succeeds or fails; on success the item is worn straight away.
        StoreClient.buyOrClaim(type.itemId(), () -> {
            busy = false;
            WearManager.equip(type.slot(), type.id());
            status = "It's yours - you're wearing it!";
            layoutContent();
        }, error -> {
            busy = false;
            status = error;
            layoutContent();
        });
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        int ix = contentX() + PREVIEW_WIDTH + 16;
        int iw = contentX() + contentWidth() - ix;
        int y = contentY();
        int accent = type.accent() == null ? 0xFFFF4D4D : type.accent();

        // An unrecognised slot gives indexOf -1, which clamps to 0 and labels the tag HAT.
        int slotIndex = Math.max(0, WearManager.SLOTS.indexOf(type.slot()));
        String tag = "BODYWEAR  ·  " + SLOT_NAMES[slotIndex];
        VeloDraw.fillRounded(context, ix, y, field_22793.method_1727(tag) + 12, 12, 4,
                VeloUi.withAlpha(accent, 208));
        context.method_25303(field_22793, tag, ix + 5, y + 2, 0xFF101014);

        context.method_25303(field_22793, VeloUi.trim(type.name(), iw), ix, y + 18, VeloStyle.text());
        context.method_25303(field_22793,
                VeloUi.trim("One per slot - wear a hat, glasses, a chain, shoes and more at once", iw),
                ix, y + 30, VeloStyle.textFaint());
        // Only the first two wrapped lines are drawn, at y+44 and y+54, keeping them above the
        // button at y+74.
        List<String> lines = VeloUi.wrap(type.description(), iw);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            context.method_25303(field_22793, lines.get(i), ix, y + 44 + i * 10,
                    VeloStyle.textMuted());
        }
        context.method_25303(field_22793, VeloUi.trim(status, iw), ix, contentBottom() - 12,
                VeloStyle.text());
    }
}
