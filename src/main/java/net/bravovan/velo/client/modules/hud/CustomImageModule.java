/*
 * Shows one user-chosen picture on the HUD, scaled to a set width and drawn with adjustable
 * opacity. An import button opens a file picker on a background thread, and importFile re-encodes
 * the chosen file as a PNG in the hud-images folder. The dropdown lists that folder's PNGs and
 * sets the image name. Each render and height() call resolves that name through texture(), which
 * builds the texture once and keeps the result, failures included, in the static LOADED map. The
 * status message is shared between the import thread, the folder button and render, and it appears
 * in the placeholder box while no texture is available.
 */
package net.bravovan.velo.client.modules.hud;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.gui.FileManagerOpener;
import net.bravovan.velo.client.gui.NativeFileDialog;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.config.VeloPaths;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Custom Image. Put any picture on the HUD. Import a PNG, JPG or GIF, pick it
 * from a dropdown, size it and place it. Imported files are kept in a folder.
 *
 * <p>Importing scales anything bigger than 1024px down and saves it as PNG.
 * GIFs load as the first frame. Loaded images are uploaded to the texture
 * manager once and cached.</p>
 */
@Environment(EnvType.CLIENT)
public final class CustomImageModule extends AbstractModule implements HudModule, Configurable {

    /**
     * Marks "no picture chosen"; texture() returns null for it, so render draws only the
     * placeholder box.
     */
    private static final String NONE = "(none - import one)";
    private static final int MAX_SIDE = 1024;

    /**
     * Default anchor as fractions of the screen, here 2% from the left and 55% down.
     */
    private final HudPosition position = new HudPosition(0.020f, 0.55f);
    private String image = NONE;
    private double size = 80;
    private double opacity = 1.0;
    private boolean showBackground = false;

    /** name -> uploaded texture + size, cached so we only do the work once. */
    @Environment(EnvType.CLIENT)
    private record Loaded(class_2960 id, int width, int height) {}
    /**
     * Keyed by file name; a name mapped to null records a load that already failed, so it is not
     * retried every frame.
     */
    private static final Map<String, Loaded> LOADED = new HashMap<>();
    /**
     * Volatile because the import thread writes it directly while render reads it.
     */
    private static volatile String status;

    public CustomImageModule() {
        super("custom-image", "Custom Image",
                "Put any picture on your HUD - a logo, banner or overlay. Import PNG, JPG or GIF.",
                ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, false);
    }

    private static Path folder() {
        return VeloPaths.root().resolve("hud-images");
    }

