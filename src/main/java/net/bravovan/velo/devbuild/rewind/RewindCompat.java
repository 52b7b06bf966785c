package net.bravovan.velo.devbuild.rewind;

import it.unimi.dsi.fastutil.ints.IntList;

import java.lang.reflect.Field;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1934;
import net.minecraft.class_2672;
import net.minecraft.class_2716;
import net.minecraft.class_8589;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Small wrappers around the game API calls rewind uses, keeping each call site readable.
 */
final class RewindCompat {
    private RewindCompat() {}

    static IntList removedIds(class_2716 packet) {
        return packet.method_36548();
    }

    static int chunkX(class_2672 packet) {
        return packet.method_11523();
    }

    static int chunkZ(class_2672 packet) {
        return packet.method_11524();
    }

    /** A declared field found by its mapped name in a development run, else by its intermediary name. */
    static Field field(Class<?> owner, String mojang, String intermediary) throws NoSuchFieldException {
        try {
            return owner.getDeclaredField(mojang);
        } catch (NoSuchFieldException e) {
            return owner.getDeclaredField(intermediary);
        }
    }

    /** A copy of the spawn info with both game modes set to spectator. */
    static class_8589 spectator(class_8589 info) {
        // All other spawn fields are taken over unchanged; only both game modes change.
        return new class_8589(info.comp_1553(), info.comp_1554(), info.comp_1555(),
                class_1934.field_9219, class_1934.field_9219, info.comp_1558(), info.comp_1559(),
                info.comp_1560(), info.comp_1561(), info.comp_2769());
    }

    /**
     * -1 = no swing, 0 = main hand, 3 = off hand.
     */
    static int swing(class_1309 entity) {
        if (!entity.field_6252) return -1;
        // Every hand other than the main hand is reported as 3.
        return entity.field_6266 == class_1268.field_5808 ? 0 : 3;
    }

    /** Opens a file dialog for a PNG skin picture. */
    static String openPng() {
        // A null filter pattern together with the "PNG" description is passed on as-is; the result
        // is the chosen path, or null when the dialog is cancelled.
        return TinyFileDialogs.tinyfd_openFileDialog("Skin picture", "", null, "PNG", false);
    }
}
