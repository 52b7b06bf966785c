// Stand-in for the host game's net.minecraft.class_303: only what the client code names; no game logic.
package net.minecraft;

/** ChatHudLine: one received chat line. */
public class class_303 {
    private final class_2561 content;

    public class_303(class_2561 content) { this.content = content; }

    /** content() */
    public class_2561 comp_893() { return content; }
}