    /**
     * Lists only .png names, in sorted order, because importFile always writes PNG; any error,
     * such as the folder not existing yet, yields an empty list.
     */
    private static List<String> images() {
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder())) {
            files.map(p -> p.getFileName().toString())
                    .filter(n -> n.toLowerCase(java.util.Locale.ROOT).endsWith(".png"))
                    .sorted()
                    .forEach(names::add);
        } catch (Exception ignored) {
        }
        return names;
    }

    @Override
    public HudPosition position() {
        return position;
    }

    /** Loads (and caches) the chosen file as a drawable texture. */
    private static Loaded texture(String name) {
        if (name == null || name.equals(NONE)) {
            return null;
        }
        Loaded cached = LOADED.get(name);
        // containsKey is needed because get() returns null both for "never tried" and for a stored
        // failure.
        if (cached != null || LOADED.containsKey(name)) {
            return cached; // cached may be null meaning "failed before"
        }
        Loaded loaded = null;
        try (InputStream in = Files.newInputStream(folder().resolve(name))) {
            class_1011 picture = class_1011.method_4309(in);
            // Lower-cases the name and replaces characters outside a-z, 0-9, '.', '_' and '-' with
            // '_', so "Logo 2.png" becomes "logo_2.png" under the path "hud_image/".
            String key = name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
            class_2960 id = class_2960.method_60655("velo-client", "hud_image/" + key);
            int w = picture.method_4307();
            int h = picture.method_4323();
            class_310.method_1551().method_1531()
                    .method_4616(id, new class_1043(() -> "velo-hud-image", picture));
            loaded = new Loaded(id, w, h);
        } catch (Exception e) {
            BravoVan.LOGGER.warn("Custom Image: couldn't load {}", name, e);
        }
        // Stored even when loaded is null, so a file that fails to load is logged once rather than
        // on every frame.
        LOADED.put(name, loaded);
        return loaded;
    }

    /** Decode, scale down if huge, and write a PNG into the image folder. */
    private static String importFile(Path source) throws Exception {
        // ImageIO.read returns null, rather than throwing, when no installed reader accepts the
        // file; for a GIF only the first frame is read.
        BufferedImage read = ImageIO.read(source.toFile());
        if (read == null) {
            throw new IllegalArgumentException("Not a picture Velo can read (use PNG, JPG, GIF or BMP)");
        }
        int w = read.getWidth();
        int h = read.getHeight();
        // Shrinks only, never enlarges: 2048x1024 gives scale 0.5 and becomes 1024x512, while
        // 800x600 gives min(1.0, 1.28) = 1.0 and stays as it is.
        double scale = Math.min(1.0, (double) MAX_SIDE / Math.max(w, h));
        // The lower bound of 1 keeps an extremely thin image from rounding one side down to 0
        // pixels.
        int nw = Math.max(1, (int) Math.round(w * scale));
        int nh = Math.max(1, (int) Math.round(h * scale));
        BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(read, 0, 0, nw, nh, null);
        g.dispose();

        // Drops the last extension, then every character other than letters, digits, space, '_'
        // and '-': "my.photo!.jpg" becomes "myphoto".
        String base = source.getFileName().toString().replaceAll("\\.[^.]*$", "")
                .replaceAll("[^A-Za-z0-9 _-]", "").trim();
        if (base.isEmpty()) {
            base = "image";
        }
        Files.createDirectories(folder());
        String name = base + ".png";
        int i = 2;
        // Avoids overwriting an earlier import: if "logo.png" exists, the next import is named
        // "logo 2.png", then "logo 3.png".
        while (Files.exists(folder().resolve(name))) {
            name = base + " " + i + ".png";
            i++;
        }
        ImageIO.write(out, "png", folder().resolve(name).toFile());
        return name;
    }

    private void pickAndImport() {
        // The native dialog and the image work run on a daemon thread, so the game is not blocked
        // and the thread cannot keep the process alive on exit.
        Thread thread = new Thread(() -> {
            try {
                Path chosen = NativeFileDialog.pickFile("Choose a picture for your HUD",
                        "Images", "png", "jpg", "jpeg", "gif", "bmp");
                if (chosen == null) {
                    return;
                }
                String name = importFile(chosen);
                // The selection change goes through the client's execute method rather than being
                // made from this worker thread. Removing the name drops any cached entry,
                // including a stored failure, so the new file is loaded fresh.
                class_310.method_1551().execute(() -> {
                    LOADED.remove(name);
                    image = name;
                    status = null;
                });
            } catch (Exception e) {
                // On failure only the status is set; it shows in the placeholder box while no
                // image is loaded.
                status = e.getMessage() == null ? "Couldn't import that picture" : e.getMessage();
                BravoVan.LOGGER.warn("Custom Image: import failed", e);
            }
        }, "Velo HUD image import");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        Loaded t = texture(image);
        int w = width();
        int h = height();
        if (t == null) {
            // With no texture, the placeholder box appears only in the HUD sample view or while a
            // screen is open, so nothing appears during normal play.
            if (HudSample.active() || ClientCompat.currentScreen() != null) {
                VeloDraw.fillRounded(context, x, y, w, h, 6, 0x60101014);
                String label = status != null ? status : "Custom Image";
                HudLook.draw(context, label, x + Math.max(2, (w - HudLook.measure(label)) / 2),
                        y + (h / 2) - 4, 0xFFEDE6E6);
            }
            return;
        }
        if (showBackground) {
            VeloDraw.fillRounded(context, x - 3, y - 3, w + 6, h + 6, 6, 0x90101014);
        }
        // Maps opacity to an alpha byte clamped to 0..255; 0.5 gives round(127.5) = 128, so the
        // tint becomes 0x80FFFFFF.
        int alpha = Math.max(0, Math.min(255, (int) Math.round(opacity * 255)));
        context.method_25293(class_10799.field_56883, t.id(), x, y, 0f, 0f, w, h,
                t.width(), t.height(), t.width(), t.height(), (alpha << 24) | 0x00FFFFFF);
    }

    @Override public int width() {
        return (int) Math.round(size);
    }
    @Override public int height() {
        Loaded t = texture(image);
        if (t == null) {
            return (int) Math.round(size * 0.5);
        }
        // Keeps the picture's aspect ratio at the chosen width: size 80 with a 200x100 image gives
        // 80*100/200 = 40.
        return Math.max(1, (int) Math.round(size * t.height() / (double) t.width()));
    }

    @Override
    public List<ConfigField> configFields() {
        List<String> options = new ArrayList<>(images());
        // If the folder holds no PNGs, the placeholder is shown. If the current image is missing
        // from a non-empty list, that image name is put first, or the placeholder when nothing is
        // chosen.
        if (options.isEmpty() || !options.contains(image)) {
            // Keep the current selection (or the placeholder) in the dropdown.
            options.add(0, !image.equals(NONE) && !options.isEmpty() ? image : NONE);
        }
        return List.of(
                new ConfigField.ActionButtonField("Import Image...", this::pickAndImport),
                new ConfigField.ChoiceField("Image", options, () -> image, v -> {
                    image = v;
                }),
                new ConfigField.SliderField("Width", 16, 480, () -> size, v -> size = Math.round(v), v -> Math.round(v) + " px"),
                new ConfigField.SliderField("Opacity", 0.1, 1.0, () -> opacity, v -> opacity = Math.round(v * 100) / 100.0, v -> Math.round(v * 100) + "%"),
                new ConfigField.ToggleField("Show Background", () -> showBackground, v -> showBackground = v),
                new ConfigField.ActionButtonField("Open Image Folder", () -> {
                    try {
                        // The folder is created first so the file manager has something to open
                        // even before any import; a failure here is ignored.
                        Files.createDirectories(folder());
                    } catch (Exception ignored) {
                    }
                    FileManagerOpener.open(folder().toFile(), s -> status = s);
                }));
    }
}
