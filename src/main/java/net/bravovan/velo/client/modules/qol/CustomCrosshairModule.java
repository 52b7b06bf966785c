package net.bravovan.velo.client.modules.qol;

import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.bravovan.velo.client.crosshair.CrosshairDefinition;
import net.bravovan.velo.client.crosshair.CrosshairManager;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Draws the crosshair equipped from the crosshair library in place of the vanilla one, with its
 * hit frame while the crosshair is on an entity.
 */
@Environment(EnvType.CLIENT)
public final class CustomCrosshairModule extends AbstractModule implements Configurable {
    private static volatile CustomCrosshairModule instance;

    private double scale = 1.0;
    private boolean showHits = true;

    public CustomCrosshairModule() {
        super("custom-crosshair", "Custom Crosshair", "Your own crosshair from the crosshair library, with a hit frame when aiming at someone.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
    }

    /**
     * Draws the equipped crosshair centred on a screen of this size; false when none is equipped
     * or its picture is not loaded, so the caller draws the vanilla one.
     */
    public static boolean renderIfEquipped(class_332 context, int screenWidth, int screenHeight, boolean onTarget) {
        Optional<CrosshairDefinition> equipped = CrosshairManager.equipped();
        if (equipped.isEmpty()) return false;
        CustomCrosshairModule m = instance;
        CrosshairDefinition def = equipped.get();
        // With no module instance, hit frames still show. The frame needs a target and a crosshair
        // that defines one.
        boolean hit = onTarget && def.hitMode() != CrosshairDefinition.HitMode.NONE && (m == null || m.showHits);
        class_2960 texture = CrosshairManager.textureIdentifier(def.id(), hit);
        // A missing picture falls back to the vanilla crosshair rather than drawing nothing.
        if (texture == null) return false;
        // Canvas size times scale, at least 1 pixel; a 16-pixel canvas at 1.25x is 20.
        int size = Math.max(1, (int) Math.round(def.canvasSize() * (m == null ? 1.0 : m.scale)));
        // Integer centring floors the odd leftover: screen 427 and size 20 give x = 203.
        int x = (screenWidth - size) / 2;
        int y = (screenHeight - size) / 2;
        context.method_25293(class_10799.field_56883, texture, x, y, 0, 0, size, size, size, size, size, size, 0xFFFFFFFF);
        return true;
    }

    @Override
    public List<ConfigField> configFields() {
        // Scale snaps to quarter steps: 1.3 becomes 1.25.
        return List.of(
                new ConfigField.SliderField("Scale", 0.5, 3, () -> scale, v -> scale = Math.round(v * 4) / 4.0,
                        v -> String.format(java.util.Locale.ROOT, "%.2fx", v)),
                new ConfigField.ToggleField("Show Hit Frame", () -> showHits, v -> showHits = v));
    }
}
