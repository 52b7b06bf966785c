/*
 * Draws and handles one clickable cosmetic tile: a rounded body, a recessed stage that holds a
 * preview, and a caption band along the bottom. The constructor fixes the display state up front
 * and, for a known aura, fetches a shared live emitter. Each render eases the hover value, then
 * paints the body, stage, outline, preview and caption in that order. A click just runs the
 * supplied callback.
 */
package net.bravovan.velo.client.gui.widget;

import java.util.Optional;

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
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.aura.AuraManager;
import net.bravovan.velo.client.cosmetics.wear.WearManager;
import net.bravovan.velo.client.gui.title.MenuKit;

/**
 * A cosmetic picture tile for the Wings, Aura and Wear pages. Wings and wear
 * draw a preview texture; auras render the effect live on a small stage. An
 * empty id draws a "none" cross in its place.
 *
 * <p>The caption shows the label, with a check when equipped or a "STORE" tag
 * when not owned.
 */
@Environment(EnvType.CLIENT)
public final class VeloCosmeticTile extends class_339 {

    /** Which kind of cosmetic the tile shows. */
    @Environment(EnvType.CLIENT)
    public enum Kind {
        /** Wings, shown as a preview picture. */
        WINGS,
        /** A live aura effect. */
        AURA,
        /** A worn accessory, shown as a preview picture. */
        WEAR,
    }

    private final Kind kind;
    private final String id;
    private final String label;
    private final boolean selected;
    private final boolean equipped;
    private final boolean owned;
    private final Runnable onClick;
    private final AuraEffects.Emitter emitter;
    private final int accent;
    private float hover;

