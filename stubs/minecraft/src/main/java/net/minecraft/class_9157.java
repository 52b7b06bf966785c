// Stand-in for the host game's net.minecraft.class_9157 (ConfigurationStates): the clientbound configuration state.
package net.minecraft;

public class class_9157 {
    /** S2C */
    public static final class_9127<class_2602> field_48699 = class_9127.standIn(class_2539.field_45671);
}
