// Stand-in for the host game's net.minecraft.class_528 (WorldListWidget): the world screen's list of saved worlds
// (stored summaries the launcher or a test gives it) and the selected one; draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_528 extends class_339 {
    /** The saved worlds every list shows (the stand-in's saves folder). */
    public static final List<class_34> SAVED = new ArrayList<>();

    private final List<class_7414> entries = new ArrayList<>();
    private class_7414 selected;

    public class_528(int x, int y, int width, int height) {
        super(x, y, width, height, class_2561.method_43473());
        for (class_34 level : SAVED) entries.add(new class_4272(level));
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
