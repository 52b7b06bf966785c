/*
 * Walks a class_465 screen's slot list and numbers it. Container slots get a running count from 1
 * in list order, and player slots get their index plus one. Player slots whose index is outside 0
 * to 35 get no number. numbered answers for one slot, while of builds the list for every slot.
 */
package net.bravovan.velo.devbuild.slots;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_1735;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.bravovan.velo.client.mixin.HandledScreenAccessor;

/** Shared slot-walking logic. */
@Environment(EnvType.CLIENT)
final class SlotList {

    private SlotList() {}

    static boolean isContainer(Object screen) {
        // class_481 screens are excluded even though they are also class_465.
        return screen instanceof class_465 && !(screen instanceof class_481);
    }

    @Environment(EnvType.CLIENT)
    record Numbered(int x, int y, int number, boolean player, boolean empty) {}

    /**
     * The numbering of a single slot, or null if it gets none; {@link #of} numbers the whole
     * screen at once.
     */
    static Numbered numbered(Object screen, Object target) {
        int container = 0;
        for (class_1735 slot : ((class_465) screen).method_17577().field_7761) {
            boolean player = slot.field_7871 instanceof class_1661;
            int number;
            if (player) number = slot.method_34266() + 1;
            else {
                // The counter advances before the target check, so each container slot's number
                // matches its position among the container slots; the third container slot gets 3.
                number = ++container;
            }
            if (slot != target) continue;
            if (player && (slot.method_34266() < 0 || slot.method_34266() >= 36)) return null;
            return new Numbered(slot.field_7873, slot.field_7872, number, player, slot.method_7677().method_7960());
        }
        return null;
    }

    static List<Numbered> of(Object screen) {
        List<Numbered> out = new ArrayList<>();
        HandledScreenAccessor accessor = (HandledScreenAccessor) screen;
        int container = 0;
        for (class_1735 slot : ((class_465) screen).method_17577().field_7761) {
            // Unlike numbered, of adds the screen's velo$left and velo$top offsets to each slot
            // position.
            int x = accessor.velo$left() + slot.field_7873;
            int y = accessor.velo$top() + slot.field_7872;
            if (slot.field_7871 instanceof class_1661) {
                int index = slot.method_34266();
                if (index >= 0 && index < 36) out.add(new Numbered(x, y, index + 1, true, slot.method_7677().method_7960()));
            } else {
                container++;
                out.add(new Numbered(x, y, container, false, slot.method_7677().method_7960()));
            }
        }
        return out;
    }

}
