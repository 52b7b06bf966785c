// Stand-in for the host game's net.minecraft.class_3281 (ResourcePackCompatibility): whether a pack's format fits.
// The constants keep the game's own names, which is what name() reads at run time.
package net.minecraft;

public enum class_3281 {
    /**
     * Keys end .too_old and .too_new; the game's end .old and .new.
     */
    TOO_OLD, TOO_NEW, COMPATIBLE;

    /** isCompatible() */
    public boolean method_14437() { return this == COMPATIBLE; }

    /** getNotification() */
    public class_2561 method_14439() { return class_2561.method_43471("pack.incompatible." + name().toLowerCase(java.util.Locale.ROOT)); }

    /** getConfirmMessage() */
    public class_2561 method_14438() { return class_2561.method_43471("pack.incompatible.confirm." + name().toLowerCase(java.util.Locale.ROOT)); }
}
