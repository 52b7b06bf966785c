// Stand-in for the host game's net.minecraft.class_7923 (Registries): the registries the client code reads.
package net.minecraft;

public class class_7923 {
    /** SOUND_EVENT, STATUS_EFFECT, BLOCK, ITEM, PARTICLE_TYPE */
    public static final class_2378<class_3414> field_41172 = new class_2378<>();
    public static final class_2378<class_1291> field_41174 = new class_2378<>();
    public static final class_2378<class_2248> field_41175 = new class_2378<>();
    /** ENTITY_TYPE */
    public static final class_2378<class_1299<?>> field_41177 = new class_2378<>();
    public static final class_2378<class_2960> field_41183 = new class_2378<>();
    public static final class_2378<class_1792> field_41178 = new class_2378<>();
    public static final class_2378<class_2396<?>> field_41180 = new class_2378<>();

    static {
        // The stand-in's own blocks are registered under their ids, as the game's are.
        field_41175.entries.put(class_2960.method_60655("minecraft", "air"), class_2246.field_10124);
    }
    /** REGISTRIES: the registries themselves. */
    public static final class_2378<class_2378<?>> field_41167 = new class_2378<>();
}
