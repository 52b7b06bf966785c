/*
 * Exercises the resource pack screens in the fixture game: the screen that replaces the game's
 * pack list, the editable copy of a zip pack, the code, texture and sound editors, the pack
 * download library and SoundIndex's write. Each test builds its pack under method_1479's folder
 * and opens a screen with method_1507. It then acts through rendered frames, where clickText finds
 * a drawn text and clicks it. Work done off the game thread is awaited with bounded poll loops
 * that tick and render, and closeScreen clears the open screen after each test.
 */
package net.bravovan.velo.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.gui.packs.CodeEditorScreen;
import net.bravovan.velo.client.gui.packs.PackBrowserScreen;
import net.bravovan.velo.client.gui.packs.PackLibraryScreen;
import net.bravovan.velo.client.gui.packs.SoundEditorScreen;
import net.bravovan.velo.client.gui.packs.SoundIndex;
import net.bravovan.velo.client.gui.packs.TextureEditorScreen;
import net.bravovan.velo.client.gui.packs.VeloPacksScreen;
import net.minecraft.class_11905;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The resource pack screen. */
class PacksTest {

    private static void clickText(String frame, String text) {
        Matcher m = Pattern.compile("text (-?\\d+),(-?\\d+) \"" + Pattern.quote(text) + "\"").matcher(frame);
        assertTrue(m.find(), text + " not drawn:\n" + frame);
        // Clicks 2 pixels right of and below where the text was drawn, inside its first character.
        // A text missing from the frame fails with the frame in the message.
        GameFixture.play("click " + (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 2));
    }

    /** Closes the pack screens again: later tests start with no screen open. */
    @AfterEach
    void closeScreen() {
        GameFixture.client().method_1507(null);
    }

    @Test
    void thePacksScreenReplacesVanillasAndMakesAnEditableCopyOfAZipPack() throws Exception {
        class_310 client = GameFixture.client();
        Path dir = client.method_1479();
        Files.createDirectories(dir);
        // A copy left by an earlier run would make this one "Sunny (2)".
        if (Files.exists(dir.resolve("Sunny"))) {
            try (var walk = Files.walk(dir.resolve("Sunny"))) {
                // Reverse path order deletes files before the folders that hold them, so each
                // folder is empty when its turn comes.
                walk.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        // Resources close in reverse order, the zip stream before the file, so the archive is
        // complete before the screen reads it.
        try (OutputStream file = Files.newOutputStream(dir.resolve("Sunny.zip")); ZipOutputStream zip = new ZipOutputStream(file)) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write("{\"pack\":{\"pack_format\":69,\"description\":\"Sunny\"}}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/minecraft/lang/en_us.json"));
            zip.write("{}".getBytes(StandardCharsets.UTF_8));
        }

        // Title screen -> Options -> Resource Packs: Velo's screen takes the game's place and lists the zip.
        GameFixture.play("join", "leave", "render");
        GameFixture.press("menu.options");
        GameFixture.play("render");
        GameFixture.press("options.resourcepack");
        GameFixture.play("tick 1");
        assertInstanceOf(VeloPacksScreen.class, client.field_1755, "Velo's screen took vanilla's place");

        // The row takes clicks while the mouse is over it: point at it, draw, click.
        String frame = GameFixture.play("render");
        clickText(frame, "Sunny.zip");
        GameFixture.play("render");
        clickText(frame, "Sunny.zip");
        clickText(GameFixture.play("render"), "Make editable copy");
        // The unpack runs off this thread, so this waits up to 100 times 50 ms, about 5 s, for the
        // lang file, the second of the zip's two entries.
        for (int i = 0; i < 100 && !Files.exists(dir.resolve("Sunny/assets/minecraft/lang/en_us.json")); i++) {
            Thread.sleep(50);
        }
        assertTrue(Files.isRegularFile(dir.resolve("Sunny/pack.mcmeta")), "the zip was unpacked into a folder");
        // The screen hears of it once the unzip's last step has queued its report on the game thread.
        String frame2 = "";
        // The assignment inside the condition keeps the last frame, so the assert after a timeout
        // shows what was drawn.
        for (int i = 0; i < 100 && !(frame2 = GameFixture.play("tick 1", "render")).contains("Editable copy created: Sunny"); i++) {
            Thread.sleep(20);
        }
        assertTrue(frame2.contains("Editable copy created: Sunny"), frame2);
    }

