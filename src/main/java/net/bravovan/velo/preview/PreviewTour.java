/*
 * Builds named capture scripts as lists of steps, each a delay and an action, which a caller runs
 * in order; unknown names give an empty list. The guide script opens a GuideScreen, then visits
 * each chapter and three HUD variants, taking a mid-animation shot and a settled shot. The rshift
 * script opens the mod menu and walks its pages the same way. Both scripts close the screen at the
 * end, and later actions depend on earlier steps having run.
 */
package net.bravovan.velo.preview;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.ModMenuScreen;
import net.bravovan.velo.client.gui.window.MenuShell;
import net.bravovan.velo.preview.guide.GuideScreen;

/** Scripted screenshot sequences through the guide and the menu pages. */
@Environment(EnvType.CLIENT)
public final class PreviewTour {

    /**
     * The guide script's first step sets this, and every later guide step uses it, so those steps
     * need that first step to have run.
     */
    private static GuideScreen guide;

    private PreviewTour() {}

    /** One step in the capture sequence, ordered {delay, run}. */
    private static Object[] step(int delay, Runnable run) {
        return new Object[] {delay, run};
    }

    private static class_437 current() { return class_310.method_1551().field_1755; }

    public static List<Object[]> scene(String name, Consumer<String> shot) {
        class_310 client = class_310.method_1551();
        return switch (name) {
            case "guide" -> {
                List<Object[]> steps = new ArrayList<>();
                steps.add(step(0, () -> {
                    guide = new GuideScreen(null);
                    client.method_1507(guide);
                }));
                steps.add(step(40, () -> shot.accept("guide-0-welcome")));
                String[] names = {"look", "view", "style", "hud", "overlays", "combat", "clips", "pvp", "done"};
                for (int i = 1; i <= 9; i++) {
                    // The loop value is copied into an effectively final local so each lambda
                    // captures its own chapter number; names[page - 1] maps chapters 1 to 9 onto
                    // the array, so chapter 4 gives guide-4-hud.
                    int page = i;
                    // Two shots per chapter: mid-animation first, settled after
                    steps.add(step(2, () -> guide.goForTour(page, null)));
                    steps.add(step(4, () -> shot.accept("guide-" + page + "-" + names[page - 1] + "-mid")));
                    steps.add(step(26, () -> shot.accept("guide-" + page + "-" + names[page - 1])));
                }
                for (String hud : new String[] {"hunger", "hotbar", "xp-bar"}) {
                    // Revisits chapter 4 once for each HUD name and waits 30 before shooting,
                    // producing guide-4-hud-hunger and so on.
                    steps.add(step(2, () -> guide.goForTour(4, hud)));
                    steps.add(step(30, () -> shot.accept("guide-4-hud-" + hud)));
                }
                steps.add(step(2, () -> client.method_1507(null)));
                yield steps;
            }

            case "rshift" -> {
                List<Object[]> steps = new ArrayList<>();
                steps.add(step(0, () -> client.method_1507(ModMenuScreen.forView(false))));
                steps.add(step(30, () -> shot.accept("shell-modules")));
                // Each page in turn, navigating from the previous one
                String[] pages = {"skins", "friends", "clips", "fight_recap", "waypoints", "queue", "schematics", "settings", "profiles", "globe", "party"};
                // A one-element array lets the step lambdas record the page they reached. Each
                // navigation then starts from the page the previous step reached, beginning at
                // modules.
                String[] from = {"modules"};
                for (String page : pages) {
                    steps.add(step(2, () -> {
                        MenuShell.navigateForTour(current(), from[0], page);
                        from[0] = page;
                    }));
                    steps.add(step(3, () -> shot.accept("shell-" + page + "-mid")));  // mid-animation
                    steps.add(step(25, () -> shot.accept("shell-" + page)));           // settled
                }
                steps.add(step(2, () -> client.method_1507(null)));
                yield steps;
            }

            default -> List.of();
        };
    }

}
