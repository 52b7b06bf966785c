/*
 * Client-only class with no members beyond a private constructor that blocks instantiation.
 */
package net.bravovan.velo.client.modules.rendering;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class VeloShaderPasses {
    private VeloShaderPasses() {}
}
