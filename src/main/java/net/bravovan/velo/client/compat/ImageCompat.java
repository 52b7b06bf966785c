package net.bravovan.velo.client.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

/**
 * ARGB pixel access and native pointer lookup for {@link class_1011} images.
 */
@Environment(EnvType.CLIENT)
public final class ImageCompat {
    private ImageCompat() {}

    /** Swaps the red and blue channels, converting between ABGR and ARGB. */
    private static int swap(int color) {
        // Keeps alpha and green, exchanges bits 0-7 with bits 16-23; e.g. 0xFF112233 becomes
        // 0xFF332211. Applying it twice restores the input.
        return color & ~0xFF00FF | (color & 0xFF) << 16 | color >> 16 & 0xFF;
    }

    /** The pixel at the given position as an ARGB int. */
    public static int getColorArgb(class_1011 image, int x, int y) {
        return swap(image.method_4315(x, y));
    }

    /**
     * The raw native pointer to the pixel data, read reflectively from the first
     * non-static {@code long} field, or 0 if it cannot be resolved.
     */
    public static long pointer(class_1011 image) {
        // Picks whichever non-static long field reflection lists first; getDeclaredFields has no
        // guaranteed order, so a class with several such fields may return the wrong one.
        try {
            for (Field field : class_1011.class.getDeclaredFields()) {
                if (field.getType() == long.class && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field.getLong(image);
                }
            }
            // 0 also means no matching field exists; callers must treat 0 as unresolved.
            return 0L;
        } catch (ReflectiveOperationException e) {
            return 0L;
        }
    }

    public static void setColorArgb(class_1011 image, int x, int y, int argb) {
        // Stored in the image's channel order, the reverse of getColorArgb.
        image.method_4305(x, y, swap(argb));
    }
}
