package net.bravovan.velo.client.modules.rendering;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Access to a renderer's should-draw flags. */
@Environment(EnvType.CLIENT)
public interface VeloShouldDrawAccess {
	/**
	 * The returned array is the renderer's own, so writes change what it draws.
	 */
	boolean[] velo$shouldDraw();
}
