// Stand-in for the host game's net.minecraft.class_10156 (ShaderLoader): hands out the post effect chains registered with it.
package net.minecraft;

public class class_10156 {
    /** Post effect chains by id: stored, registered by the launcher or a test (a missing one loads as null). */
    public final java.util.Map<class_2960, class_279> postEffects = new java.util.HashMap<>();

    /** loadPostEffect(id, externalTargets) */
    public class_279 method_62941(class_2960 id, java.util.Set<class_2960> externalTargets) { return postEffects.get(id); }
}
