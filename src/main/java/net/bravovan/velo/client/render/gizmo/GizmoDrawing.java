/*
 * Collects debug shapes queued by static calls during a frame and draws them once when world
 * rendering reaches the debug-render event. Each queue call returns a VisibilityConfigurable so
 * the caller can mark that shape to show through walls. flush shifts the matrix stack by minus the
 * camera position, offers every shape a depth-tested pass, redraws the marked ones without depth,
 * and then empties the queue. Shapes therefore live only until the next flush and must be queued
 * again each frame to stay visible.
 */
package net.bravovan.velo.client.render.gizmo;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_761;

/**
 * Client-side gizmos: shapes queued during a frame are drawn at world coordinates just before debug rendering,
 * then discarded.
 */
@Environment(EnvType.CLIENT)
public final class GizmoDrawing {
    @Environment(EnvType.CLIENT)
    public static final class VisibilityConfigurable {
        final Shape shape;

        VisibilityConfigurable(Shape shape) {
            this.shape = shape;
        }

        /**
         * Sets the flag on the shape that is already queued. It only has an effect if called
         * before the next flush, which reads throughWalls and then discards the shape.
         */
        public VisibilityConfigurable ignoreOcclusion() {
            this.shape.throughWalls = true;
            return this;
        }
    }

    @Environment(EnvType.CLIENT)
    abstract static class Shape {
        /**
         * flush reads this to decide on the second, no-depth pass. It defaults to false, so a
         * shape is occluded unless ignoreOcclusion is called.
         */
        boolean throughWalls;

        abstract void draw(class_4587 matrices, class_4597 consumers, boolean noDepth);
    }

    /**
     * Shapes queued since the last flush. add fills this shared static list, and flush empties it
     * on every path that finds it non-empty.
     */
    private static final List<Shape> FRAME = new ArrayList<>();

    static {
        // A named phase ordered after the default phase, so flush runs after listeners registered
        // normally on the same event and sees any shapes they queue there.
        class_2960 late = class_2960.method_60655("velo-client", "gizmo_flush");
        WorldRenderEvents.BEFORE_DEBUG_RENDER.addPhaseOrdering(Event.DEFAULT_PHASE, late);
        WorldRenderEvents.BEFORE_DEBUG_RENDER.register(late, (WorldRenderEvents.DebugRender) GizmoDrawing::flush);
    }

    private GizmoDrawing() {
    }

    /**
     * The body is empty because calling it loads the class, which runs the static block above and
     * registers flush. Without such a call the event hook may never be installed.
     */
    public static void init() {
    }

    private static VisibilityConfigurable add(Shape shape) {
        FRAME.add(shape);
        return new VisibilityConfigurable(shape);
    }

    public static VisibilityConfigurable box(class_238 box, DrawStyle style) {
        return add(new BoxShape(box, style));
    }

    public static VisibilityConfigurable box(class_238 box, DrawStyle style, boolean ignored) {
        return box(box, style);
    }

    public static VisibilityConfigurable box(class_2338 pos, DrawStyle style) {
        return box(new class_238(pos), style);
    }

    public static VisibilityConfigurable box(class_2338 pos, float inflate, DrawStyle style) {
        return box(new class_238(pos).method_1014(inflate), style);
    }

    public static VisibilityConfigurable line(class_243 from, class_243 to, int color) {
        return line(from, to, color, 1.0F);
    }

    public static VisibilityConfigurable line(class_243 from, class_243 to, int color, float width) {
        return add(new LineShape(from, to, color));
    }

    public static VisibilityConfigurable point(class_243 pos, int color, float size) {
        // Half-size of the cube, with a floor of 0.02. Size 4 gives 0.05, while size 1 gives
        // 0.0125 and is raised to 0.02.
        double r = Math.max(0.02, size * 0.0125);
        return add(new BoxShape(new class_238(pos.method_1023(r, r, r), pos.method_1031(r, r, r)), DrawStyle.filled(color)));
    }

    public static VisibilityConfigurable blockLabel(String text, class_2338 pos, int line, int color, float scale) {
        return add(new TextShape(text, class_243.method_24953(pos).method_1031(0.0, 0.6 + (line * 0.25), 0.0), color, scale * 0.025F));
    }

    public static VisibilityConfigurable entityLabel(class_1297 entity, int line, String text, int color, float scale) {
        // Stacks labels above a height read from the entity, using an offset of that value plus
        // 0.5 plus 0.25 per line.
        return add(new TextShape(text, entity.method_19538().method_1031(0.0, entity.method_17682() + 0.5 + (line * 0.25), 0.0), color, scale * 0.025F));
    }

    public static VisibilityConfigurable text(String text, class_243 pos, TextGizmo.Style style) {
        return add(new TextShape(text, pos, style.color(), style.scale() * 0.025F));
    }

