/*
 * Adapts a menu's slot list to the SlotView interface so that ContainerAnimationsModule.track can
 * diff slots without naming item types. Call set first; until then the slot list is empty. set
 * binds the view to the menu's slot list and stores the screen offsets that x and y add to each
 * slot position.
 */
package net.bravovan.velo.client.modules.rendering;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;

/**
 * SlotView over a menu's slots, for ContainerAnimationsModule.track.
 * Read-only: it only decides what to animate.
 */
@Environment(EnvType.CLIENT)
public final class ContainerSlotView implements ContainerAnimationsModule.SlotView {
    private List<class_1735> slots = List.of();
    private int left;
    private int top;
    private boolean creative;

    /** Rebinds to {@code menu} and returns this view. */
    public ContainerSlotView set(Object menu, int left, int top, boolean creative) {
        this.slots = ((class_1703) menu).field_7761;
        this.left = left;
        this.top = top;
        this.creative = creative;
        return this;
    }

    @Override
    public int size() {
        return this.slots.size();
    }

    @Override
    public boolean tracked(int i) {
        // Outside creative every slot is followed. In creative only slots whose inventory is a
        // class_1661 are followed, so track skips the rest.
        return !this.creative || this.slots.get(i).field_7871 instanceof class_1661;
    }

    @Override
    public Object item(int i) {
        class_1799 stack = this.slots.get(i).method_7677();
        // An empty stack maps to null, which track treats as an empty slot.
        return stack.method_7960() ? null : stack.method_7909();
    }

    @Override
    public int count(int i) {
        return this.slots.get(i).method_7677().method_7947();
    }

    @Override
    public Object copy(int i) {
        return this.slots.get(i).method_7677().method_7972();
    }

    @Override
    public boolean sameStack(Object stack, int i) {
        return stack != null
                && class_1799.method_31577((class_1799) stack, this.slots.get(i).method_7677());
    }

    /**
     * This changes the given stack in place. track always passes a fresh copy, so the slot's own
     * stack keeps its count.
     */
    @Override
    public Object withCount(Object stack, int count) {
        ((class_1799) stack).method_7939(count);
        return stack;
    }

    @Override
    public int x(int i) {
        return this.left + this.slots.get(i).field_7873;
    }

    @Override
    public int y(int i) {
        return this.top + this.slots.get(i).field_7872;
    }
}
