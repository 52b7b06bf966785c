// Stand-in for the host game's net.minecraft.class_1675: only what the client code names; no game logic.
package net.minecraft;

public class class_1675 {
    /** What the next entity raycast hits: stored, set by a test (null = nothing). */
    public static class_3966 raycastResult;

    /** raycast(entity, min, max, box, predicate, maxDistance) */
    public static class_3966 method_18075(class_1297 entity, class_243 min, class_243 max, class_238 box, java.util.function.Predicate<class_1297> predicate, double maxDistance) {
        // Every argument is ignored here; the game tests entities along the ray.
        return raycastResult;
    }
}
