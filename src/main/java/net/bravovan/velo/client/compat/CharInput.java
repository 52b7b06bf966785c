package net.bravovan.velo.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Typed-character input: the codepoint and the active modifier mask.
 */
@Environment(EnvType.CLIENT)
public record CharInput(int codepoint, int modifiers) {

    /** The typed character as a string. */
    public String asString() {
        // Character.toString(int) accepts supplementary codepoints, so the result may be two chars
        // long.
        return Character.toString(this.codepoint);
    }
}
