// Stand-in for the host game's net.minecraft.class_9011 (ScoreboardEntry): one score line as the scoreboard holds it.
package net.minecraft;

/** owner, value, display (null: the owner's name is shown), number format. */
public record class_9011(String comp_2127, int comp_2128, class_2561 comp_2129, Object comp_2130) {
    /** owner, value, display, with no number format */
    public class_9011(String owner, int value, class_2561 display) { this(owner, value, display, null); }

    /** hidden(): holders whose name starts with '#' are not shown. */
    public boolean method_55385() { return comp_2127.startsWith("#"); }

    /** name(): the display text, else the owner's name. */
    public class_2561 method_55387() { return comp_2129 != null ? comp_2129 : class_2561.method_43470(comp_2127); }
}
