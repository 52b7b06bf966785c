/*
 * Draws one wing as a clickable store card and runs the given callback when it is clicked. Each
 * frame it eases a hover value, gets the lift from StoreCard.frame, places a bobbing 4:3 preview
 * above the 38px info bar and hands name, collection label, ownership state and price to
 * StoreCard.info. The static helpers expose the same preview and accent lookups to other code.
 */
package net.bravovan.velo.client.gui.widget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.bravovan.velo.client.cosmetics.wings.WingsManager;
import net.bravovan.velo.client.network.StoreClient;

/** A single wing in the store grid: a 4:3 preview that lifts + zooms on hover,
 *  a bar naming the wing beneath it plus its price. Click runs the open callback. */
@Environment(EnvType.CLIENT)
public final class VeloWingCard extends class_339 {
    private final WingsManager.WingType type;
    private final Runnable onOpen;
    private final int accent;
    /**
     * Resolved once in the constructor, so an existing card keeps its accent even if the wing's
     * accent changes later.
     */
    private final float phase;
    private float hover;

    public VeloWingCard(int width, int height, WingsManager.WingType type, Runnable onOpen) {
        super(0, 0, width, height, class_2561.method_43470(type.name()));
        this.type = type;
        this.onOpen = onOpen;
        this.accent = accentFor(type.id());
        // Uses the same formula as the bodywear card: 0..255 divided by 40 gives roughly one sine
        // period of offset.
        this.phase = (type.id().hashCode() & 0xFF) / 40f;
    }

    /** A wing's preview picture. */
    public static class_2960 previewImage(String wingId) {
        return WingsManager.previewTexture(wingId);
    }

    /** Per-wing accent colour, with a default for unknown wings. */
    public static int accentFor(String wingId) {
        // An unknown id gives an empty Optional. So does a known wing whose accent is null,
        // because map turns a null result into empty. Both cases get the default colour.
        return WingsManager.type(wingId).map(WingsManager.WingType::accent).orElse(0xFFFF4D4D);
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        onOpen.run();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        class_310 client = class_310.method_1551();
        class_327 text = client.field_1772;
        hover = VeloAnim.step(hover, method_49606() ? 1f : 0f, 0.096f);

        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        int lift = StoreCard.frame(context, x, y, w, h, hover, accent);

        // Picture area above the 38px info bar, with a small gap
        int picH = h - 38 - 4;
        float drift = (float) Math.sin(System.currentTimeMillis() / 900.0 + phase) * 2f;
        float scale = 1f + 0.06f * hover;
        // Picks the widest 4:3 box that fits both w-10 and picH, then scales it up by as much as
        // 6% with hover; drawH follows by integer division.
        int drawW = Math.round(Math.min(w - 10, (picH * 4) / 3f) * scale);
        int drawH = (drawW * 3) / 4;
        int drawX = x + (w - drawW) / 2;
        int drawY = y - lift + 3 + (picH - drawH) / 2 + Math.round(drift);

        class_2960 preview = previewImage(type.id());
        // If there is no preview texture, only the frame and the info bar are drawn.
        if (preview != null) {
            context.method_25302(class_10799.field_56883, preview, drawX, drawY, 0f, 0f,
                    drawW, drawH, drawW, drawH, drawW, drawH);
        }

        // The single equipped id is checked first, so an equipped wing shows "Equipped" rather
        // than "Owned".
        String state = type.id().equals(WingsManager.equippedId()) ? "Equipped"
                : WingsManager.owns(type.id()) ? "Owned" : null;
        // A null or blank collection gives just "Wings". Otherwise the collection's display name
        // is used, or the raw collection id when no collection matches, e.g. "Wings · x".
        String kicker = type.collection() == null || type.collection().isBlank() ? "Wings"
                : "Wings · " + WingsManager.collection(type.collection())
                        .map(WingsManager.Collection::name).orElse(type.collection());
        StoreCard.info(context, text, x, y, w, h, lift, kicker, accent, type.name(), state,
                StoreClient.price(type.itemId(), type.price()));
    }

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_6381.field_33788, method_25369());
    }
}
