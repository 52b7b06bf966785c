// Stand-in for the host game's net.minecraft.class_1713 (SlotActionType): only what the client code names.
package net.minecraft;

public enum class_1713 {
    /** SWAP */
    field_7791
}
