/*
 * Builds a VeloMixinPlugin, loads it for the client mixin package, and asks shouldApplyMixin about
 * named mixins in the environment the test loader reports. It asserts which mixins apply and which
 * are held back because they are not ported to the version, Sodium is missing, or no backend is
 * present.
 */
package net.bravovan.velo.client.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The plugin's own rules pick the mixins for the running game: here Minecraft 1.21.11 with neither a Vulkan backend
 * nor Sodium nor VulkanMod loaded (what the stand-in loader reports).
 */
class MixinPluginTest {

    /**
     * The target class is fixed; only the mixin's simple name varies, and it is prefixed with the
     * package given to onLoad.
     */
    private static boolean applies(VeloMixinPlugin plugin, String mixin) {
        return plugin.shouldApplyMixin("net.minecraft.class_310", "net.bravovan.velo.client.mixin." + mixin);
    }

    @Test
    void on1_21_11WithoutBackendOrSodiumOnlyPortedAndPlainMixinsApply() {
        VeloMixinPlugin plugin = new VeloMixinPlugin();
        // onLoad runs before any shouldApplyMixin call, in the order the mixin system calls a
        // config plugin.
        plugin.onLoad("net.bravovan.velo.client.mixin");

        assertTrue(applies(plugin, "ChatHudMixin"), "a plain mixin");
        assertTrue(applies(plugin, "ParkedWindowMixin"), "no VulkanMod");
        assertTrue(applies(plugin, "ChunkSlicePrepMixin"), "vanilla terrain without Sodium");
        assertTrue(applies(plugin, "TurboFarmLightMixin"), "ported to 1.21.11");
        assertTrue(applies(plugin, "TurboHudWholeMixin"), "ported to 1.21.11");

        assertFalse(applies(plugin, "TurboEntityHeldMeshMixin"), "a Turbo family not ported to 1.21.11");
        assertFalse(applies(plugin, "TurboSodiumCacheCleanupMixin"), "ported, but Sodium is missing");
        assertFalse(applies(plugin, "GpuCosmeticsMixin"), "needs a backend");
        assertFalse(applies(plugin, "VeloShadersSkyMixin"), "needs a backend");
        assertFalse(applies(plugin, "VulkanCheckpointMixin"), "no Vulkan backend");
    }
}
