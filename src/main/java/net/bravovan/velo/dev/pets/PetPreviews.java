package net.bravovan.velo.dev.pets;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;

/**
 * Pet previews as cell-animated sprite sheets: an 8x6 grid of frames, cycled at a fixed rate.
 *
 * <p>Draws nothing until a pet's sheet has been loaded.
 */
@Environment(EnvType.CLIENT)
final class PetPreviews {

    /**
     * A sheet is 8 × 176 = 1408 pixels wide and 6 × 176 = 1056 tall; 48 frames at 16 a second loop
     * every 3 seconds.
     */
    static final int FRAME = 176, COLUMNS = 8, ROWS = 6, FRAMES = COLUMNS * ROWS, FPS = 16;

    private static final Map<String, class_2960> READY = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> LOADING = new ConcurrentHashMap<>();

    private PetPreviews() {}

    /** Draws a pet's looping preview into the square {@code (x, y, size)}, or returns false while its
     *  sheet is not loaded. The clock is shared, so all previews stay in phase. */
    static boolean draw(class_332 context, String petId, int x, int y, int size) {
        class_2960 texture = texture(petId);
        if (texture == null) return false;
        // Wall-clock time, not a per-preview counter, picks the frame so previews drawn at once
        // show the same cell.
        int frame = (int) (System.currentTimeMillis() * FPS / 1000 % FRAMES);
        context.method_25302(class_10799.field_56883, texture, x, y,
                (frame % COLUMNS) * FRAME, (frame / COLUMNS) * FRAME,
                size, size, FRAME, FRAME, FRAME * COLUMNS, FRAME * ROWS);
        return true;
    }

    private static class_2960 texture(String petId) {
        class_2960 ready = READY.get(petId);
        // LOADING stays set after success and after an unreadable image, so each pet is decoded at
        // most once unless the read throws.
        if (ready == null && !LOADING.containsKey(petId)) {
            // The catalogue names an item's files by tag; the sheet is the preview.
            CosmeticsCatalog.Item item = PetStore.item(petId).orElse(null);
            String sha = item == null || item.files() == null ? null : item.files().get("sheet");
            Path file = sha == null ? null : CosmeticsCatalog.file(sha);
            if (file == null) return null; // no sheet file yet - a later frame tries again
            // Marked before the thread starts so the next frames don't launch a second load.
            LOADING.put(petId, true);
            Thread.ofVirtual().name("velo-pet-preview").start(() -> {
                try {
                    // Decode off-thread, register the texture on the game thread.
                    BufferedImage sheet = ImageIO.read(file.toFile());
                    // An image format ImageIO can't read gives null; LOADING is kept, so that pet
                    // is not tried again.
                    if (sheet == null) return;
                    class_1011 image = new class_1011(sheet.getWidth(), sheet.getHeight(), false);
                    for (int py = 0; py < sheet.getHeight(); py++)
                        for (int px = 0; px < sheet.getWidth(); px++)
                            image.method_61941(px, py, 0xFF000000 | sheet.getRGB(px, py));
                    // Texture registration must happen on the game thread; READY is set only after
                    // it, so draw never sees an unregistered id.
                    class_310.method_1551().execute(() -> {
                        class_2960 id = class_2960.method_60655("velo-client", "pet_preview/" + petId);
                        class_310.method_1551().method_1531().method_4616(id,
                                new class_1043(() -> "pet preview " + petId, image));
                        READY.put(petId, id);
                    });
                } catch (Exception ignored) {
                    // Only a thrown error clears the flag, letting a later frame try again.
                    LOADING.remove(petId); // allows a later retry
                }
            });
            return null;
        }
        return ready;
    }
}
