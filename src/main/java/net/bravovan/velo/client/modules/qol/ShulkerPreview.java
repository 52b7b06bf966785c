/*
 * Replaces the item tooltip with a 9 x 3 popup of a filled shulker box's contents while the cursor
 * rests on one in an inventory screen. The constructor hooks an after-render callback onto each
 * such screen as it opens. Both the render path and the tooltip check go through contentsAt, so
 * the tooltip is hidden exactly when the popup is drawn.
 */
package net.bravovan.velo.client.modules.qol;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_1735;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_2480;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_9288;
import net.minecraft.class_9334;
import net.bravovan.velo.client.mixin.HandledScreenAccessor;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Hovering a filled shulker box in any inventory shows its 27 slots in a popup instead of the
 * item tooltip (the tooltip mixin asks {@link #suppressTooltip}).
 */
@Environment(EnvType.CLIENT)
public final class ShulkerPreview extends AbstractModule {
    private static volatile ShulkerPreview instance;

    public ShulkerPreview() {
        super("shulker-preview", "Shulker Preview", "Hover a shulker box in your inventory to see what is inside.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, true);
        instance = this;
        // Runs on every screen init, so each new inventory screen gets its own after-render hook.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof class_465<?>) {
                ScreenEvents.afterRender(screen).register((s, context, mouseX, mouseY, tickDelta) -> render(s, context, mouseX, mouseY));
            }
        });
    }

    /** True while the cursor rests on a filled shulker box and the popup stands in for the tooltip. */
    public static boolean suppressTooltip(class_437 screen, int x, int y) {
        return contentsAt(screen, x, y) != null;
    }

    /** The 27 slots of the shulker box under the cursor; null when there is none or it is empty. */
    private static List<class_1799> contentsAt(class_437 screen, int x, int y) {
        ShulkerPreview m = instance;
        // The accessor cast below relies on the screen being this handled type.
        if (m == null || !m.isEnabled() || !(screen instanceof class_465<?> handled)) return null;
        HandledScreenAccessor at = (HandledScreenAccessor) screen;
        for (class_1735 slot : handled.method_17577().field_7761) {
            // Slot coordinates are relative to the screen's left and top, so those offsets give
            // absolute positions.
            int sx = at.velo$left() + slot.field_7873;
            int sy = at.velo$top() + slot.field_7872;
            // Half-open 16-pixel square: a cursor at sx + 16 falls outside.
            if (x < sx || y < sy || x >= sx + 16 || y >= sy + 16) continue;
            class_1799 stack = slot.method_7677();
            // Only the first slot under the cursor counts; anything but a shulker box there ends
            // the search with null.
            if (!(stack.method_7909() instanceof class_1747 item) || !(item.method_7711() instanceof class_2480)) return null;
            class_9288 container = stack.method_58694(class_9334.field_49622);
            if (container == null) return null;
            // Starts with 27 empty stacks that the container fills, so missing entries stay empty.
            class_2371<class_1799> slots = class_2371.method_10213(27, class_1799.field_8037);
            container.method_57492(slots);
            // An empty box returns null, so it keeps its normal tooltip.
            return slots.stream().allMatch(class_1799::method_7960) ? null : slots;
        }
        return null;
    }

    /** A 9 x 3 grid beside the cursor, kept on screen. */
    private static void render(class_437 screen, class_332 context, int mouseX, int mouseY) {
        List<class_1799> items = contentsAt(screen, mouseX, mouseY);
        if (items == null) return;
        // 168 by 60 pixels: 18 per slot plus a 3-pixel border on each side.
        int w = 9 * 18 + 6;
        int h = 3 * 18 + 6;
        // Sits 12 pixels right of the cursor but moves left to keep a 2-pixel margin at the right
        // edge.
        int x = Math.min(mouseX + 12, screen.field_22789 - w - 2);
        // Sits above the cursor; with mouseY 30 the target 30 - 60 - 4 = -34 is raised to 2.
        int y = Math.max(2, Math.min(mouseY - h - 4, screen.field_22790 - h - 2));
        context.method_25294(x, y, x + w, y + h, 0xF0100010);
        context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF2A1A3A);
        for (int i = 0; i < items.size() && i < 27; i++) {
            class_1799 stack = items.get(i);
            if (stack.method_7960()) continue;
            // Row-major layout: index 10 lands in column 1, row 1, at x + 22, y + 22.
            int ix = x + 4 + (i % 9) * 18;
            int iy = y + 4 + (i / 9) * 18;
            context.method_51427(stack, ix, iy);
            context.method_51431(class_310.method_1551().field_1772, stack, ix, iy);
        }
    }
}
