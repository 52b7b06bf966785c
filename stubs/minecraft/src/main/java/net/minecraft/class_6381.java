// Stand-in for the host game's net.minecraft.class_6381 (NarrationPart): only what the client code names.
package net.minecraft;

public enum class_6381 {
    /** TITLE, USAGE */
    field_33788, field_33790
}
