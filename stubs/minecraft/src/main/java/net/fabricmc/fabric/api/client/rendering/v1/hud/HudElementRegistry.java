// Stand-in for Fabric API's HudElementRegistry: the HUD's parts in drawing order. The game's own parts are anchors
// that draw nothing on the stand-in; the launcher's render draws the list in order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
    /**
     * Only two game anchors exist here, so attaching to any other game part throws, though it
     * works in Fabric.
     */
    private static final List<Map.Entry<class_2960, HudElement>> ELEMENTS = new ArrayList<>(List.of(
            Map.entry(VanillaHudElements.CROSSHAIR, (ctx, tick) -> {}),
            Map.entry(VanillaHudElements.HOTBAR, (ctx, tick) -> {})));

    private HudElementRegistry() {}

    public static synchronized void addFirst(class_2960 id, HudElement element) { insert(0, id, element); }

    public static synchronized void addLast(class_2960 id, HudElement element) { insert(ELEMENTS.size(), id, element); }

    public static synchronized void attachElementBefore(class_2960 before, class_2960 id, HudElement element) {
        insert(indexOf(before), id, element);
    }

    public static synchronized void attachElementAfter(class_2960 after, class_2960 id, HudElement element) {
        insert(indexOf(after) + 1, id, element);
    }

    /** Draws every part in order (what the game's HUD render does). */
    public static void render(class_332 context, class_9779 tickCounter) {
        List<Map.Entry<class_2960, HudElement>> copy;
        synchronized (HudElementRegistry.class) { copy = List.copyOf(ELEMENTS); }
        for (Map.Entry<class_2960, HudElement> e : copy) e.getValue().render(context, tickCounter);
    }

    private static int indexOf(class_2960 id) {
        for (int i = 0; i < ELEMENTS.size(); i++) if (ELEMENTS.get(i).getKey().equals(id)) return i;
        throw new IllegalArgumentException("No HUD element " + id);
    }

    private static void insert(int index, class_2960 id, HudElement element) {
        for (Map.Entry<class_2960, HudElement> e : ELEMENTS) {
            if (e.getKey().equals(id)) throw new IllegalArgumentException("HUD element " + id + " is already registered");
        }
        ELEMENTS.add(index, Map.entry(id, element));
    }
}
