/*
 * Client-only holder of a single public mutable static flag, with a private constructor that
 * prevents instances.
 */
package net.bravovan.velo.client.modules.rendering;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class VeloShadowEntities {
    public static boolean disabled;

    private VeloShadowEntities() {}
}
