// Stand-in for the host game's net.minecraft.class_12249: only what the client code names; no game logic.
package net.minecraft;

public class class_12249 {
    /** entityCutoutNoCull(texture) */
    public static class_1921 method_75994(class_2960 texture) { return new class_1921("method_75994", texture); }

    /** entityTranslucent(texture) */
    public static class_1921 method_76000(class_2960 texture) { return new class_1921("method_76000", texture); }

    /** eyes(texture): full-bright additive */
    public static class_1921 method_76014(class_2960 texture) { return new class_1921("method_76014", texture); }

    /** textIntensity-like flat layer used for note cards (entityTranslucentEmissive) */
    public static class_1921 method_76022(class_2960 texture) { return new class_1921("method_76022", texture); }
}
