/*
 * Passes class_11876.field_62453 to method_74037 on the given draw context through one static
 * helper.
 */
package net.bravovan.velo.client.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11876;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class IBeamCursor {
    private IBeamCursor() {}
    public static void ibeam(class_332 context) { context.method_74037(class_11876.field_62453); }
}
