/*
 * A clickable store tile for one pet item that runs the supplied open action on click. Each render
 * eases a hover value, draws the card frame, draws the pet preview clipped inside the tile and
 * raised by the frame's lift, then labels the tile with its name, price and a state.
 */
package net.bravovan.velo.dev.pets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;
import net.bravovan.velo.client.gui.widget.StoreCard;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.network.StoreClient;

/** A pet tile that runs its open action when clicked. */
@Environment(EnvType.CLIENT)
final class VeloPetCard extends class_339 {

    private final CosmeticsCatalog.Item item;
    private final Runnable onOpen;
    /**
     * Kept across renders so the hover animation moves gradually toward 1 when hovered and 0
     * otherwise.
     */
    private float hover;

    VeloPetCard(int width, int height, CosmeticsCatalog.Item item, Runnable onOpen) {
        super(0, 0, width, height, class_2561.method_43470(item.name()));
        this.item = item;
        this.onOpen = onOpen;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // The doubled flag is ignored, so a double click opens just as a single one does.
        onOpen.run();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        hover = VeloAnim.step(hover, method_49606() ? 1f : 0f, 0.096F);
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        int accent = PetStore.accent(item);
        int lift = StoreCard.frame(context, x, y, w, h, hover, accent);
        // The model, clipped to the tile and lifted with the hover.
        int area = h - 38;
        // With w=100 and h=138, area is 100 and size is min(96, 96)=96, centred with a 2-pixel
        // margin on each side.
        int size = Math.min(w - 4, area - 4);
        context.method_44379(x + 1, y - lift + 1, x + w - 1, y - lift + area - 1);
        PetPreviews.draw(context, PetStore.petId(item), x + (w - size) / 2, y - lift + (area - size) / 2, size);
        // Ends the clip opened above; without it, later drawing would stay confined to the tile.
        context.method_44380();
        String id = PetStore.petId(item);
        // "With you" wins over "Owned"; a pet that is neither gets a null state.
        String state = id.equals(PetsModule.pet()) ? "With you" : (StoreClient.owns(item.id()) ? "Owned" : null);
        StoreCard.info(context, class_310.method_1551().field_1772, x, y, w, h, lift,
                "Pet", accent, item.name(), state, PetStore.price(item));
    }

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_6381.field_33788, method_25369());
    }
}
