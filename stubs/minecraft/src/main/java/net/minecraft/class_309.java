// Stand-in for the host game's net.minecraft.class_309 (Keyboard): the clipboard text, stored.
package net.minecraft;

/**
 * Keeps the text in a field; the game uses the system clipboard.
 */
public class class_309 {
    /** The clipboard text: stored. */
    public String clipboard = "";

    /** setClipboard(text) / getClipboard() */
    public void method_1455(String text) { clipboard = text; }
    public String method_1460() { return clipboard; }
}
