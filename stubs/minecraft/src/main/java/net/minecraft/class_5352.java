// Stand-in for the host game's net.minecraft.class_5352 (ResourcePackSource): where a pack came from.
package net.minecraft;

public class class_5352 {
    /** NONE, BUILTIN, WORLD, SERVER */
    public static final class_5352 field_25347 = new class_5352();
    public static final class_5352 field_25348 = new class_5352();
    public static final class_5352 field_25349 = new class_5352();
    public static final class_5352 field_25350 = new class_5352();
}
