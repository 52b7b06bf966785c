// Stand-in for the host game's net.minecraft.class_3489 (ItemTags): the item tags the client code names.
package net.minecraft;

public class class_3489 {
    /** SWORDS */
    public static final class_6862<class_1792> field_42611 = new class_6862<>();
}