    @Test
    void theCodeEditorSavesAJsonFile() throws Exception {
        class_310 client = GameFixture.client();
        Path root = client.method_1479().resolve("CodePack");
        Path file = root.resolve("assets/minecraft/lang/en_us.json");
        Files.createDirectories(file.getParent());
        Files.writeString(root.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":69,\"description\":\"Code\"}}");
        Files.writeString(file, "{}");
        PackBrowserScreen browser = new PackBrowserScreen(new VeloPacksScreen(null), root, "file/CodePack", "CodePack");
        client.method_1507(new CodeEditorScreen(browser, file, "minecraft:lang/en_us.json"));
        GameFixture.clearToasts(); // one left by an earlier test would sit over the Save button
        // Each character is sent as its own class_11905 event through method_25400.
        for (char c : "\"a\":1".toCharArray()) client.field_1755.method_25400(new class_11905(c, 0));
        clickText(GameFixture.play("render"), "Save");
        assertTrue(Files.readString(file).contains("\"a\"") , Files.readString(file));
        // Frames quote each drawn text, so the quotes make this match a text that is exactly
        // Saved.
        assertTrue(GameFixture.play("render").contains("\"Saved\""));
    }

    @Test
    void theCodeEditorLeavesAFileItCannotReadAsItWas() throws Exception {
        class_310 client = GameFixture.client();
        Path root = client.method_1479().resolve("LatinPack");
        Path file = root.resolve("assets/minecraft/lang/fr_fr.json");
        Files.createDirectories(file.getParent());
        Files.writeString(root.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":69,\"description\":\"Latin\"}}");
        // In ISO-8859-1 é is the single byte 0xE9, which is not valid UTF-8 on its own, so the
        // editor can't decode the file.
        byte[] latin1 = "{\"a\":\"caf\u00e9\"}".getBytes(StandardCharsets.ISO_8859_1); // not UTF-8
        Files.write(file, latin1);
        PackBrowserScreen browser = new PackBrowserScreen(new VeloPacksScreen(null), root, "file/LatinPack", "LatinPack");
        client.method_1507(new CodeEditorScreen(browser, file, "minecraft:lang/fr_fr.json"));
        GameFixture.clearToasts();
        clickText(GameFixture.play("render"), "Save & reload");
        // Saving must leave the file byte for byte as it was written.
        assertArrayEquals(latin1, Files.readAllBytes(file));
    }

    @Test
    void theTextureEditorPaintsAndSavesAPng() throws Exception {
        class_310 client = GameFixture.client();
        Path root = client.method_1479().resolve("PaintPack");
        Path file = root.resolve("assets/minecraft/textures/block/stone.png");
        Files.createDirectories(file.getParent());
        Files.writeString(root.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":69,\"description\":\"Paint\"}}");
        // A new TYPE_INT_ARGB image starts with every pixel at 0, fully transparent, so any opaque
        // white pixel afterwards came from painting.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
        PackBrowserScreen browser = new PackBrowserScreen(new VeloPacksScreen(null), root, "file/PaintPack", "PaintPack");
        client.method_1507(new TextureEditorScreen(browser, root, "minecraft:textures/block/stone.png", file));
        GameFixture.clearToasts();
        GameFixture.play("render", "click 360 240"); // the pencil, white, on the canvas in the middle
        clickText(GameFixture.play("render"), "Save");
        java.awt.image.BufferedImage saved = javax.imageio.ImageIO.read(file.toFile());
        // Scans all 256 pixels at column i % 16 and row i / 16; for example, i = 37 checks column
        // 5 of row 2.
        assertTrue(java.util.stream.IntStream.range(0, 256).anyMatch(i -> saved.getRGB(i % 16, i / 16) == 0xFFFFFFFF),
                "a white pixel was painted and saved");
        assertTrue(GameFixture.play("render").contains("\"Saved stone.png\""));
    }

