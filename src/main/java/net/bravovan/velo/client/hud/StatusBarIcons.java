package net.bravovan.velo.client.hud;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_332;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.config.VeloPaths;

/**
 * Status bar icons (hearts, food, armour): the vanilla sprites recoloured into textures of their
 * own, and the pictures of imported designs, one per icon state.
 */
@Environment(EnvType.CLIENT)
public final class StatusBarIcons {

    /** The states a design draws, with the picture file each is saved under. */
    @Environment(EnvType.CLIENT)
    public enum State {
        FULL("full"), HALF("half"), EMPTY("empty");

        public final String file;

        State(String file) {
            this.file = file;
        }
    }

    /**
     * Size is the side of the made texture, read from the image's width.
     */
    private record Recolored(class_2960 texture, int size) {}

    /** Made textures by sprite and colour; an empty value marks a sprite that could not be read. */
    private static final Map<String, Optional<Recolored>> RECOLORED = new HashMap<>();

    private StatusBarIcons() {}

    /**
     * The vanilla sprite ("hud/heart/full") in the given colour: its shading kept, its hue and
     * tint from the colour. Null when the sprite can't be read, so the caller draws vanilla.
     */
    public static class_2960 recoloredSprite(String sprite, int color) {
        return recolored(sprite, color).map(Recolored::texture).orElse(null);
    }

    /** The side, in pixels, of the texture {@link #recoloredSprite} made (9 for vanilla art). */
    public static int recoloredSize(String sprite, int color) {
        return recolored(sprite, color).map(Recolored::size).orElse(9);
    }

    /**
     * Synchronized because RECOLORED is a plain HashMap. Failed reads are cached as empty too, so
     * a sprite that can't be read is never retried. The map only grows: one entry per sprite and
     * colour pair.
     */
    private static synchronized Optional<Recolored> recolored(String sprite, int color) {
        // The whole int goes into the key, alpha included, so the same RGB with a different alpha
        // makes a separate texture.
        String key = sprite + "#" + Integer.toHexString(color);
        return RECOLORED.computeIfAbsent(key, k -> make(sprite, color));
    }

    private static Optional<Recolored> make(String sprite, int color) {
        class_310 client = class_310.method_1551();
        class_2960 file = class_2960.method_60655("minecraft", "textures/gui/sprites/" + sprite + ".png");
        Optional<class_3298> resource = client.method_1478().method_14486(file);
        if (resource.isEmpty()) return Optional.empty();
        try (InputStream in = resource.get().method_14482()) {
            class_1011 image = class_1011.method_4309(in);
            // Only red, green and blue of the colour are used; the sprite's own alpha is kept per
            // pixel.
            int r = color >> 16 & 0xFF, g = color >> 8 & 0xFF, b = color & 0xFF;
            for (int y = 0; y < image.method_4323(); y++) {
                for (int x = 0; x < image.method_4307(); x++) {
                    int px = image.method_61940(x, y);
                    // Brightness of the original pixel scales the new colour; alpha is kept.
                    int lum = ((px >> 16 & 0xFF) * 299 + (px >> 8 & 0xFF) * 587 + (px & 0xFF) * 114) / 1000;
                    // The weighted brightness scales the colour, and anything at 180 or brighter
                    // gets the full colour. A white pixel (255) gives f = 1, and a pixel of
                    // brightness 90 gives f = 0.5, half the colour. Since f ≤ 1, no channel can
                    // pass 255.
                    float f = Math.min(1.0F, lum / 180.0F);
                    image.method_61941(x, y, (px & 0xFF000000) | Math.round(r * f) << 16 | Math.round(g * f) << 8 | Math.round(b * f));
                }
            }
            // Slashes become underscores, so "hud/heart/full" in 0xff0000 becomes
            // "velo-client:status_icon/hud_heart_full_ff0000".
            class_2960 texture = class_2960.method_60655("velo-client",
                    "status_icon/" + sprite.replace('/', '_') + "_" + Integer.toHexString(color).toLowerCase(Locale.ROOT));
            int size = image.method_4307();
            // The image goes to the registered texture here; it is not closed in this method.
            client.method_1531().method_4616(texture, new class_1043(() -> "velo-status-icon", image));
            return Optional.of(new Recolored(texture, size));
        } catch (IOException | RuntimeException e) {
            BravoVan.LOGGER.debug("Couldn't recolour {}", sprite, e);
            return Optional.empty();
        }
    }

    /** Draws a square texture of the given side into a 9 x 9 icon cell, mirrored if asked. */
    public static void drawSquare(class_332 context, class_2960 texture, int size, int x, int y, boolean mirror, int argb) {
        if (mirror) {
            context.method_51448().pushMatrix();
            // Translate by 2x + 9, then flip: a point u maps to 2x + 9 - u. So the cell x..x+9
            // maps onto itself, mirrored. For x = 10: 10 → 19 and 19 → 10.
            context.method_51448().translate(x * 2 + 9, 0);
            context.method_51448().scale(-1.0F, 1.0F);
        }
        // The whole size x size texture is squeezed into the 9 x 9 cell, so an 18-pixel design
        // draws at half size.
        context.method_25293(class_10799.field_56883, texture, x, y, 0, 0, 9, 9, size, size, size, size, argb);
        if (mirror) context.method_51448().popMatrix();
    }

    /** Saves a design's pictures for a bar ("heart", "food", "armor"), one PNG per state. */
    public static void save(String type, Map<State, class_1011> pictures) throws IOException {
        // An existing picture for the same state is overwritten; states missing from the map keep
        // their old files.
        Path folder = VeloPaths.root().resolve("status-icons").resolve(type);
        Files.createDirectories(folder);
        for (Map.Entry<State, class_1011> entry : pictures.entrySet()) {
            class_1011 image = entry.getValue();
            java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(image.method_4307(), image.method_4323(),
                    java.awt.image.BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < image.method_4323(); y++) {
                // Pixels are copied as read, in the same channel layout the recolouring code
                // reads.
                for (int x = 0; x < image.method_4307(); x++) out.setRGB(x, y, image.method_61940(x, y));
            }
            javax.imageio.ImageIO.write(out, "png", folder.resolve(entry.getKey().file + ".png").toFile());
        }
    }
}
