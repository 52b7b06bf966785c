/*
 * Draws one store tile for a kill effect and runs the supplied callback on any click. Each render
 * eases a hover value toward 1 or 0 and lets StoreCard.frame draw the frame, which returns a lift
 * offset applied to the content. It then draws the effect's looping preview in a bounded region
 * above a 38-pixel info panel and hands the name, badge and store price to StoreCard.info. The
 * preview uses the player's own settings only when KillFxManager reports the effect as owned.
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
import net.bravovan.velo.client.cosmetics.killfx.KillFxManager;
import net.bravovan.velo.client.network.StoreClient;

/** A store tile for a kill effect: a looping preview of the finisher above the card's info panel. */
@Environment(EnvType.CLIENT)
public final class VeloKillFxCard extends class_339 {

    private final KillFxManager.KillFxType type;
    private final Runnable onOpen;
    /**
     * Built once per card from the effect kind, so the preview keeps its animation state from
     * frame to frame.
     */
    private final KillFxGuiRenderer.Loop loop;
    private float hover;

    public VeloKillFxCard(int width, int height, KillFxManager.KillFxType type, Runnable onOpen) {
        super(0, 0, width, height, class_2561.method_43470(type.name()));
        this.type = type;
        this.onOpen = onOpen;
        this.loop = new KillFxGuiRenderer.Loop(type.kind());
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        onOpen.run();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 font = class_310.method_1551().field_1772;
        // The rate is fixed per frame, not scaled by elapsed time.
        hover = VeloAnim.step(hover, method_49606() ? 1.0F : 0.0F, 0.096F);
        int x = method_46426(), top = method_46427(), w = method_25368(), h = method_25364();
        int accent = type.accent();
        int lift = StoreCard.frame(context, x, top, w, h, hover, accent);

        // Effect preview in the canvas above the panel.
        int pad = 1, panelH = 38, canvasH = h - panelH;
        // The preview size is bound by both canvas height and width; a 100x138 card gives canvasH
        // 100 and side min(21.7, 19.2) = 19.2.
        float side = Math.min(canvasH / 4.6F, w / 5.2F);
        context.method_44379(x + pad, top - lift + pad, x + w - pad, top - lift + canvasH - pad);
        float cx = x + w / 2.0F;
        float cy = top - lift + canvasH - canvasH * 0.22F;
        boolean mine = KillFxManager.owns(type.id());
        AuraEffects.Settings settings = mine ? KillFxManager.settings(type.id()) : AuraEffects.Settings.DEFAULT;
        KillFxGuiRenderer.draw(context, loop, settings, cx, cy, side, 0.5);
        context.method_44380();

        // Equipped takes priority over Owned, and an unowned effect passes a null badge.
        String badge = type.id().equals(KillFxManager.equippedId()) ? "Equipped" : mine ? "Owned" : null;
        StoreCard.info(context, font, x, top, w, h, lift, "Kill Effect", accent, type.name(), badge,
                StoreClient.price(type.itemId(), type.price()));
    }

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_6381.field_33788, method_25369());
    }
}
