// Stand-in for the host game's net.minecraft.class_338: only what the client code names; no game logic.
package net.minecraft;

/**
 * Lines pile up untrimmed, while the game keeps 100 at most.
 */
public class class_338 {
    /** How often the visible lines were rebuilt from the stored messages. */
    public int refreshes;

    /** refresh(): rebuilds the visible lines. */
    public void method_1817() { refreshes++; }

    /** messages: the received lines, newest first. */
    private final java.util.List<class_303> field_2061 = new java.util.ArrayList<>();

    /** addMessage(message, signature, indicator): the line goes on top. */
    public void method_44811(class_2561 message, class_7469 signature, class_7591 indicator) { field_2061.add(0, new class_303(message)); }

    /** The received lines, newest first (stand-in accessor). */
    public java.util.List<class_303> lines() { return java.util.List.copyOf(field_2061); }

    /** refresh() after lines were removed: counted with the other rebuilds. */
    private void method_44813() { refreshes++; }

    /** Messages and history cleared (clear): stored count. */
    public int clears;

    /** clear(clearHistory) */
    public void method_1808(boolean clearHistory) { clears++; }
}
