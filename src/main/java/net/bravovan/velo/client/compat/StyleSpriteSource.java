/*
 * Represents a style's font as either the shared DEFAULT or a Font record, converting to and from
 * class_2960 ids with of() and id().
 */
package net.bravovan.velo.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2583;
import net.minecraft.class_2960;

/**
 * The font a text style renders with: either a specific font id or the
 * default font.
 */
@Environment(EnvType.CLIENT)
public sealed interface StyleSpriteSource {
    @Environment(EnvType.CLIENT)
    record Font(class_2960 id) implements StyleSpriteSource {}

    @Environment(EnvType.CLIENT)
    final class Default implements StyleSpriteSource {
        private Default() {}
    }

    /**
     * Default has a private constructor, so this is its only instance.
     */
    StyleSpriteSource DEFAULT = new Default();

    static StyleSpriteSource of(class_2960 id) {
        // Null and class_2583.field_24359 both map to DEFAULT, so id(of(null)) returns
        // field_24359, not null.
        return id == null || id.equals(class_2583.field_24359) ? DEFAULT : new Font(id);
    }

    static class_2960 id(StyleSpriteSource source) {
        return source instanceof Font font ? font.id() : class_2583.field_24359;
    }
}
