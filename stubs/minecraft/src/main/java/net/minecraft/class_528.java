// Stand-in for the host game's net.minecraft.class_528 (WorldListWidget): the world screen's list of the saved worlds
// (each folder in the game folder's saves with a level.dat, named by its folder; the stand-in reads no level data) and
// the selected one; draws nothing.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class class_528 extends class_339 {
    private final List<class_7414> entries = new ArrayList<>();
    private class_7414 selected;

    public class_528(int x, int y, int width, int height) {
        super(x, y, width, height, class_2561.method_43473());
        Path saves = class_310.method_1551().field_1697.toPath().resolve("saves");
        if (!Files.isDirectory(saves)) return;
        // Lists worlds at once in the constructor, unlike Minecraft, which loads them in the
        // background behind a loading entry.
        try (Stream<Path> worlds = Files.list(saves)) {
            worlds.filter(w -> Files.isRegularFile(w.resolve("level.dat"))).forEach(w -> {
                String name = w.getFileName().toString();
                Path icon = w.resolve("icon.png");
                entries.add(new class_4272(new class_34(name, name, w.resolve("level.dat").toFile().lastModified(),
                        class_2561.method_43473(), Files.exists(icon) ? icon : null)));
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** children(): the entries */
    public List<class_7414> method_25396() { return entries; }

    /** setSelected(entry) */
    public void method_20157(class_7414 entry) { selected = entry; }

    /** getSelectedOrNull() */
    public class_7414 method_25334() { return selected; }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    protected void method_47399(class_6382 builder) {}

    /** Entry */
    public abstract static class class_7414 {
    }

    /** WorldEntry */
    public static class class_4272 extends class_7414 {
        private final class_34 level;
        /** Set once play() ran. */
        public boolean played;

        public class_4272(class_34 level) { this.level = level; }

        /** getLevel() */
        public class_34 method_73463() { return level; }

        /** play() */
        public void method_20164() { played = true; }
    }

    /** LoadingEntry */
    public static class class_7415 extends class_7414 {
    }
}
