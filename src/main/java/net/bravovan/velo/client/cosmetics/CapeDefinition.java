package net.bravovan.velo.client.cosmetics;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One available cloak: its stable {@code id}, player-facing {@code name},
 * the file holding its assets and its physics tuning.
 */
@Environment(EnvType.CLIENT)
public record CapeDefinition(
        String id,
        String name,
        Path bundleFile,
        CapePhysicsPreset physicsPreset,
        boolean hasElytraTexture,
        boolean animated,
        String sourceItemId
) {}
