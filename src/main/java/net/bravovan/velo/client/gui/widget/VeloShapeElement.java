package net.bravovan.velo.client.gui.widget;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/**
 * Draws a batch of solid-colour quads on the GUI pipeline.
 */
@Environment(EnvType.CLIENT)
record VeloShapeElement(
	Matrix3x2fc pose,
	float[] xy,
	int[] colors,
	int quadCount,
	class_8030 scissorArea,
	class_8030 bounds
) implements class_11244 {

	/**
	 * Queues coloured quads onto the current frame's GUI state. {@code vertices}
	 * must be a packed {@code x1,y1,x2,y2,...} stream of corner coordinates,
	 * {@code colors} one colour per vertex, four corners per quad, and
	 * {@code quads} the number of quads passed in. The quads are skipped when
	 * the given bounds fall entirely outside the current scissor area.
	 */
	static void submit(class_332 context, float[] vertices, int[] colors, int quads, int x1, int y1, int x2, int y2) {
		Matrix3x2f pose = new Matrix3x2f(context.method_51448());
		class_8030 scissor = context.field_44659.method_70863();
		// The bounds are transformed by the pose first so they compare with the scissor in screen
		// space.
		class_8030 area = new class_8030(x1, y1, x2 - x1, y2 - y1).method_71523(pose);
		if (scissor != null) {
			// Intersecting with the scissor yields null when nothing overlaps; a null result drops
			// the quads for this frame.
			area = scissor.method_49701(area);
		}
		if (area == null) {
			return;
		}
		// Arrays are trimmed to eight floats and four colours per quad, so callers may pass larger
		// reused buffers but not shorter ones.
		context.field_59826.method_70919(new VeloShapeElement(
			pose, Arrays.copyOf(vertices, quads * 8), Arrays.copyOf(colors, quads * 4), quads, scissor, area
		));
	}

	@Override
	public void method_70917(class_4588 vertexConsumer) {
		// The pose is copied because the vertex call takes a mutable matrix while the record holds
		// a read-only view.
		Matrix3x2f matrix = new Matrix3x2f(this.pose);
		for (int i = 0; i < this.quadCount * 4; i++) {
			vertexConsumer.method_70815(matrix, this.xy[i * 2], this.xy[i * 2 + 1])
				.method_39415(this.colors[i]);
		}
	}

	@Override
	public RenderPipeline comp_4055() {
		return class_10799.field_56879;
	}

	@Override
	public class_11231 comp_4056() {
		return class_11231.method_70899();
	}

	@Override
	public class_8030 comp_4069() {
		return this.scissorArea;
	}

	@Override
	public class_8030 comp_4274() {
		return this.bounds;
	}
}
