package net.bravovan.velo.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.hud.HudManager;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.client.redstone.RmHud;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleRegistry;

/**
 * The HUD editor: every enabled HUD element drawn over the game (as a sample where it has nothing
 * to show), dragged to a new place, resized with the wheel. Closing saves the places into the
 * active profile.
 */
@Environment(EnvType.CLIENT)
public final class HudEditScreen extends class_437 {
    /**
     * Bounds for the wheel resize.
     */
    private static final float MIN_SCALE = 0.5F;
    private static final float MAX_SCALE = 3.0F;

    private final class_437 parent;
    private HudModule dragging;
    private double grabX;
    private double grabY;

    public HudEditScreen(class_437 parent) {
        super(class_2561.method_43470("Edit HUD"));
        this.parent = parent;
    }

    /** The elements the editor places: every enabled HUD module. */
    static List<HudModule> elements() {
        List<HudModule> out = new ArrayList<>();
        for (Module module : ModuleRegistry.all()) {
            if (module instanceof HudModule hud && hud.isEnabled()) out.add(hud);
        }
        return out;
    }

    /** The element's box on screen: {x, y, width, height}, placed as HudManager draws it. */
    int[] box(HudModule hud) {
        HudPosition p = hud.position();
        float w = hud.width() * p.scale();
        float h = hud.height() * p.scale();
        int x = Math.round(p.xFraction() * Math.max(0.0F, field_22789 - w));
        int y = Math.round(p.yFraction() * Math.max(0.0F, field_22790 - h));
        return new int[] {x, y, Math.round(w), Math.round(h)};
    }

    /** The topmost element under the point, or null. */
    private HudModule at(double mx, double my) {
        List<HudModule> all = elements();
        // Walks from the end, so the element drawn last, which sits on top, wins.
        for (int i = all.size() - 1; i >= 0; i--) {
            int[] b = box(all.get(i));
            if (mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) return all.get(i);
        }
        return null;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0x50000000);
        // While dragging, the dragged element stays highlighted even when the cursor slips off it.
        HudModule hover = dragging != null ? dragging : at(mouseX, mouseY);
        for (HudModule hud : elements()) {
            HudManager.renderScaled(context, hud, field_22789, field_22790, delta);
            int[] b = box(hud);
            int edge = hud == hover ? 0xFFFFFFFF : 0x80FFFFFF;
            // Four 1 px lines just outside the box: top, bottom, left, right.
            context.method_25294(b[0] - 1, b[1] - 1, b[0] + b[2] + 1, b[1], edge);
            context.method_25294(b[0] - 1, b[1] + b[3], b[0] + b[2] + 1, b[1] + b[3] + 1, edge);
            context.method_25294(b[0] - 1, b[1], b[0], b[1] + b[3], edge);
            context.method_25294(b[0] + b[2], b[1], b[0] + b[2] + 1, b[1] + b[3], edge);
            if (hud == hover) {
                // The name sits above the box, or below it at the top edge.
                int ly = b[1] >= 11 ? b[1] - 10 : b[1] + b[3] + 2;
                context.method_25303(field_22793, hud.displayName(), b[0], ly, 0xFFFFFFFF);
            }
        }
        String hint = "Drag to move \u00b7 Scroll to resize \u00b7 Esc to save";
        context.method_25303(field_22793, hint, (field_22789 - field_22793.method_1727(hint)) / 2, 6, 0xFFB3A8A9);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // A press on empty space returns false and nothing is dragged.
        dragging = at(click.comp_4798(), click.comp_4799());
        if (dragging == null) return false;
        int[] b = box(dragging);
        // The grab offset keeps the element from jumping so its corner meets the cursor.
        grabX = click.comp_4798() - b[0];
        grabY = click.comp_4799() - b[1];
        return true;
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        if (dragging == null) return false;
        int[] b = box(dragging);
        // Positions are fractions of the room left beside the element, so it stays fully on screen.
        float roomX = Math.max(1, field_22789 - b[2]);
        float roomY = Math.max(1, field_22790 - b[3]);
        dragging.position().set((float) ((click.comp_4798() - grabX) / roomX), (float) ((click.comp_4799() - grabY) / roomY));
        dragging.position().setPlaced(true);
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        boolean was = dragging != null;
        dragging = null;
        return was;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        HudModule hud = at(mouseX, mouseY);
        if (hud == null) return false;
        HudPosition p = hud.position();
        // One wheel notch is 0.1, rounded to a tenth, then clamped to 0.5..3.0. So 1.0 goes to
        // 1.1, and 3.0 stays 3.0 when scrolled up.
        p.setScale(Math.max(MIN_SCALE, Math.min(MAX_SCALE, Math.round((p.scale() + (float) vertical * 0.1F) * 10.0F) / 10.0F)));
        p.setPlaced(true);
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // The places are written to the profile before going back.
        VeloProfileStore.saveActive();
        // Redstone Mode's panels also keep their places with the mode's own settings.
        RmHud.storePositions();
        field_22787.method_1507(parent);
    }
}