    private static void flush(WorldRenderContext context) {
        if (FRAME.isEmpty()) {
            return;
        }
        class_4587 matrices = context.matrices();
        class_4597 consumers = context.consumers();
        // Without a matrix stack or buffer source nothing can be drawn. The queue is still cleared
        // so stale shapes do not carry over into the next frame.
        if (matrices == null || consumers == null) {
            FRAME.clear();
            return;
        }
        class_243 cam = class_310.method_1551().field_1773.method_19418().method_19326();
        matrices.method_22903();
        // Shapes hold absolute positions, so the whole stack is shifted by minus the camera
        // position, and a shape at the camera position lands at the origin.
        matrices.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);
        try {
            // Every shape is offered the depth-tested pass, so see-through boxes and lines also
            // appear normally where nothing blocks them.
            for (Shape s : FRAME) {
                s.draw(matrices, consumers, false);
            }
            // Second pass for shapes that should stay visible behind blocks.
            for (Shape s : FRAME) {
                if (s.throughWalls) {
                    s.draw(matrices, consumers, true);
                }
            }
        } finally {
            // The finally keeps the push and pop balanced, and the queue emptied, even if a
            // shape's draw throws.
            matrices.method_22909();
            FRAME.clear();
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Draw {
        static void filledBox(class_4587 m, class_4588 v, class_238 b, float[] c) {
            class_761.method_3258(m, v, b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324, c[0], c[1], c[2], c[3]);
        }

        static void boxLines(class_4587 m, class_4588 v, class_238 b, float[] c) {
            class_761.method_22982(m, v, b, c[0], c[1], c[2], c[3]);
        }
    }

    /**
     * Splits packed ARGB into 0..1 floats in the order red, green, blue, alpha. The unsigned shift
     * keeps alpha non-negative, so 0x80FF0000 gives 1.0, 0.0, 0.0 and about 0.502.
     */
    private static float[] rgba(int argb) {
        return new float[]{((argb >> 16) & 0xFF) / 255.0F, ((argb >> 8) & 0xFF) / 255.0F,
                (argb & 0xFF) / 255.0F, (argb >>> 24) / 255.0F};
    }

    @Environment(EnvType.CLIENT)
    private static final class BoxShape extends Shape {
        final class_238 box;
        final DrawStyle style;

        BoxShape(class_238 box, DrawStyle style) {
            this.box = box;
            this.style = style;
        }

        @Override
        void draw(class_4587 m, class_4597 consumers, boolean noDepth) {
            // A fill of 0 skips the filled part, so a stroke-only style draws just the outline.
            // The stroke check below works the same way.
            if (style.fill() != 0) {
                float[] c = rgba(style.fill());
                // The no-depth pass swaps in the layers from VeloGizmoLayers, while the
                // depth-tested pass uses the standard layers.
                class_4588 fill = consumers.getBuffer(noDepth ? VeloGizmoLayers.filledNoDepth() : class_1921.method_49047());
                Draw.filledBox(m, fill, box, c);
            }
            if (style.stroke() != 0) {
                float[] c = rgba(style.stroke());
                class_4588 lines = consumers.getBuffer(noDepth ? VeloGizmoLayers.linesNoDepth() : class_1921.method_23594());
                Draw.boxLines(m, lines, box, c);
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class LineShape extends Shape {
        final class_243 from;
        final class_243 to;
        final int color;

        LineShape(class_243 from, class_243 to, int color) {
            this.from = from;
            this.to = to;
            this.color = color;
        }

        @Override
        void draw(class_4587 m, class_4597 consumers, boolean noDepth) {
            class_4588 lines = consumers.getBuffer(noDepth ? VeloGizmoLayers.linesNoDepth() : class_1921.method_23594());
            class_243 d = to.method_1020(from);
            double len = d.method_1033();
            // Guards the normalization below, where a near-zero length would divide by about zero.
            // For example, (0,0,0) to (3,4,0) gives length 5 and normal (0.6, 0.8, 0).
            if (len < 1.0E-6) {
                return;
            }
            float nx = (float) (d.field_1352 / len);
            float ny = (float) (d.field_1351 / len);
            float nz = (float) (d.field_1350 / len);
            class_4587.class_4665 e = m.method_23760();
            // Two vertices sharing one color and normal form a single segment in the lines buffer.
            lines.method_56824(e, (float) from.field_1352, (float) from.field_1351, (float) from.field_1350).method_39415(color).method_60831(e, nx, ny, nz);
            lines.method_56824(e, (float) to.field_1352, (float) to.field_1351, (float) to.field_1350).method_39415(color).method_60831(e, nx, ny, nz);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class TextShape extends Shape {
        final String text;
        final class_243 pos;
        final int color;
        final float scale;

        TextShape(String text, class_243 pos, int color, float scale) {
            this.text = text;
            this.pos = pos;
            this.color = color;
            this.scale = scale;
        }

        @Override
        void draw(class_4587 m, class_4597 consumers, boolean noDepth) {
            // Text is drawn in exactly one pass: see-through text only in the no-depth pass.
            if (noDepth != throughWalls) {
                return;
            }
            class_310 client = class_310.method_1551();
            class_327 font = client.field_1772;
            m.method_22903();
            m.method_22904(pos.field_1352, pos.field_1351, pos.field_1350);
            // The rotation comes from the same camera that flush uses, so the label turns with the
            // view. The negative y scale then flips the vertical axis for text drawing.
            m.method_22907(client.field_1773.method_19418().method_23767());
            m.method_22905(scale, -scale, scale);
            // Centers the text horizontally on pos, so a width of 40 gives x = -20.
            float x = -font.method_1727(text) / 2.0F;
            // The text layer mode follows noDepth, matching the pass in which this call runs.
            font.method_27521(text, x, 0, color, false, m.method_23760().method_23761(), consumers, noDepth ? class_327.class_6415.field_33994 : class_327.class_6415.field_33993, 0, 15728880);
            m.method_22909();
        }
    }
}
