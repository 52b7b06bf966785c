// Stand-in for the host game's net.minecraft.class_5369 (ResourcePackOrganizer): the enabled and available lists of
// the pack screen over the stored manager. Selecting moves a pack between the lists; apply hands the order over.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Builds its enabled list top-first by reversing the manager's bottom-first ids, and apply
 * reverses it back. In the game, an enabled pack is placed at its profile's own initial position
 * and a pack cannot move past a pinned neighbour. This stub instead puts an enabled or disabled
 * pack at the head of the other list, and its moves ignore pinned packs.
 */
public class class_5369 {
    private final Consumer<class_5371> onChange;
    private final Function<class_3288, class_2960> icons;
    private final class_3283 manager;
    private final Consumer<class_3283> applier;
    /** Enabled, highest priority first. */
    private final List<class_3288> enabled = new ArrayList<>();
    private final List<class_3288> disabled = new ArrayList<>();

    public class_5369(Consumer<class_5371> onChange, Function<class_3288, class_2960> icons, class_3283 manager,
                      Consumer<class_3283> applier) {
        this.onChange = onChange;
        this.icons = icons;
        this.manager = manager;
        this.applier = applier;
        method_29981();
    }

    /** refresh(): rebuilds both lists from the manager. */
    public void method_29981() {
        manager.method_14445();
        enabled.clear();
        disabled.clear();
        for (String id : manager.enabled) {
            manager.profiles.stream().filter(p -> p.id.equals(id)).findFirst().ifPresent(p -> enabled.add(0, p));
        }
        for (class_3288 p : manager.profiles) if (!enabled.contains(p)) disabled.add(p);
    }

    /** apply(): the manager takes the enabled order (bottom first) and the applier runs. */
    public void method_29642() {
        manager.enabled.clear();
        for (int i = enabled.size() - 1; i >= 0; i--) manager.enabled.add(enabled.get(i).id);
        applier.accept(manager);
    }

    /** getEnabledPacks() */
    public Stream<class_5371> method_29643() { return List.copyOf(enabled).stream().map(Entry::new); }

    /** getDisabledPacks() */
    public Stream<class_5371> method_29639() { return List.copyOf(disabled).stream().map(Entry::new); }

    /** Pack: one row of either list. */
    public interface class_5371 {
        /** getId, getDisplayName, getDescription, getIconId, getCompatibility */
        String method_48276();
        class_2561 method_29650();
        class_2561 method_29651();
        class_2960 method_30286();
        class_3281 method_29648();
        /** isPinned, isAlwaysEnabled, isEnabled, canBeEnabled, canBeDisabled */
        boolean method_29654();
        boolean method_29655();
        boolean method_29660();
        boolean method_29661();
        boolean method_29662();
        /** enable, disable, canMoveTowardStart, canMoveTowardEnd, moveTowardStart, moveTowardEnd */
        void method_29656();
        void method_29657();
        boolean method_29663();
        boolean method_29664();
        void method_29658();
        void method_29659();
    }

    private final class Entry implements class_5371 {
        private final class_3288 pack;

        Entry(class_3288 pack) { this.pack = pack; }

        @Override public String method_48276() { return pack.id; }
        @Override public class_2561 method_29650() { return pack.title; }
        @Override public class_2561 method_29651() { return pack.description; }
        @Override public class_2960 method_30286() { return icons.apply(pack); }
        @Override public class_3281 method_29648() { return pack.compatibility; }
        @Override public boolean method_29654() { return pack.pinned; }
        @Override public boolean method_29655() { return pack.required; }
        @Override public boolean method_29660() { return enabled.contains(pack); }
        @Override public boolean method_29661() { return !enabled.contains(pack); }
        @Override public boolean method_29662() { return enabled.contains(pack) && !pack.required; }

        @Override public void method_29656() {
            if (disabled.remove(pack)) enabled.add(0, pack);
            onChange.accept(this);
        }

        @Override public void method_29657() {
            if (enabled.remove(pack)) disabled.add(0, pack);
            onChange.accept(this);
        }

        private List<class_3288> list() { return enabled.contains(pack) ? enabled : disabled; }

        @Override public boolean method_29663() { return list().indexOf(pack) > 0; }
        @Override public boolean method_29664() { return list().indexOf(pack) < list().size() - 1; }
        @Override public void method_29658() { move(-1); }
        @Override public void method_29659() { move(1); }

        private void move(int by) {
            List<class_3288> list = list();
            int i = list.indexOf(pack);
            if (i + by < 0 || i + by >= list.size()) return;
            list.remove(i);
            list.add(i + by, pack);
            onChange.accept(this);
        }
    }
}
