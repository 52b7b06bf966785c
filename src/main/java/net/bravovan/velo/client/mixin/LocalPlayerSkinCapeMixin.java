package net.bravovan.velo.client.mixin;

import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12079;
import net.minecraft.class_1304;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_7920;
import net.minecraft.class_8685;
import net.bravovan.velo.client.cosmetics.CapeDefinition;
import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.cosmetics.RemoteCapeCache;
import net.bravovan.velo.client.modules.cosmetics.CapeCosmeticsModule;
import net.bravovan.velo.client.network.VeloUserRegistry;
import net.bravovan.velo.client.skins.SkinTryOn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Rewrites the player's skin textures AFTER vanilla builds them, as a copy of the record.
//
//   * skin  - local player: try-on texture and model.
//   * cape  - local: cape from CapeManager; remote: cape resolved from the user registry. With the
//             wavy cape active the cape texture is used once it is ready; otherwise the cape is hidden.
//   * elytra- when an elytra is worn, the cape's elytra texture replaces it if there is one.
@Environment(EnvType.CLIENT)
@Mixin(class_742.class)
public abstract class LocalPlayerSkinCapeMixin
{
	@Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
	private void velo$tryOnSkin(CallbackInfoReturnable<class_8685> cir)
	{
		class_2960 skin = SkinTryOn.texture();
		// The try-on applies only to the local player; others keep their own skin.
		if (skin == null || (Object) this != class_310.method_1551().field_1724)
		{
			return;
		}
		class_8685 original = cir.getReturnValue();
		// Keeps the original cape, elytra and last component; only the body texture and model
		// change.
		cir.setReturnValue(new class_8685(
			new class_12079.class_10726(skin, skin),
			original.comp_1627(),
			original.comp_1628(),
			SkinTryOn.slim() ? class_7920.field_41122 : class_7920.field_41123,
			original.comp_1630()));
	}

	/**
	 * Both handlers wrap the same RETURN, and each reads getReturnValue, so the one that runs
	 * second builds on the first one's record.
	 */
	@Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
	private void velo$overrideCapeAndElytra(CallbackInfoReturnable<class_8685> cir)
	{
		Optional<CapeDefinition> equipped;
		// The local player's cape comes from CapeManager; remote players' capes are looked up by
		// UUID and profile name.
		if ((Object) this == class_310.method_1551().field_1724)
		{
			equipped = CapeManager.renderCape();
		}
		else
		{
			class_742 self = (class_742)(Object)this;
			equipped = RemoteCapeCache.resolve(VeloUserRegistry.capeIdFor(
				self.method_5667(), self.method_7334().name()));
		}
		if (equipped.isEmpty())
		{
			return;
		}
		CapeDefinition definition = equipped.get();
		boolean overrideCape = CapeCosmeticsModule.waveyActive();
		// hideCape is always the opposite of overrideCape, so the early return below can only
		// trigger when neither flag allows a change.
		boolean hideCape = !overrideCape;
		// Only an elytra in the chest slot, field_6174, picks up the cape's elytra texture.
		Optional<class_2960> elytraTexture = ((class_742)(Object)this).method_6118(class_1304.field_6174).method_7909() == class_1802.field_8833
			? CapeManager.elytraTextureIdentifier(definition) : Optional.empty();
		if (!overrideCape && !hideCape && elytraTexture.isEmpty())
		{
			return;
		}
		class_8685 original = cir.getReturnValue();
		// A null cape asset hides the cape.
		class_12079.class_12081 capeAsset = hideCape ? null : original.comp_1627();
		if (overrideCape)
		{
			// If the texture isn't ready yet, the vanilla cape stays for now.
			class_2960 capeTexture = CapeManager.textureIfReady(definition);
			if (capeTexture != null)
			{
				capeAsset = new class_12079.class_10726(capeTexture, capeTexture);
			}
		}
		class_12079.class_12081 elytraAsset = original.comp_1628();
		if (elytraTexture.isPresent())
		{
			class_2960 id = elytraTexture.get();
			elytraAsset = new class_12079.class_10726(id, id);
		}
		cir.setReturnValue(new class_8685(
			original.comp_1626(), capeAsset, elytraAsset, original.comp_1629(), original.comp_1630()));
	}
}
