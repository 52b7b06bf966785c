package net.bravovan.velo.client.pvp;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_1311;

/**
 * Equipment side of the HitColor feature: classifies a captured render state and holds the tint
 * applied to equipment layers.
 */
@Environment(EnvType.CLIENT)
public final class HitColorEquipment {

    /** ARGB tint for equipment layers; defaults to -1 (opaque white). */
    public static int armorTint = -1;

    /** Stateless entry holder. */
    private HitColorEquipment() {
    }

    /**
     * @param renderState the captured {@code class_10042}
     * @return 0 the local player, 1 another player, 2 an entity of spawn group
     * {@code class_1311.field_6302}, 3 anything else
     */
    public static int category(Object renderState) {
        // Throws ClassCastException for anything that is not a class_10042.
        class_10042 state = (class_10042) renderState;
        if (state instanceof class_10055 ps) {
            // Player states compare their id to the local player's to tell 0 from 1.
            return ps.field_53528 == PvpCompat.localPlayerId() ? 0 : 1;
        }
        // A null field_58171 falls through to 3.
        return state.field_58171 != null
                && state.field_58171.method_5891() == class_1311.field_6302 ? 2 : 3;
    }
}
