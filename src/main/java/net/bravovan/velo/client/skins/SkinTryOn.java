package net.bravovan.velo.client.skins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/**
 * The skin shown on the mannequin: a tried-on skin while one is set, otherwise
 * the equipped one.
 */
@Environment(EnvType.CLIENT)
public final class SkinTryOn {

    /**
     * Fields are volatile because setters and readers may run on different threads; each read sees
     * the latest write.
     */
    private static volatile class_2960 texture;
    private static volatile boolean slim;
    private static volatile class_2960 equipped;
    private static volatile boolean equippedSlim;

    private SkinTryOn() {
    }

    /** Shows a tried-on skin id on the mannequin. */
    public static void set(class_2960 skin, boolean slimArms) {
        texture = skin;
        slim = slimArms;
    }

    /** Clears the try-on: the mannequin shows the equipped skin again. */
    public static void clear() {
        texture = null;
    }

    /** Remembers the equipped skin, shown whenever nothing is tried on. */
    public static void setEquipped(class_2960 skin, boolean slimArms) {
        equipped = skin;
        equippedSlim = slimArms;
    }

    /** The tried-on skin id, or the equipped one when nothing is tried on. */
    public static class_2960 texture() {
        // The field is read once into a local so a clear() between the null check and the return
        // cannot make this return null while a try-on was seen.
        class_2960 trying = texture;
        return trying != null ? trying : equipped;
    }

    public static boolean slim() {
        // The slim flag pairs with texture() only per read; a set or clear between the two calls
        // can give a texture and an arm flag from different skins.
        return texture != null ? slim : equippedSlim;
    }
}
