// Stand-in for the host game's net.minecraft.class_9112: only what the client code names; no game logic.
package net.minecraft;

/**
 * The constructor keeps none of its arguments; the game's class stores them.
 */
public class class_9112 {
    /** The stored cookies and flags. */
    public class_9112(java.util.Map<?, ?> cookies, java.util.Map<?, ?> seenInsecureChatWarning, boolean transferred) {}
}
