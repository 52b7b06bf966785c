// Stand-in for the host game's net.minecraft.class_1011: only what the client code names; no game logic.
package net.minecraft;

public class class_1011 implements AutoCloseable {

    private final int width, height;
    /** The pixels in native memory as the game keeps them: RGBA bytes (ABGR ints), width x height x 4 bytes. */
    private final java.nio.IntBuffer pixels;
    /** Set once close() ran. */
    public boolean closed;

    /** NativeImage(width, height, useStb): a blank (transparent) image. */
    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pointer = org.lwjgl.system.MemoryUtil.nmemCalloc((long) width * height, 4);
        this.pixels = org.lwjgl.system.MemoryUtil.memIntBuffer(pointer, width * height);
    }

    /** read(InputStream): the picture's pixels, decoded with ImageIO (the stand-in's own store). */
    public static class_1011 method_4309(java.io.InputStream in) throws java.io.IOException {
        // ImageIO also reads formats other than PNG, which the game's reader rejects.
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(in);
        if (image == null) throw new java.io.IOException("Bad image");
        class_1011 out = new class_1011(image.getWidth(), image.getHeight(), false);
        int[] argb = image.getRGB(0, 0, out.width, out.height, null, 0, out.width);
        for (int i = 0; i < argb.length; i++) out.argb(i, argb[i]);
        return out;
    }

    /** getWidth() */
    public int method_4307() { return width; }

    /** getHeight() */
    public int method_4323() { return height; }

    /** getColorArgb(x, y) */
    public int method_61940(int x, int y) { return argb(y * width + x); }

    /** getColor(x, y): the pixel in the older ABGR order */
    public int method_4315(int x, int y) { return swapRb(argb(y * width + x)); }

    /** setColor(x, y, abgr): the older ABGR-order setter */
    public void method_4305(int x, int y, int abgr) { argb(y * width + x, swapRb(abgr)); }

    private static int swapRb(int c) { return c & 0xFF00FF00 | (c & 0xFF) << 16 | c >> 16 & 0xFF; }

    /** Pixel i as ARGB, read from / written to the native memory; a closed image has none, as in the game. */
    private int argb(int i) { if (closed) throw new IllegalStateException("Image is not allocated."); return swapRb(pixels.get(i)); }
    /**
     * x and y are not checked against the image, so an x past the width wraps into the next row;
     * the game throws for such a pixel.
     */
    private void argb(int i, int c) { if (closed) throw new IllegalStateException("Image is not allocated."); pixels.put(i, swapRb(c)); }

    /** setColorArgb(x, y, argb) */
    public void method_61941(int x, int y, int argb) { argb(y * width + x, argb); }

    /** fillRect(x, y, w, h, color) */
    public void method_4326(int x, int y, int w, int h, int color) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) argb(j * width + i, color);
    }

    /** copyRect(target, srcX, srcY, dstX, dstY, w, h, flipX, flipY) */
    public void method_47594(class_1011 target, int srcX, int srcY, int dstX, int dstY, int w, int h, boolean flipX, boolean flipY) {
        for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) {
            int sx = srcX + (flipX ? w - 1 - i : i), sy = srcY + (flipY ? h - 1 - j : j);
            target.argb((dstY + j) * target.width + dstX + i, argb(sy * width + sx));
        }
    }

    /** close(): frees the native pixels. */
    public void close() {
        if (!closed) org.lwjgl.system.MemoryUtil.nmemFree(pointer);
        closed = true;
    }

    /** The native pixel address. */
    public final long pointer;
    /** imageId(): the native pixel address. */
    public long method_67769() { return pointer; }

    /** read(bytes) */
    public static class_1011 method_49277(byte[] bytes) throws java.io.IOException { return method_4309(new java.io.ByteArrayInputStream(bytes)); }

    /** writeTo(path): the pixels as a PNG. */
    public void method_4314(java.nio.file.Path path) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < width * height; i++) image.setRGB(i % width, i / width, argb(i));
        javax.imageio.ImageIO.write(image, "png", path.toFile());
    }

    /** resizeSubRectTo(x, y, width, height, target): nearest-pixel copy of the area into the whole target. */
    public void method_4300(int x, int y, int w, int h, class_1011 target) {
        for (int ty = 0; ty < target.height; ty++) {
            for (int tx = 0; tx < target.width; tx++) {
                target.argb(ty * target.width + tx, argb((y + ty * h / target.height) * width + x + tx * w / target.width));
            }
        }
    }
}
