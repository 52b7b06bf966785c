package net.bravovan.velo.client.modules.rendering;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Hook for rendering Velo's shadow pass from the given camera position. */
@Environment(EnvType.CLIENT)
public interface VeloShadowPassHook {
	/**
	 * Position passed in absolute world coordinates, matching those fed to VeloShadowMap.update.
	 */
	void velo$shadowPass(double camX, double camY, double camZ);
}
