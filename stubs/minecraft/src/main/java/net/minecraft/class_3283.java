// Stand-in for the host game's net.minecraft.class_3283 (ResourcePackManager): the packs found and the ids enabled,
// in order (bottom first), stored; a scan lists the packs in its folder (each folder with a pack.mcmeta and each
// .zip, as "file/NAME", titled by the file name).
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class class_3283 {
    public final List<class_3288> profiles = new ArrayList<>();
    public final List<String> enabled = new ArrayList<>();
    /** How many rescans were asked for. */
    public int scans;
    private final Path dir;

    public class_3283(Path dir) { this.dir = dir; }

    /** scanPacks(): the folder's packs replace the ones found before. */
    public void method_14445() {
        scans++;
        // Enabled ids of packs that are gone stay; the game drops them from its enabled list.
        profiles.removeIf(p -> p.id.startsWith("file/"));
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            files.sorted().filter(f -> Files.isRegularFile(f.resolve("pack.mcmeta")) || f.toString().endsWith(".zip")).forEach(f -> {
                String name = f.getFileName().toString();
                profiles.add(new class_3288("file/" + name, class_2561.method_43470(name), class_2561.method_43473()));
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
