/*
 * Holds two render layers, one for lines and one for filled quads, which GizmoDrawing's shapes use
 * in their no-depth pass in place of the standard layers. Both are built once when the class
 * loads, and the accessors return those same instances on every call.
 */
package net.bravovan.velo.client.render.gizmo;

import java.util.OptionalDouble;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4668;

@Environment(EnvType.CLIENT)
final class VeloGizmoLayers {
    private static final class_1921 LINES = class_1921.method_24048("velo_gizmo_lines_no_depth",
            class_290.field_29337, class_293.class_5596.field_27377, 1536,
            class_1921.class_4688.method_23598().method_34578(class_4668.field_29433).method_23609(new class_4668.class_4677(OptionalDouble.of(2.0))).method_23607(class_4668.field_22241).method_23615(class_4668.field_21370).method_23604(class_4668.field_21346).method_23603(class_4668.field_21345).method_23616(class_4668.field_21350).method_23617(false));
    private static final class_1921 FILLED = class_1921.method_24049("velo_gizmo_filled_no_depth",
            class_290.field_1576, class_293.class_5596.field_27380, 1536, false, true,
            class_1921.class_4688.method_23598().method_34578(class_4668.field_29442).method_23615(class_4668.field_21370).method_23604(class_4668.field_21346).method_23603(class_4668.field_21345).method_23616(class_4668.field_21350).method_23617(false));

    private VeloGizmoLayers() {
    }

    /**
     * Only called from the shape draw methods, and only when noDepth is true.
     */
    static class_1921 linesNoDepth() {
        return LINES;
    }

    static class_1921 filledNoDepth() {
        return FILLED;
    }
}
