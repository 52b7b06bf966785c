/*
 * Declares an empty client-only class with no fields or methods.
 */
package net.bravovan.velo.client.modules.performance;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class VulkanPipelineCache {
}
