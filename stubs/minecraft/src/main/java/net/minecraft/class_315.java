// Stand-in for the host game's net.minecraft.class_315: only what the client code names; no game logic.
package net.minecraft;

public class class_315 {
    /** hudHidden (F1) */
    public boolean field_1842;
    private final class_7172<Integer> fov = new class_7172<>(70);
    private final class_7172<Double> gamma = new class_7172<>(0.5);
    private final class_7172<Double> fovEffectScale = new class_7172<>(1.0);
    private class_5498 perspective = class_5498.field_26664;

    /** getFov() */
    public class_7172<Integer> method_41808() { return fov; }
    /** getGamma() */
    public class_7172<Double> method_42473() { return gamma; }
    /** getFovEffectScale() */
    public class_7172<Double> method_42454() { return fovEffectScale; }
    /** getPerspective() */
    public class_5498 method_31044() { return perspective; }
    /** setPerspective(perspective) */
    public void method_31043(class_5498 perspective) { this.perspective = perspective; }

    /** sprintKey, attackKey, useKey (before allKeys, which lists every binding made so far) */
    public final class_304 field_1867 = new class_304("key.sprint", 341, class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "movement")));
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0, class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "gameplay")));
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "gameplay")));
    /** hotbarKeys: the keys 1 to 9 */
    public final class_304[] field_1852 = java.util.stream.IntStream.rangeClosed(1, 9).mapToObj(n -> new class_304("key.hotbar." + n, 48 + n,
            class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "inventory")))).toArray(class_304[]::new);
    /** forwardKey, backKey, leftKey, rightKey, jumpKey, sneakKey */
    public final class_304 field_1894 = new class_304("key.forward", 87, class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "movement")));
    public final class_304 field_1881 = new class_304("key.back", 83, class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "movement")));
    public final class_304 field_1913 = new class_304("key.left", 65, class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "movement")));
    public final class_304 field_1849 = new class_304("key.right", 68, class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "movement")));
    public final class_304 field_1903 = new class_304("key.jump", 32, class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "movement")));
    public final class_304 field_1832 = new class_304("key.sneak", 340, class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "movement")));
    /** The perspective key (F5); the launcher's tick steps the perspective on each press, as the game does. */
    public final class_304 togglePerspective = new class_304("key.togglePerspective", 294, class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "misc")));
    private final class_7172<Integer> maxFps = new class_7172<>(120);
    private final class_7172<Boolean> sprintToggled = new class_7172<>(false);
    private final class_7172<Boolean> vsync = new class_7172<>(true);

    /** getMaxFps() */
    public class_7172<Integer> method_42524() { return maxFps; }
    /** getSprintToggled() */
    public class_7172<Boolean> method_42450() { return sprintToggled; }
    /** getEnableVsync() */
    public class_7172<Boolean> method_42433() { return vsync; }

    /** allKeys: every key binding; the KeyBindingHelper stand-in appends the mods' bindings. */
    public class_304[] field_1839 = class_304.byId().values().toArray(new class_304[0]);
    /** How many times the options were written (options.txt). */
    public int writes;
    private final class_7172<Integer> viewDistance = new class_7172<>(12);

    /** write() */
    public void method_1640() { writes++; }
    /** getViewDistance() */
    public class_7172<Integer> method_42503() { return viewDistance; }
    /** getClampedViewDistance() */
    public int method_38521() { return viewDistance.method_41753(); }

    private final class_7172<Integer> simulationDistance = new class_7172<>(12);

    /** getSimulationDistance() */
    public class_7172<Integer> method_42510() { return simulationDistance; }

    /** Volumes by category and pauseOnLostFocus: stored. */
    public final java.util.Map<class_3419, Float> volumes = new java.util.EnumMap<>(class_3419.class);
    public boolean field_1837 = true;

    /** getSoundVolume(category) */
    public float method_1630(class_3419 category) { return volumes.getOrDefault(category, 1.0F); }

    /** getCategorySoundVolume(category) as the 1.21.11 client names it */
    public float method_71978(class_3419 category) { return volumes.getOrDefault(category, 1.0F); }

    /** useNativeTransport: stored option */
    public boolean nativeTransport = true;

    /** The resource pack ids last applied (bottom first): stored. */
    public final java.util.List<String> resourcePacks = new java.util.ArrayList<>();

    /** refreshResourcePacks(manager): keeps the enabled order (the stand-in reloads nothing). */
    public void method_49598(class_3283 manager) {
        // Keeps every enabled id and neither writes nor reloads; the game skips pinned packs,
        // writes options.txt and reloads when the list changed.
        resourcePacks.clear();
        resourcePacks.addAll(manager.enabled);
    }

    /** shouldUseNativeTransport() */
    public boolean method_1639() { return nativeTransport; }
}
