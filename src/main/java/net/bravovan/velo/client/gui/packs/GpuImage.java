package net.bravovan.velo.client.gui.packs;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * A GPU-backed image for the pack editor.
 *
 * <p>Usage: {@link #upload} ARGB-packed {@code int[]} pixels and {@link #draw} stretched to any
 * on-screen rect. A thin wrapper over {@link net.minecraft.class_1043}; owns its texture id, so
 * {@link #release} when done.
 */
@Environment(EnvType.CLIENT)
public final class GpuImage {
	/**
	 * Gives every image a distinct texture id; not synchronized, so construct on one thread.
	 */
	private static int counter;

	private final class_2960 id;
	private final class_1043 texture;
	public final int width, height;
	private boolean released;

	public GpuImage(String name, int width, int height) {
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
		// The name only labels the texture; the id comes from the counter, so duplicate names
		// never collide.
		this.id = class_2960.method_60655("velo-client", "pack_editor/" + (counter++));
		class_1011 image = new class_1011(this.width, this.height, true);
		this.texture = new class_1043(() -> "velo " + name, image);
		class_310.method_1551().method_1531().method_4616(this.id, this.texture);
	}

	/** Upload the whole image from ARGB-packed pixels ({@code width*height}, row-major). */
	public void upload(int[] argb) {
		upload(argb, 0, 0, this.width, this.height, this.width);
	}

	/** Upload a subregion from a larger ARGB buffer — lets callers re-render a rect and resend only it. */
	public void upload(int[] argb, int x, int y, int w, int h, int stride) {
		if (this.released) return;
		class_1011 image = this.texture.method_4525();
		// Without a backing image there is nothing to write, so the call does nothing.
		if (image == null) return;
		for (int row = 0; row < h; row++)
			for (int col = 0; col < w; col++)
				image.method_61941(x + col, y + row, argb[row * stride + col]);
		// One upload to the GPU per call, after all pixels are written.
		this.texture.method_4524();
	}

	/** Write a rect at {@code (x, y)} without flushing — batch several rects, then one {@link #flush}. */
	public void put(int[] argb, int x, int y, int w, int h) {
		if (this.released) return;
		class_1011 image = this.texture.method_4525();
		if (image == null) return;
		for (int row = 0; row < h; row++)
			for (int col = 0; col < w; col++)
				image.method_61941(x + col, y + row, argb[row * w + col]);
	}

	/** Flush all puts since the last upload to the GPU. */
	public void flush() {
		if (!this.released) this.texture.method_4524();
	}

	/** Draw stretched to {@code (x, y, w, h)}. */
	public void draw(class_332 context, int x, int y, int w, int h) {
		draw(context, x, y, w, h, 0, 0, this.width, this.height);
	}

	/** Draw the source rect {@code (u, v, sw, sh)} stretched to the destination. */
	public void draw(class_332 context, int x, int y, int w, int h, int u, int v, int sw, int sh) {
		if (this.released) return;
		// The texture size is passed as the full image so (u, v, sw, sh) are pixel coordinates
		// within it.
		context.method_25302(class_10799.field_56883, this.id, x, y, u, v, w, h, sw, sh, this.width, this.height);
	}

	/** Draw stretched + multiplied by {@code color} (ARGB). */
	public void drawTinted(class_332 context, int x, int y, int w, int h, int color) {
		if (this.released) return;
		context.method_25293(class_10799.field_56883, this.id, x, y, 0f, 0f, w, h, this.width, this.height, this.width, this.height, color);
	}

	/** Free the GPU texture — owned images never self-clean. */
	public void release() {
		// Releasing twice is a no-op; after release every upload, put and draw call does nothing.
		if (this.released) return;
		this.released = true;
		class_310.method_1551().method_1531().method_4615(this.id);
	}
}
