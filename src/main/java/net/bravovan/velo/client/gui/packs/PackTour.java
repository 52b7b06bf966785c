/*
 * Sets up a guided tour by opening the pack editor screens over one tour pack folder and storing
 * the latest instance of each screen in static fields, so later tour steps can reach them. Every
 * opener that touches files first calls pack(), which creates that folder and seeds it with game
 * textures when they are absent. The browser's parent is the stored packs screen. The sound, code
 * and texture editors get whatever browser is stored, which is null if openBrowser has not run
 * yet. resetPack and removeFile delete from the same folder, and the next pack() call puts back
 * any seeded texture that was removed.
 */
package net.bravovan.velo.client.gui.packs;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Opens the real pack screens for the guided tour and keeps references to
 * them, working on the Velo Tour Pack under the packs folder.
 */
@Environment(EnvType.CLIENT)
public final class PackTour {
    private PackTour() {
    }

    private static final String PACK_NAME = "Velo Tour Pack";

    /**
     * Each opener overwrites only its own field, so these always refer to the most recently opened
     * screen of each kind.
     */
    private static VeloPacksScreen packs;
    private static PackBrowserScreen browser;
    private static TextureEditorScreen editor;
    private static SoundEditorScreen sound;
    private static CodeEditorScreen code;

    /** The tour pack's folder under the packs folder, created and filled with sample textures if missing. */
    private static Path pack() throws Exception {
        Path dir = PackBridge.packDir().resolve(PACK_NAME);
        if (!Files.exists(dir)) VeloPacksScreen.createPack(dir, "Made in the Velo pack editor");
        // Only missing files are copied, so edits made to these textures survive repeated calls.
        for (String key : new String[]{"minecraft:textures/block/oak_log.png",
                "minecraft:textures/item/diamond_sword.png",
                "minecraft:textures/entity/creeper/creeper.png",
                "minecraft:textures/block/sea_lantern.png"}) {
            Path file = PackContents.file(dir, key);
            if (!Files.exists(file)) {
                byte[] data = PackBridge.readGame(key);
                byte[] meta = PackBridge.readGame(key + ".mcmeta");
                // A key the game cannot supply is skipped, and its .mcmeta is written only next to
                // a texture that was found.
                if (data != null) {
                    Files.createDirectories(file.getParent());
                    Files.write(file, data);
                    if (meta != null)
                        Files.write(file.resolveSibling(file.getFileName() + ".mcmeta"), meta);
                }
            }
        }
        return dir;
    }

    /** Opens the packs screen, preparing the tour pack first. */
    public static void openPacks(class_310 client) {
        // Any failure is rethrown unchecked before a screen is created, so nothing is opened.
        try {
            pack();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        packs = new VeloPacksScreen(null);
        client.method_1507(packs);
    }

    /** Opens the texture browser over the tour pack. */
    public static void openBrowser(class_310 client, boolean game) {
        try {
            browser = new PackBrowserScreen(packs, pack(),
                    "file/" + PACK_NAME, "Velo Tour Pack");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        client.method_1507(browser);
        // With game true, the browser switches to the game's list on the block category right
        // after it is handed to the client.
        if (game)
            browser.showForTour(true, PackContents.Category.BLOCKS);
    }

    /** Switches the browser's game/pack list and category. */
    public static void browserCategory(boolean game, PackContents.Category category) {
        browser.showForTour(game, category);
    }

    public static void openSound(class_310 client, String eventId) {
        try {
            pack();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The folder path is resolved again here, but it is the same folder pack() just prepared.
        sound = new SoundEditorScreen(browser,
                PackBridge.packDir().resolve(PACK_NAME), eventId);
        client.method_1507(sound);
    }

    public static void openCode(class_310 client, String key) {
        try {
            Path dir = pack();
            Path file = PackContents.file(dir, key);
            // The game's copy of the file is written into the pack once, so the editor opens an
            // existing file and keeps earlier edits.
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.write(file, PackBridge.readGame(key));
            }
            code = new CodeEditorScreen(browser, file, key);
            client.method_1507(code);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens the texture editor, optionally running its demo. */
    public static void openEditor(class_310 client, String key, boolean demo, boolean colorize) {
        try {
            Path dir = pack();
            editor = new TextureEditorScreen(browser, dir, key, PackContents.file(dir, key));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        client.method_1507(editor);
        // The demo starts only after the editor has been handed to the client.
        if (demo) editor.demoForTour(colorize);
    }

    public static PackBrowserScreen browser() {
        return browser;
    }

    public static TextureEditorScreen editor() {
        return editor;
    }

    /** Deletes the tour pack folder and everything in it. */
    public static void resetPack() {
        Path dir = PackBridge.packDir().resolve(PACK_NAME);
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted. A missing folder throws NoSuchFileException, which is
            // ignored, so resetting twice does no harm.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList())
                Files.delete(p);
        } catch (NoSuchFileException ignored) {
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Removes one file from the tour pack. */
    public static void removeFile(String key) {
        try {
            // Only the one file is removed; directories created for it stay in place.
            Files.deleteIfExists(PackContents.file(PackBridge.packDir().resolve(PACK_NAME), key));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static SoundEditorScreen sound() {
        return sound;
    }

    public static CodeEditorScreen code() {
        return code;
    }

    /** Applies the enabled packs and reloads. */
    public static void applyAndReload() {
        // This acts on the stored browser, so openBrowser must have run first.
        browser.applyAndReload();
    }
}
