/*
 * A Locker tile for one library cloak. It draws its panel, the cloak once its texture is ready,
 * and its name, and it routes presses by position to edit, delete or select. Drawing and press
 * handling share the corner geometry: 14-pixel squares inset 3 pixels from the top-left and
 * top-right corners. equipped and selected only change the outline and name colour; the callbacks
 * decide what happens next.
 */
package net.bravovan.velo.client.gui.widget;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.bravovan.velo.client.cosmetics.CapeDefinition;
import net.bravovan.velo.client.cosmetics.CapeManager;

/**
 * A cloak of the player's library in the Locker. Clicking selects it; while hovered, two corner
 * buttons offer edit (left) and delete (right).
 */
@Environment(EnvType.CLIENT)
public final class VeloCapeTile extends class_339 {

    /**
     * Side of the square edit and delete boxes, in pixels.
     */
    private static final int CORNER = 14;

    private final CapeDefinition definition;
    /**
     * Fixed when the tile is built; it gives the green outline and name colour.
     */
    private final boolean equipped;
    private final Runnable edit;
    private final Runnable select;
    private final Consumer<CapeDefinition> delete;
    private boolean selected;
    /**
     * Eased by 0.12 per rendered frame, so it takes nine frames to go from 0 to 1.
     */
    private float hover;

    public VeloCapeTile(int x, int y, int w, int h, CapeDefinition definition, boolean equipped, Runnable edit,
                        Runnable select, Consumer<CapeDefinition> delete) {
        super(x, y, w, h, class_2561.method_43470(definition.name()));
        this.definition = definition;
        this.equipped = equipped;
        this.edit = edit;
        this.select = select;
        this.delete = delete;
    }

    public VeloCapeTile selected(boolean selected) {
        this.selected = selected;
        return this;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        double mx = click.comp_4798();
        double my = click.comp_4799();
        int x = method_46426();
        int y = method_46427();
        // Left box (x + 3 to x + 17) edits and right box deletes; for a tile 80 wide the right box
        // spans x + 63 to x + 77. Anywhere else selects.
        if (VeloUi.inside(mx, my, x + 3, y + 3, CORNER, CORNER)) {
            edit.run();
        } else if (VeloUi.inside(mx, my, x + method_25368() - CORNER - 3, y + 3, CORNER, CORNER)) {
            delete.accept(definition);
        } else {
            select.run();
        }
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        hover = VeloAnim.step(hover, method_49606() ? 1.0F : 0.0F, 0.12F);
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        VeloDraw.fillRounded(context, x, y, w, h, 7, VeloStyle.glassOr(VeloAnim.lerpArgb(0xFF16161C, 0xFF1C1C23, hover),
                VeloAnim.lerpArgb(0x14FFFFFF, 0x24FFFFFF, hover)));
        // Equipped green takes priority over the selected white, which takes priority over the
        // hover blend.
        int stroke = equipped ? 0xFF3DDC97 : selected ? 0xD0FFFFFF : VeloAnim.lerpArgb(0x14FFFFFF, 0x40FFFFFF, hover);
        VeloDraw.strokeRounded(context, x, y, w, h, 7, stroke);
        class_2960 texture = CapeManager.textureIfReady(definition);
        if (texture != null) {
            // The texture is drawn as 64 by 32, anchored 18 pixels above the bottom so the name at
            // h - 13 stays clear, and h - 28 tall.
            VeloCapeRender.draw(context, texture, 64, 32, x + w / 2.0F, y + h - 18, h - 28, VeloCapeRender.idleYaw(0, hover));
        }
        class_327 font = class_310.method_1551().field_1772;
        context.method_25303(font, VeloUi.trim(definition.name(), w - 12), x + 6, y + h - 13,
                equipped ? 0xFF3DDC97 : VeloStyle.text());
        // The corner boxes appear once hover passes halfway, on the fifth frame of hovering.
        if (hover > 0.5F) {
            VeloDraw.fillRounded(context, x + 3, y + 3, CORNER, CORNER, 4, 0xA0000000);
            context.method_25303(font, "E", x + 7, y + 6, 0xFFFFFFFF);
            VeloDraw.fillRounded(context, x + w - CORNER - 3, y + 3, CORNER, CORNER, 4, 0xA0000000);
            // The cross is centred in the right-hand box, matching its hit area.
            VeloDraw.cross(context, x + w - 3 - CORNER / 2.0F, y + 3 + CORNER / 2.0F, 3.0F, 1.2F, 0xFFFF7A7E);
        }
    }

    @Override
    protected void method_47399(class_6382 out) {
        out.method_37034(class_6381.field_33788, method_25369());
    }
}
