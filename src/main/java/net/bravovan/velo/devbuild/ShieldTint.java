package net.bravovan.velo.devbuild;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Carries the shield indicator's packed tint for the shield currently being drawn.
 */
@Environment(EnvType.CLIENT)
public final class ShieldTint {

    public static Object holder;
    /** Packed ARGB (low 24 bits tint RGB, high byte flash strength) for the shield
        being drawn, or 0 = neutral. */
    public static int drawing;

    private ShieldTint() {
    }

    /** The tint arg: the tint RGB at full alpha when painted, else the vanilla arg. */
    public static int tintArg(int vanilla) {
        // The flash byte is replaced by full alpha, so the flash strength never leaks into the
        // colour's transparency.
        return ShieldIndicatorModule.hasTint(drawing) ? 0xFF000000 | (drawing & 0x00FFFFFF) : vanilla;
    }

    /** The ready-flash strength from the packed high byte. */
    public static int flash() {
        // Unsigned shift, so a flash of 255 reads back as 255 and not as a negative number.
        return drawing >>> 24;
    }

    /** Full-bright light while the ready flash is strong, otherwise the vanilla light. */
    public static int light(int vanilla) {
        // Above 40 of 255, the shield is drawn at maximum block and sky light, so it glows
        // regardless of surroundings.
        return flash() > 40 ? 0xF000F0 : vanilla;
    }
}
