package net.bravovan.legacy;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Launcher;
import net.bravovan.legacy.feature.LegacyModule;
import net.bravovan.legacy.feature.Modules;

/** The one stand-in game the tests share (the lifecycle events and the module list live once per JVM). */
final class Game {
    /** The home folder (its .velo-client is the client's root) and game folder of this run. */
    static final Path DIR;
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static final Launcher GAME;

    static {
        try {
            DIR = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "home");
            System.setProperty("user.home", DIR.toString());
            // a loopback server URL nothing listens on: no run reaches a real host
            Path config = Files.createDirectories(DIR.resolve(".velo-client/config"));
            Files.writeString(config.resolve("network.json"), "{\"serverUrl\": \"http://127.0.0.1:9/\"}");
            // two cloaks in the shared capes folder: a local one and one baked from a store item
            Path capes = Files.createDirectories(DIR.resolve(".velo-client/capes"));
            cape(capes.resolve("mine.velocape"), "{\"id\": \"mine\", \"name\": \"Mine Cloak\"}");
            cape(capes.resolve("store.velocape"), "{\"id\": \"store1\", \"name\": \"Store Cloak\", \"sourceItemId\": \"item_store\"}");
            GAME = Launcher.start(new String[]{"--gameDir", DIR.toString(), "--username", "Steve"},
                    new PrintStream(OUT, true, StandardCharsets.UTF_8));
            GAME.play("join");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Game() {}

    private static void cape(Path file, String meta) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("meta.json"));
            zip.write(meta.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("texture.png"));
            zip.write(png.toByteArray());
        }
    }

    static LegacyModule module(String id) {
        return Modules.all().stream().filter(m -> m.id.equals(id)).findFirst().orElseThrow();
    }

    static Minecraft mc() { return GAME.mc; }

    /** Plays the lines and returns what the launcher printed for them. */
    static synchronized String play(String... lines) throws Exception {
        OUT.reset();
        for (String line : lines) GAME.play(line);
        return OUT.toString(StandardCharsets.UTF_8);
    }
}
