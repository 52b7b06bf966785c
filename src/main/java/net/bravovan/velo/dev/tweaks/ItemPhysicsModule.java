package net.bravovan.velo.dev.tweaks;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

import org.joml.Matrix4f;

/**
 * Dropped items lie flat on the ground and tumble end-over-end through the air
 * instead of floating and spinning.
 *
 * Cosmetic only.
 */
@Environment(EnvType.CLIENT)
public final class ItemPhysicsModule extends AbstractModule implements Configurable {

    private static ItemPhysicsModule instance;
    private double spinSpeed = 1.0;

    public ItemPhysicsModule() {
        super("item-physics", "Item Physics",
                "Dropped items lie flat on the ground and tumble through the air instead of "
                        + "floating and spinning.",
                ModuleCategory.RENDERING, SafetyTag.COSMETIC_ONLY, false);
        // The latest constructed instance is what the static hooks read.
        instance = this;
    }

    public static boolean active() {
        ItemPhysicsModule m = instance;
        return m != null && m.isEnabled();
    }

    /**
     * The item's render transform. {@code grounded == false} is the airborne tumble;
     * grounded items whose model box is at most one pixel deep lie flat, with the
     * {@code count} stacked copies lifted to fit; thicker grounded items stand on
     * the bottom of their box.
     */
    public static Matrix4f pose(boolean grounded, float age, float seed, class_238 box, int count) {
        float cx = (float) (box.field_1323 + box.field_1320) / 2;
        float cy = (float) (box.field_1322 + box.field_1325) / 2;
        float cz = (float) (box.field_1321 + box.field_1324) / 2;
        float depth = (float) (box.field_1324 - box.field_1321);
        // A box at most one pixel deep (1/16 block) counts as a flat sprite item.
        boolean flat = depth <= 0.0625f;

        Matrix4f m = new Matrix4f();
        if (!grounded) {
            float size = (float) Math.max(box.field_1320 - box.field_1323,
                    Math.max(box.field_1325 - box.field_1322, depth));
            // Uses the static instance, so this path expects the module to have been constructed;
            // at speed 0 the item stops tumbling.
            float spin = age * 0.3f * (float) instance.spinSpeed;
            // Lifts the item by half its largest extent plus 0.1, so it can rotate freely without
            // dipping into the ground.
            return m.translate(0f, size / 2f + 0.1f, 0f)
                    .rotateY(seed)
                    .rotateX(spin)
                    .translate(-cx, -cy, -cz);
        }
        if (flat) {
            // Whole column half a depth up, each extra copy one more spacing step above the
            // bottom. The +1/200 keeps the bottom off the surface so it can't z-fight the tile
            // it rests on.
            float spread = count > 1 ? depth * 1.5f * (count - 1) / 2f : 0f;
            return m.translate(0f, depth / 2f + spread + 0.005f, 0f)
                    .rotateY(seed)
                    .rotateX(1.5707964f)
                    .translate(-cx, -cy, -cz);
        }
        // Thick models stay upright, resting on the bottom of their box.
        return m.rotateY(seed).translate(-cx, (float) -box.field_1322, -cz);
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.SliderField("Tumble Speed In The Air", 0.0, 3.0, () -> spinSpeed,
                        v -> spinSpeed = Math.round(v * 10) / 10.0, v -> String.format("%.1fx", v))
        );
    }
}
