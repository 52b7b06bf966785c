package net.bravovan.velo.client.nowplaying;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloAnim;

/** Downloads/loads the player's album art as a dynamic texture and keeps the two most recent covers so track changes cross-fade. */
@Environment(EnvType.CLIENT)
public final class CoverArt {
  private static final int SIZE = 256;
  private static final HttpClient HTTP = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(6))
      .followRedirects(HttpClient.Redirect.NORMAL)
      .build();

  private static String wanted;
  private static class_2960 current;
  private static class_2960 previous;
  private static int currentColor = 0;
  private static int previousColor = 0;
  /** nanos when {@link #current} last changed; cross-fade progress reads off it */
  private static long swappedAt;
  /** bumps per request so a slow download can't overwrite a newer track's art */
  private static int serial;

  private CoverArt() {}

  /** Point the art at a file path or an http(s) URL. Null shows nothing; asking for the same art again is a no-op. */
  static void want(String art) {
    // Null maps to "" so a null request compares equal to the last one; release() sets wanted to
    // null, so the next want is never skipped as a repeat.
    String key = art == null ? "" : art;
    if (key.equals(wanted)) return;
    wanted = key;
    if (art == null) {
      // Bumping serial here makes any download still in flight drop its result on arrival.
      serial++;
      swap(null, 0);
      return;
    }
    // Captured per request and checked on the render thread; only the latest request may install
    // its texture.
    final int mine = ++serial;
    Thread.ofVirtual().name("velo-cover").start(() -> {
      try {
        byte[] bytes;
        if (art.startsWith("http://") || art.startsWith("https://")) {
          HttpResponse<byte[]> resp = HTTP.send(
              HttpRequest.newBuilder(URI.create(art)).timeout(Duration.ofSeconds(10)).GET().build(),
              HttpResponse.BodyHandlers.ofByteArray());
          // Error statuses yield no cover; the old art stays up.
          if (resp.statusCode() >= 400) return;
          bytes = resp.body();
        } else {
          bytes = Files.readAllBytes(Path.of(art));
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        // ImageIO returns null for formats it cannot read, so unknown bytes leave the cover
        // unchanged.
        if (image == null) return;
        BufferedImage square = square(image);
        final int color = vivid(square);
        // Native upload needs the render thread; by the time it runs the user may
        // have skipped on, so the result is discarded if a newer request won.
        class_1011 nativeImage = toNative(square);
        // Texture registration and the swap run on the client thread, so current, previous and
        // serial are only changed there.
        class_310.method_1551().execute(() -> {
          if (mine != serial) {
            nativeImage.close();
            return;
          }
          // Each request gets a fresh id from its serial, so a new cover never replaces a texture
          // that is still fading out.
          class_2960 id = class_2960.method_60655("velo-client", "nowplaying/cover_" + mine);
          class_310.method_1551().method_1531().method_4616(id, new SmoothCover(nativeImage));
          swap(id, color);
        });
      } catch (Exception ignored) {}  // no cover is fine; nothing sensible to do with it
    });
  }

  private static void swap(class_2960 keep, int keepColor) {
    // Only two covers are ever kept; the one before previous is freed here, so a third swap within
    // the fade cuts the oldest short.
    if (previous != null) class_310.method_1551().method_1531().method_4615(previous);
    previous = current;
    previousColor = currentColor;
    current = keep;
    currentColor = keepColor;
    // Restarts the cross-fade at 0 even when keep is null, so the old cover fades out to nothing.
    swappedAt = System.nanoTime();
  }

  /** Drops both textures and discards any load still in flight. */
  static void release() {
    // Both ids are freed; release leaves no texture registered.
    for (class_2960 id : new class_2960[]{ current, previous }) {
      if (id != null) class_310.method_1551().method_1531().method_4615(id);
    }
    previous = null;
    current = null;
    previousColor = 0;
    currentColor = 0;
    wanted = null;
    serial++;
  }

  /** 0 → all old cover, 1 → all new, over 350 ms. */
  private static float fade() {
    // Example: 175 ms after a swap gives 0.5; values are clamped to 1 after that but can never
    // drop below 0.
    return Math.min(1f, (System.nanoTime() - swappedAt) / 350_000_000f);
  }

  public static boolean has() {
    // The card stays visible while an old cover is still fading out, even after art was cleared.
    return current != null || (previous != null && fade() < 1f);
  }

  /** The covers' accent color as ARGB, cross-fading between old and new; {@code fallback} stands in where a cover has none. */
  public static int color(int fallback) {
    // A colour of 0 means "none found" from vivid(), so it falls back instead of lerping toward
    // transparent black.
    int to = current != null && currentColor != 0 ? currentColor : fallback;
    int from = previous != null && previousColor != 0 ? previousColor : fallback;
    float t = fade();
    if (t >= 1f) return to;
    return VeloAnim.lerpArgb(from, to, t);
  }

  /**
   * Draws both covers (old fading out under new) into the square at (x,y); overall
   * visibility multiplies in.
   */
  public static void draw(class_332 ctx, int x, int y, int size, float alpha) {
    float t = fade();
    if (previous != null && t < 1f)
      blit(ctx, previous, x, y, size, alpha);
    if (current != null)
      blit(ctx, current, x, y, size, alpha * t);
  }

  private static void blit(class_332 ctx, class_2960 id, int x, int y, int size, float alpha) {
    // Alpha is clamped to 0..1 first; a fully transparent draw is skipped.
    int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
    if (a <= 0) return;
    // Stretches the whole SIZE×SIZE texture over the size×size square.
    ctx.method_25293(class_10799.field_56883, id, x, y, 0f, 0f, size, size, SIZE, SIZE, SIZE, SIZE, (a << 24) | 0xFFFFFF);
  }

  /**
   * Largest centered square, halved (bilinear) while it is at least four times
   * SIZE, then scaled to SIZE in one bicubic pass.
   */
  private static BufferedImage square(BufferedImage src) {
    int side = Math.min(src.getWidth(), src.getHeight());
    int ox = (src.getWidth() - side) / 2;
    int oy = (src.getHeight() - side) / 2;
    BufferedImage s = src;
    // Halving in steps keeps bilinear sampling from skipping pixels; a 2000px side goes 1000 and
    // then 500, since 500 is below 1024, and then one bicubic pass brings it to 256.
    while (side >= SIZE * 4) {
      int half = side / 2;
      BufferedImage step = new BufferedImage(half, half, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = step.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawImage(s, 0, 0, half, half, ox, oy, ox + side, oy + side, null);
      g.dispose();
      s = step;
      side = half;
      // After the first step the crop is already applied, so later reads start at the origin.
      ox = oy = 0;
    }
    BufferedImage out = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = out.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.drawImage(s, 0, 0, SIZE, SIZE, ox, oy, ox + side, oy + side, null);
    g.dispose();
    return out;
  }

  /**
   * The cover's most saturated color region (36 hue buckets, weighted sat²·val, near-black pixels skipped)
   * lifted to a pleasant UI brightness. 0 when the art is near-grayscale.
   */
  private static int vivid(BufferedImage img) {
    int[] px = img.getRGB(0, 0, SIZE, SIZE, null, 0, SIZE);
    float[] bucket = new float[36];
    float[][] acc = new float[36][3]; // weighted r,g,b
    float[] hsb = new float[3];
    // Samples every third pixel, about 21,846 of 65,536, which is enough for a hue histogram.
    for (int i = 0; i < px.length; i += 3) { // stride 3 for speed
      int r = (px[i] >> 16) & 0xFF, g = (px[i] >> 8) & 0xFF, b = px[i] & 0xFF;
      Color.RGBtoHSB(r, g, b, hsb);
      if (hsb[2] < 0.18f) continue; // near-black backgrounds
      // Squaring saturation favours strong colours over large pale areas.
      float w = hsb[1] * hsb[1] * hsb[2];
      // Hue 1.0 would index 36; the clamp folds it into the last bucket.
      int bi = Math.min(35, (int) (hsb[0] * 36));
      bucket[bi] += w;
      acc[bi][0] += r * w;
      acc[bi][1] += g * w;
      acc[bi][2] += b * w;
    }
    int best = 0;
    for (int i = 1; i < 36; i++) if (bucket[i] > bucket[best]) best = i;
    // A winning bucket with almost no weight means near-grayscale art, so 0 is returned.
    if (bucket[best] < 0.5f) return 0;
    int r = Math.round(acc[best][0] / bucket[best]);
    int g = Math.round(acc[best][1] / bucket[best]);
    int b = Math.round(acc[best][2] / bucket[best]);
    Color.RGBtoHSB(r, g, b, hsb);
    // Lift to UI brightness: keep hue, cap saturation (no neon), floor value.
    int rgb = Color.HSBtoRGB(hsb[0], Math.min(0.85f, Math.max(0.45f, hsb[1])), Math.max(0.82f, hsb[2]));
    // Alpha is forced to opaque so a real colour is never 0.
    return 0xFF000000 | (rgb & 0xFFFFFF);
  }

  /** Dynamic texture sampled with linear filtering so the 256px square scales smoothly at any card size. */
  @Environment(EnvType.CLIENT)
  private static final class SmoothCover extends class_1043 {
    SmoothCover(class_1011 image) {
      super(() -> "velo cover", image);
      // Replaces the default sampler so the 256px texture is filtered linearly when scaled.
      this.field_63613 = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
    }
  }

  /** Copies the square into an opaque native image. */
  private static class_1011 toNative(BufferedImage img) {
    int[] argb = img.getRGB(0, 0, SIZE, SIZE, null, 0, SIZE);
    class_1011 out = new class_1011(SIZE, SIZE, false);
    for (int y = 0; y < SIZE; y++)
      for (int x = 0; x < SIZE; x++)
        out.method_61941(x, y, argb[y * SIZE + x] | 0xFF000000);
    return out;
  }
}
