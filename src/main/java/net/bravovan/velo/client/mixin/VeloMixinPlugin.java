/*
 * Decides for each Velo mixin whether Mixin applies it, based on what the runtime contains. onLoad
 * checks once for RenderPearl's Vulkan device class, the vanilla Vulkan device class, the Sodium
 * mod and an exact Minecraft 1.21.11 version, and caches the results in four fields. Mixin calls
 * onLoad before it asks shouldApplyMixin about any mixin, so the fields are always filled by then.
 * shouldApplyMixin strips the package from the mixin name, then tests it against three name sets
 * and a chain of name prefixes, and the first rule that fails returns false. The other hooks do
 * nothing or return null.
 */
package net.bravovan.velo.client.mixin;

import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

@Environment(EnvType.CLIENT)
public final class VeloMixinPlugin implements IMixinConfigPlugin {

    /** Mixins skipped when RenderPearl's Vulkan backend is present. */
    private static final Set<String> ONLY_26_2 = Set.of(
        "VulkanBarrierProbeMixin",
        "VulkanPassBarrierMixin",
        "VulkanSurfaceProfileMixin",
        "VulkanThreadedSubmitMixin",
        "VulkanFramesInFlightMixin",
        "VulkanFencePollMixin",
        "TurboStagedPoolMixin",
        "VulkanTexelViewCacheMixin",
        "VulkanTexelViewBufferMixin",
        "VulkanThreadedQueueMixin",
        "VulkanThreadedSubmissionMixin",
        "VulkanThreadedSurfaceMixin",
        "VulkanThreadedFrameMixin",
        "VulkanOutlineSkipMixin",
        "VulkanGuiDrawProfileMixin",
        "TurboSkyDeferMixin",
        "TurboSkyPipelineMixin",
        "TurboGlyphBulkMixin",
        "TurboGlyphFormatAccessor",
        "TurboGlyphInfoAccessor"
    );
    /** Vanilla terrain mixins, skipped when Sodium is loaded. */
    private static final Set<String> VANILLA_TERRAIN = Set.of(
        "ChunkSlicePrepMixin",
        "SectionMeshSlotsMixin",
        "UberBufferSlotsMixin"
    );

    /** Mixins treated as Vulkan-capable on Minecraft 1.21.11 even without a
     *  Vulkan backend. */
    private static final Set<String> PORTED_1_21_11 = Set.of(
        "TurboSodiumCacheCleanupMixin",
        "TurboSodiumRegionUpdateMixin",
        "TurboSodiumSpriteMarksMixin",
        "TurboSodiumFlatMovingMixin",
        "TurboFarmItemTickMixin",
        "TurboFarmLightMixin",
        "TurboFarmMovingMixin",
        "TurboPacketHandleInvoker",
        "TurboPacketPacingMixin",
        "TurboPacketLightPacingMixin",
        "TurboFontPrepareMixin",
        "TurboFontReloadMixin",
        "TurboEntityNameMemoMixin",
        "TurboEntityNameTagMixin",
        "TurboHudStateAccessor",
        "TurboHudWholeMixin",
        "TurboHudCanvasMixin",
        "TurboHudVignetteMixin",
        "TurboSodiumParticleCullMixin",
        "TurboSodiumParticleWriteMixin",
        "TurboEntityDisplayCullMixin",
        "TurboEntityVisFieldsMixin",
        "TurboEntityVisibilityMixin"
    );

    private boolean hasVertices; // a Vulkan backend (RenderPearl or vanilla) is present
    private boolean renderPearl; // RenderPearl's VulkanDevice is present
    private boolean sodium;
    private boolean mc1211; // running exactly Minecraft 1.21.11

