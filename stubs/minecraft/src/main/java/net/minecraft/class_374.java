// Stand-in for the host game's net.minecraft.class_374 (ToastManager): the toasts shown, stored.
package net.minecraft;

public class class_374 {
    /** Title and description of each toast added, in order. */
    public final java.util.List<String> shown = new java.util.concurrent.CopyOnWriteArrayList<>();
}
