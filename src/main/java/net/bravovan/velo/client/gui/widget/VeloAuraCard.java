/*
 * A store card widget for one aura type that runs the supplied open action on any click. The
 * constructor takes a shared emitter from AuraGuiRenderer, seeded with the player's settings when
 * the aura is owned and defaults otherwise. Each frame, the hover easing drives StoreCard.frame,
 * and the lift it returns offsets the clipped live preview and the StoreCard.info block, so the
 * whole card rises together. The state caption is worked out anew each frame from AuraManager.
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
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.aura.AuraManager;
import net.bravovan.velo.client.network.StoreClient;

/**
 * Aura store card: the {@link StoreCard} frame with the aura drawn live in the preview
 * area, and name + owned/equipped state or coin price under it. Clicking anywhere runs
 * the open action.
 */
@Environment(EnvType.CLIENT)
public final class VeloAuraCard extends class_339 {
    private final AuraManager.AuraType type;
    private final Runnable onOpen;
    private final AuraEffects.Emitter emitter;

    private float hover;

    public VeloAuraCard(int width, int height, AuraManager.AuraType type, Runnable onOpen) {
        super(0, 0, width, height, class_2561.method_43470(type.name()));
        this.type = type;
        this.onOpen = onOpen;
        // Ownership decides the seed settings; the render call below makes the same choice again
        // every frame, so buying or editing the aura shows without rebuilding the card.
        this.emitter = AuraGuiRenderer.shared(type.id(), type.kind(),
                AuraManager.owns(type.id()) ? AuraManager.settings(type.id()) : AuraEffects.Settings.DEFAULT);
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        this.onOpen.run();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 font = class_310.method_1551().field_1772;
        // Hover moves by a fixed 0.096 step per frame toward 1 while hovered and toward 0
        // otherwise.
        this.hover = VeloAnim.step(this.hover, this.method_49606() ? 1.0F : 0.0F, 0.096F);
        int x = this.method_46426();
        int y = this.method_46427();
        int w = this.method_25368();
        int h = this.method_25364();
        int accent = type.accent();
        int lift = StoreCard.frame(context, x, y, w, h, this.hover, accent);
        int area = h - StoreCard.INFO_H;
        // Preview scale is the smaller of area and width divided by 2.6; for example, h=120 and
        // w=100 give area 82 and scale min(31.5, 38.5) = 31.5.
        float scale = Math.min(area / 2.6F, w / 2.6F);
        // Clips to the preview area inset by 1px and shifted by the lift, so particles stay above
        // the info strip. This must be paired with the disable call after drawing.
        context.method_44379(x + 1, y - lift + 1, x + w - 1, y - lift + area - 1);
        AuraGuiRenderer.draw(context, this.emitter,
                AuraManager.owns(type.id()) ? AuraManager.settings(type.id()) : AuraEffects.Settings.DEFAULT,
                x + w / 2.0F, y - lift + area - 6, scale);
        context.method_44380();
        // Equipped is checked before owned. Null makes StoreCard.info show the coin price from
        // StoreClient instead.
        String state = type.id().equals(AuraManager.equippedId()) ? "Equipped"
                : AuraManager.owns(type.id()) ? "Owned" : null;
        StoreCard.info(context, font, x, y, w, h, lift, "Aura", accent, type.name(), state,
                StoreClient.price(type.itemId(), type.price()));
    }

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_6381.field_33788, this.method_25369());
    }
}
