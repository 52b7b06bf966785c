package net.bravovan.velo.client.cosmetics;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.bravovan.velo.client.modules.performance.CosmeticsQualityModule;

/**
 * An animated cloak: its GIF decoded into cape-sized frames, played through one dynamic texture
 * that is re-uploaded whenever the frame changes.
 */
@Environment(EnvType.CLIENT)
public final class AnimatedCapeAsset {
    private static final Map<String, AnimatedCapeAsset> ASSETS = new ConcurrentHashMap<>();

    private final String capeId;
    private final class_2960 identifier;
    private final List<class_1011> frames;
    private final int[] ends;
    private final int width, height;
    private final SmoothTexture texture;
    private final long startNanos = System.nanoTime();
    private int shown = -1;
    private volatile long lastUsedNanos = System.nanoTime();

    private AnimatedCapeAsset(String capeId, class_2960 identifier, List<class_1011> frames, List<Integer> delays) {
        this.capeId = capeId;
        this.identifier = identifier;
        this.frames = frames;
        this.ends = new int[delays.size()];
        int total = 0;
        for (int i = 0; i < ends.length; i++) ends[i] = total += Math.max(20, delays.get(i));
        this.width = frames.get(0).method_4307();
        this.height = frames.get(0).method_4323();
        this.texture = new SmoothTexture(() -> "animated cloak " + capeId, width, height);
    }

    /** The loaded animation for this cloak id, or null. */
    public static AnimatedCapeAsset existing(String capeId) {
        return capeId == null ? null : ASSETS.get(capeId);
    }

    /**
     * Decodes a GIF into frames of the tier's cape size. Runs off the client thread; the texture is
     * registered by {@link #register()}.
     */
    static AnimatedCapeAsset decode(String capeId, class_2960 identifier, byte[] gif) throws IOException {
        int texels = CosmeticsQualityModule.capeTexels(ramTexels());
        List<class_1011> frames = new ArrayList<>();
        List<Integer> delays = new ArrayList<>();
        GifDecoder.decodeCanvases(new ByteArrayInputStream(gif), (canvas, delay) -> {
            frames.add(toCapeFrame(canvas, texels));
            delays.add(delay);
        });
        if (frames.isEmpty()) throw new IOException("No frames in animated cloak " + capeId);
        return new AnimatedCapeAsset(capeId, identifier, frames, delays);
    }

    /** Registers the texture on the client thread and makes the asset findable. */
    AnimatedCapeAsset register() {
        AnimatedCapeAsset old = ASSETS.put(capeId, this);
        if (old != null && old != this) {
            // Newer art for the same cloak replaces the old texture.
            if (!old.identifier.equals(identifier)) class_310.method_1551().method_1531().method_4615(old.identifier);
            old.frames.forEach(class_1011::close);
        }
        class_310.method_1551().method_1531().method_4616(identifier, texture);
        advance();
        return this;
    }

    public class_2960 identifier() {
        advance();
        return identifier;
    }

    public int width() { return width; }

    public int height() { return height; }

    /** The frame shown at this moment. */
    public class_1011 currentFrame() {
        lastUsedNanos = System.nanoTime();
        return frames.get(frameAt());
    }

    private int frameAt() {
        if (frames.size() == 1) return 0;
        long ms = (System.nanoTime() - startNanos) / 1_000_000L % ends[ends.length - 1];
        for (int i = 0; i < ends.length; i++) {
            if (ms < ends[i]) return i;
        }
        return ends.length - 1;
    }

    /** Copies the current frame into the texture when it changed. */
    private void advance() {
        lastUsedNanos = System.nanoTime();
        int frame = frameAt();
        if (frame == shown) return;
        shown = frame;
        frames.get(frame).method_47594(texture.method_4525(), 0, 0, 0, 0, width, height, false, false);
        texture.method_4524();
    }

    /** The cape size tier changed: every animation is dropped and rebuilt at the new size on next use. */
    public static void qualityChanged() {
        for (String id : List.copyOf(ASSETS.keySet())) release(id);
        CapeManager.forgetTextures();
    }

    /** Frees animations not drawn for {@code ms} milliseconds; they load again when next drawn. */
    public static void releaseIdle(int ms) {
        long cutoff = System.nanoTime() - ms * 1_000_000L;
        ASSETS.forEach((id, asset) -> {
            if (asset.lastUsedNanos < cutoff) release(id);
        });
        CapeManager.forgetTextures();
    }

    private static void release(String id) {
        AnimatedCapeAsset asset = ASSETS.remove(id);
        if (asset == null) return;
        class_310 client = class_310.method_1551();
        if (client != null) client.method_1531().method_4615(asset.identifier);
        asset.frames.forEach(class_1011::close);
    }

    /** Pixels per cape texel from the heap size: 16 with 6 GB or more, 8 with 3 GB, else 4. */
    private static int ramTexels() {
        long max = Runtime.getRuntime().maxMemory() >> 20;
        return max >= 6144 ? 16 : max >= 3072 ? 8 : 4;
    }

    /** Scales one cape-layout canvas to 64x32 texels of {@code texels} pixels, never upscaling. */
    private static class_1011 toCapeFrame(BufferedImage canvas, int texels) {
        int layoutW = canvas.getWidth();
        // A canvas at least as tall as wide holds the layout in its upper half.
        int layoutH = canvas.getHeight() >= layoutW ? layoutW / 2 : canvas.getHeight();
        int w = Math.max(64, Math.min(64 * texels, layoutW - layoutW % 64));
        int h = w / 2;
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, layoutW > w
                ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(canvas, 0, 0, w, h, 0, 0, layoutW, Math.max(1, layoutH), null);
        g.dispose();
        class_1011 image = new class_1011(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) image.method_61941(x, y, out.getRGB(x, y));
        }
        return image;
    }

    /** A dynamic texture sampled with linear filtering, so large cloak art scales down smoothly. */
    @Environment(EnvType.CLIENT)
    public static class SmoothTexture extends class_1043 {
        public SmoothTexture(Supplier<String> label, class_1011 image) {
            super(label, image);
            smooth();
        }

        public SmoothTexture(Supplier<String> label, int width, int height) {
            super(label, width, height, false);
            smooth();
        }

        private void smooth() {
            this.field_63613 = com.mojang.blaze3d.systems.RenderSystem.getSamplerCache()
                    .method_75294(com.mojang.blaze3d.textures.FilterMode.LINEAR);
        }
    }
}
