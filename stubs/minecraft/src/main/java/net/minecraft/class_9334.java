// Stand-in for the host game's net.minecraft.class_9334: only what the client code names; no game logic.
package net.minecraft;

public class class_9334 {
    /** CONTAINER */
    public static final class_9331<class_9288> field_49622 = new class_9331<>();
    /** POTION_CONTENTS, FOOD, CONSUMABLE */
    public static final class_9331<class_1844> field_49651 = new class_9331<>();
    public static final class_9331<class_4174> field_50075 = new class_9331<>();
    public static final class_9331<class_10124> field_53964 = new class_9331<>();

    /** ITEM_MODEL, CUSTOM_NAME, LORE, ENCHANTMENTS, STORED_ENCHANTMENTS, BUNDLE_CONTENTS */
    public static final class_9331<class_2960> field_54199 = new class_9331<>();

    public static final class_9331<class_2561> field_49631 = new class_9331<>();

    public static final class_9331<class_9290> field_49632 = new class_9331<>();

    public static final class_9331<class_9304> field_49633 = new class_9331<>();

    public static final class_9331<class_9304> field_49643 = new class_9331<>();

    public static final class_9331<class_9276> field_49650 = new class_9331<>();
    /** DYED_COLOR */
    public static final class_9331<class_9282> field_49644 = new class_9331<>();
}
