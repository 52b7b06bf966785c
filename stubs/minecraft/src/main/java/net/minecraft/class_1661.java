// Stand-in for the host game's net.minecraft.class_1661 (PlayerInventory): the stored slots, hotbar first.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1661 {
    /** The slots; the launcher or a test fills them. */
    public final List<class_1799> slots = new ArrayList<>();

    /** size() */
    public int method_5439() { return slots.size(); }

    /** getStack(int) */
    public class_1799 method_5438(int slot) { return slots.get(slot); }

    /** The selected hotbar slot: stored. */
    public int selectedSlot;

    /** getSelectedSlot() / setSelectedSlot(slot) */
    public int method_67532() { return selectedSlot; }
    public void method_61496(int slot) { selectedSlot = slot; }

    /** setStack(slot, stack) */
    public void method_5447(int slot, class_1799 stack) {
        while (slots.size() <= slot) slots.add(class_1799.field_8037);
        // Writing past the end grows the list with empty stacks; the game's inventory has a fixed
        // size.
        slots.set(slot, stack);
    }
}
