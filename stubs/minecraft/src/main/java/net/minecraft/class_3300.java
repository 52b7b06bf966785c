// Stand-in for the host game's net.minecraft.class_3300: only what the client code names; no game logic.
package net.minecraft;

/** ResourceManager: the loaded resources by id (the launcher or a test adds them). */
public class class_3300 {
    public final java.util.Map<class_2960, class_3298> resources = new java.util.HashMap<>();

    /** getResource(id) */
    public java.util.Optional<class_3298> method_14486(class_2960 id) { return java.util.Optional.ofNullable(resources.get(id)); }

    /** getAllResources(id): every pack's copy; the stand-in keeps one. */
    public java.util.List<class_3298> method_14489(class_2960 id) {
        class_3298 r = resources.get(id);
        return r == null ? java.util.List.of() : java.util.List.of(r);
    }

    /** findResources(folder, filter): the stored resources under "folder/" whose id passes the filter. */
    public java.util.Map<class_2960, class_3298> method_14488(String folder, java.util.function.Predicate<class_2960> filter) {
        java.util.Map<class_2960, class_3298> out = new java.util.TreeMap<>();
        resources.forEach((id, r) -> { if (id.method_12832().startsWith(folder + "/") && filter.test(id)) out.put(id, r); });
        return out;
    }
}