    /**
     * Only the vulkanmod check in shouldApplyMixin queries the loader again on each call; every
     * other probe result is cached here.
     */
    @Override
    public void onLoad(final String mixinPackage) {
        final ClassLoader cl = VeloMixinPlugin.class.getClassLoader();
        // The class file is looked up as a resource, so the class is not loaded or initialised
        // here; a null URL means the backend is absent.
        this.renderPearl = cl.getResource("com/mojang/renderpearl/backend/vulkan/VulkanDevice.class") != null;
        // RenderPearl alone is enough; otherwise the vanilla blaze3d VulkanDevice class file must
        // be on the class path.
        this.hasVertices = this.renderPearl || cl.getResource("com/mojang/blaze3d/vulkan/VulkanDevice.class") != null;
        this.sodium = FabricLoader.getInstance().isModLoaded("sodium");
        // The match is exact, so 1.21.1 or a longer string such as one with a pre-release suffix
        // gives false, and so does a missing minecraft container.
        this.mc1211 = FabricLoader.getInstance().getModContainer("minecraft")
            .map(c -> c.getMetadata().getVersion().getFriendlyString().equals("1.21.11"))
            .orElse(false);
    }

    /**
     * The rules run in order. A mixin that passes them all is applied when the local flag is set;
     * otherwise it is applied only if its qualified name lacks .Vulkan. Example:
     * TurboFontPrepareMixin on 1.21.11 with no backend gets the flag through PORTED_1_21_11,
     * passes the TurboFont check and is accepted at the final flag test.
     */
    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        // The sets and prefixes compare simple names only; with no dot present, lastIndexOf
        // returns -1 and the whole string is kept.
        final String name = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        // Either Vulkan backend exists, or this mixin is ported to 1.21.11 and
        // that version is running.
        final boolean hasVertices = this.hasVertices
            || (this.mc1211 && PORTED_1_21_11.contains(name));
        // Vanilla terrain mixins stand down when Sodium is loaded.
        if (this.sodium && VANILLA_TERRAIN.contains(name)) return false;
        // The parked-window mixins are skipped when VulkanMod is loaded.
        if ((name.equals("ParkedWindowMixin") || name.equals("ParkedShowWindowMixin"))
                && FabricLoader.getInstance().isModLoaded("vulkanmod")) return false;
        // This runs before the family rules, so with RenderPearl a name such as TurboSkyDeferMixin
        // is refused here even though a backend exists.
        if (this.renderPearl && ONLY_26_2.contains(name)) return false;
        // GpuCosmetics names are not in PORTED_1_21_11, so they need a detected backend.
        if (name.startsWith("GpuCosmetics") && !hasVertices) return false;
        // Shader, shadow and Sodium-side families need a Vulkan backend.
        if ((name.startsWith("VeloShaders") || name.startsWith("VeloShadow")
                || name.startsWith("VeloSodium") || name.startsWith("VeloFoliage")
                || name.startsWith("VeloBlockRender") || name.startsWith("VeloFluid")) && !hasVertices) return false;
        // All of these except VeloShaders also need Sodium.
        if ((name.startsWith("VeloShadow") || name.startsWith("VeloSodium")
                || name.startsWith("VeloFoliage")
                || name.startsWith("VeloBlockRender") || name.startsWith("VeloFluid")) && !sodium) return false;
        // Turbo families need a Vulkan backend; TurboSodium also needs Sodium.
        if (name.startsWith("TurboSodium") && (!sodium || !hasVertices)) return false;
        // The Turbo prefixes pass without a backend only on 1.21.11 and only for names in
        // PORTED_1_21_11; no TurboSky or SkyboxFrame name is listed there.
        if (name.startsWith("TurboFarm") && !hasVertices) return false;
        if (name.startsWith("TurboPacket") && !hasVertices) return false;
        if (name.startsWith("TurboEntity") && !hasVertices) return false;
        if (name.startsWith("TurboSky") && !hasVertices) return false;
        if (name.startsWith("SkyboxFrame") && !hasVertices) return false;
        if (name.startsWith("TurboFont") && !hasVertices) return false;
        if (name.startsWith("TurboHud") && !hasVertices) return false;
        if (hasVertices) return true;
        // The leading dot means only simple names starting with Vulkan are refused. Unlisted names
        // such as ParkedWindowMixin still apply without a backend.
        return !mixinClassName.contains(".Vulkan"); // no Vulkan backend present
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null leaves the config's default refmap in use.
        return null;
    }

    @Override
    public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those the config lists.
        return null;
    }

    @Override
    public void preApply(final String targetClassName, ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {}

    @Override
    public void postApply(final String targetClassName, ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {}
}
