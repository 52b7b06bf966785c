// Stand-in for the host game's net.minecraft.class_3417: only what the client code names; no game logic.
package net.minecraft;

public class class_3417 {
    /** The sounds the client code names (the stand-in keeps only their field names as ids). */
    /** UI_BUTTON_CLICK: a registered entry, as the game holds it (method_47978 takes it). */
    public static final class_6880.class_6883<class_3414> field_15015 =
            new class_6880.class_6883<>(class_3414.method_47908(class_2960.method_60656("ui.button.click")), "minecraft:ui.button.click");
    public static final class_3414 field_15195 = class_3414.method_47908(class_2960.method_60656("field_15195"));
}
