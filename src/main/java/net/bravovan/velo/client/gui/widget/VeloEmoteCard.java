/*
 * Renders one emote as a clickable card: StoreCard draws the frame and caption, a live EmoteFigure
 * plays in the clipped area above the caption, and a click runs the open callback. Ownership and
 * wheel slot are read from EmoteCatalog on every frame, so the state label follows changes without
 * rebuilding the card.
 */
package net.bravovan.velo.client.gui.widget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.bravovan.velo.client.emotes.EmoteCatalog;
import net.bravovan.velo.client.network.StoreClient;

/**
 * One emote tile in the emote list. The frame and caption come from
 * {@link StoreCard}, so the tile matches the Store grid; the preview is a live
 * {@link EmoteFigure}.
 */
@Environment(EnvType.CLIENT)
public final class VeloEmoteCard extends class_339 {
    private final EmoteCatalog.EmoteType type;
    private final Runnable onOpen;

    /** Smoothed 0..1 hover progress. */
    private float hover;

    /**
     * The card is built at 0,0; callers supply only width and height.
     */
    public VeloEmoteCard(int w, int h, EmoteCatalog.EmoteType type, Runnable onOpen) {
        super(0, 0, w, h, class_2561.method_43470(type.name()));
        this.type = type;
        this.onOpen = onOpen;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        onOpen.run();
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float delta) {
        class_327 tr = class_310.method_1551().field_1772;
        hover = VeloAnim.step(hover, method_49606() ? 1.0F : 0.0F, 0.096F);

        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        int accent = type.accent();
        // The bottom 38 px are left for the caption. The lift returned by StoreCard.frame is
        // subtracted from every y below, so the figure and clip rise with the frame.
        int figureH = h - 38;
        int lift = StoreCard.frame(g, x, y, w, h, hover, accent);

        // Scale fits the figure both ways: for h = 120 and w = 60, figureH = 82, giving min(1.8,
        // 2.0) = 1.8.
        float scale = Math.min((figureH - 10) / 40.0f, w / 30.0f);
        g.method_44379(x + 1, y - lift + 1, x + w - 1, y - lift + figureH - 1);
        EmoteFigure.draw(g, this, type.id(), x + w / 2.0f, y - lift + figureH - 5, scale, accent);
        g.method_44380();

        boolean owned = EmoteCatalog.owns(type.id());
        // No state text for unowned emotes; otherwise "On wheel" when the emote has a wheel slot,
        // else "Owned".
        String state = !owned ? null
                : EmoteCatalog.slotOf(type.id()) >= 0 ? "On wheel" : "Owned";
        StoreCard.info(g, tr, x, y, w, h, lift, "Emote", accent, type.name(),
                state, StoreClient.price(type.itemId(), type.price()));
    }

    @Override
    protected void method_47399(class_6382 out) {
        out.method_37034(class_6381.field_33788, method_25369());
    }
}