    @Test
    void thePackLibraryReachesModrinthOnlyThroughItsUrlAndReportsTheFailure() throws Exception {
        GameFixture.clearToasts();
        GameFixture.client().method_1507(new VeloPacksScreen(null));
        clickText(GameFixture.play("render"), "Get packs");
        assertInstanceOf(PackLibraryScreen.class, GameFixture.client().field_1755);
        String frame = GameFixture.play("tick 1", "render"); // the first tick starts the search
        // Polls up to 200 rounds of 50 ms, about 10 s, since the search's failure reaches the
        // screen only after a later tick. The sleep sits in the update part of the for.
        for (int i = 0; i < 200 && !frame.contains("Couldn't reach Modrinth"); i++, Thread.sleep(50)) {
            frame = GameFixture.play("tick 1", "render");
        }
        // The leading quote ties the match to the start of a drawn text.
        assertTrue(frame.contains("\"Couldn't reach Modrinth"), frame); // no network here
    }

    @Test
    void savingASoundEventLeavesAPackSoundsJsonItCannotReadAsItWas() throws Exception {
        Path root = GameFixture.client().method_1479().resolve("BrokenSoundPack");
        Path json = root.resolve("assets/minecraft/sounds.json");
        Files.createDirectories(json.getParent());
        // The JSON is cut short: it is missing the closing braces of the second event and of the
        // outer object.
        String broken = "{\"test.beep\":{\"sounds\":[\"test/tone\"]},\n\"test.boop\":{\"sounds\":[\"test/boop\"]";
        Files.writeString(json, broken);
        SoundIndex.Event event = new SoundIndex.Event("minecraft:test.beep",
                List.of(new SoundIndex.Variant("test/tone", 0.5f, 1f, 1, false)), null);
        // writeEvent must fail with IOException rather than overwrite a file it cannot read.
        assertThrows(IOException.class, () -> SoundIndex.writeEvent(root, event));
        // A failed write must not touch the file, so its text stays exactly the broken string.
        assertEquals(broken, Files.readString(json));
    }

    @Test
    void theSoundEditorDecodesAnOggAndReportsASoundItCannotLoad() throws Exception {
        // tone.ogg: 0.2 s of a 440 Hz tone, mono, 22050 Hz, decoded by LWJGL's stb_vorbis. (Export WAV needs a
        // native save dialog: not here.)
        class_310 client = GameFixture.client();
        Path root = client.method_1479().resolve("SoundPack");
        Files.createDirectories(root.resolve("assets/minecraft/sounds/test"));
        Files.write(root.resolve("assets/minecraft/sounds/test/tone.ogg"), PacksTest.class.getResourceAsStream("tone.ogg").readAllBytes());
        Files.writeString(root.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":69,\"description\":\"Sound\"}}");
        // The event lists two files and only tone.ogg exists, so the second one exercises the load
        // failure.
        Files.writeString(root.resolve("assets/minecraft/sounds.json"), "{\"test.beep\":{\"sounds\":[\"test/tone\",\"test/no_file\"]}}");
        PackBrowserScreen browser = new PackBrowserScreen(new VeloPacksScreen(null), root, "file/SoundPack", "SoundPack");
        client.method_1507(new SoundEditorScreen(browser, root, "minecraft:test.beep"));
        String frame = GameFixture.play("render");
        // " Hz " appears only once the info line for the decoded file is drawn; this polls up to
        // 100 rounds of 50 ms.
        for (int i = 0; i < 100 && !frame.contains(" Hz "); i++, Thread.sleep(50)) {
            frame = GameFixture.play("tick 1", "render");
        }
        assertTrue(frame.contains("\"0.2 s  -  22050 Hz  -  mono\""), frame);
        frame = GameFixture.play("key DOWN", "render"); // the next file, which isn't in the pack
        for (int i = 0; i < 100 && !frame.contains("Couldn't load"); i++, Thread.sleep(50)) {
            frame = GameFixture.play("tick 1", "render");
        }
        // The message names the resolved path the editor looked for, under sounds/ with the .ogg
        // suffix.
        assertTrue(frame.contains("\"Couldn't load: Sound file not found: minecraft:sounds/test/no_file.ogg\""), frame);
    }
}