    public VeloCosmeticTile(int x, int y, int w, int h, Kind kind, String id, String label,
                            boolean selected, boolean equipped, boolean owned, Runnable onClick) {
        super(x, y, w, h, class_2561.method_43470(label));
        this.kind = kind;
        this.id = id;
        this.label = label;
        this.selected = selected;
        this.equipped = equipped;
        this.owned = owned;
        this.onClick = onClick;
        // Only a non-empty aura id is looked up. For wings, wear, an empty id or an unknown aura
        // id the Optional is empty, so emitter stays null and render draws no live preview.
        Optional<AuraManager.AuraType> auraType = kind == Kind.AURA && !id.isEmpty() ? AuraManager.type(id) : Optional.empty();
        // Shared emitter for the live aura preview.
        this.emitter = auraType.map(t -> AuraGuiRenderer.shared(id, t.kind(), owned ? AuraManager.settings(id) : AuraEffects.Settings.DEFAULT)).orElse(null);
        this.accent = id.isEmpty() ? 0xFF8A8A9A
                : kind == Kind.WINGS ? VeloWingCard.accentFor(id)
                : kind == Kind.WEAR ? WearManager.type(id).map(t -> t.accent() == null ? 0xFFFF4D4D : t.accent()).orElse(0xFFFF4D4D)
                : auraType.map(AuraManager.AuraType::accent).orElse(0xFFFF4D4D);
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        onClick.run();
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float delta) {
        class_327 tr = class_310.method_1551().field_1772;
        // Eases hover toward 1 while the pointer is over the tile and toward 0 otherwise; the
        // value tints the body, stage and idle outline below.
        hover = VeloAnim.step(hover, method_49606() ? 1.0F : 0.0F, 0.096F);

        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        int band = 16; // caption band

        VeloDraw.fillRounded(g, x, y, w, h, 7,
                VeloStyle.glassOr(VeloAnim.lerpArgb(0xFF16161C, 0xFF1C1C23, hover), VeloAnim.lerpArgb(0x14FFFFFF, 0x24FFFFFF, hover)));

        int stageY = y + 3;
        // The stage leaves 3 px at the top, and the 16 px caption band plus 1 px at the bottom;
        // for h = 90 it is 70 px tall.
        int stageH = h - band - 4;
        // Recessed stage behind the preview.
        VeloDraw.fillRounded(g, x + 3, stageY, w - 6, stageH, 5,
                VeloStyle.glassOr(VeloAnim.lerpArgb(0xFF1C1C23, 0xFF22222A, hover), VeloAnim.lerpArgb(0x22000000, 0x14000000, hover)));

        // Equipped takes precedence over selected for the outline colour.
        int stroke = equipped ? 0xFF3DDC97 : selected ? 0xD0FFFFFF : VeloAnim.lerpArgb(0x14FFFFFF, 0x40FFFFFF, hover);
        VeloDraw.strokeRounded(g, x, y, w, h, 7, stroke);

        // An empty id is the "none" choice and gets a centred cross instead of any preview,
        // whatever the kind.
        if (id.isEmpty()) {
            VeloDraw.cross(g, x + w / 2.0F, stageY + stageH / 2.0F, 6, 1.3F, 0xFF6A6A7A);
        } else if (kind == Kind.WINGS || kind == Kind.WEAR) {
            class_2960 texture = kind == Kind.WINGS ? VeloWingCard.previewImage(id) : WearManager.previewTexture(id);
            // A missing preview texture leaves the stage empty rather than failing.
            if (texture != null) {
                int maxW = w - 12;
                int maxH = stageH - 4;
                // Fits a 4:3 image inside the stage with a margin: for w = 80 and stageH = 70,
                // maxW = 68 and maxH = 66, so iw = min(68, 88) = 68 and ih = 51, centred 6 px in
                // and 9 px down.
                int iw = Math.min(maxW, Math.round(maxH * 4 / 3f));
                int ih = iw * 3 / 4;
                g.method_25302(class_10799.field_56883, texture, x + (w - iw) / 2, stageY + (stageH - ih) / 2, 0, 0, iw, ih, iw, ih, iw, ih);
            }
        } else if (emitter != null) {
            // Scale is the smaller of stage height and tile width over 2.6, about 26.9 for a 70 px
            // stage on an 80 px tile; drawing is then clipped to the stage so the effect stays
            // inside it.
            float scale = Math.min(stageH / 2.6f, w / 2.6f);
            g.method_44379(x + 3, stageY, x + w - 3, stageY + stageH);
            // Uses the player's own aura settings only when the aura is owned, otherwise the
            // defaults, matching the emitter built in the constructor.
            AuraGuiRenderer.draw(g, emitter, owned ? AuraManager.settings(id) : AuraEffects.Settings.DEFAULT,
                    x + w / 2.0f, y + stageH - 2, scale);
            g.method_44380();
        }

        // The caption text sits 12 px above the tile's bottom. edge and right bound the label, and
        // right shrinks as the check or STORE tag takes space on the right.
        int capY = y + h - band + 4;
        int edge = x + 7;
        int right = x + w - 7;
        if (equipped) {
            // A small green check marks the worn item.
            int cx = right - 6;
            int cy = capY + 4;
            // Two runs of 1×2 px fills draw the tick: three steps going down-right, then five
            // going up-right from where the first run ends.
            for (int i = 0; i < 3; i++) g.method_25294(cx + i, cy + i - 1, cx + i + 1, cy + i + 1, 0xFF3DDC97);
            for (int i = 0; i < 5; i++) g.method_25294(cx + 2 + i, cy + 1 - i, cx + 3 + i, cy + 3 - i, 0xFF3DDC97);
            right -= 12;
        } else if (!owned && !id.isEmpty()) {
            class_2561 coins = MenuKit.small("STORE");
            int pw = tr.method_27525(coins);
            MenuKit.text(g, tr, coins, right - pw, capY + 1, 0xFFFFD56A);
            right -= pw + 6;
        }
        // The bold label is trimmed by MenuKit.fit to the width left after any badge; unowned
        // items use a dimmer grey.
        class_2561 text = MenuKit.fit(tr, MenuKit.uiBold(label), right - edge);
        MenuKit.text(g, tr, text, edge, capY, owned || id.isEmpty() ? 0xFFF4F4F6 : 0xFFA9A9B3);
    }

    @Override
    protected void method_47399(class_6382 out) {
        // Narrates the tile by its message, which the constructor builds from the label.
        out.method_37034(class_6381.field_33788, method_25369());
    }
}
