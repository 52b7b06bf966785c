// Stand-in for the host game's net.minecraft.class_4668: only what the client code names; no game logic.
package net.minecraft;

public class class_4668 {
    /** The phase's name (what a layer built from it records). */
    protected final String name;

    /**
     * Keeps only the name; Minecraft's phases also hold the setup and clear actions run around
     * drawing.
     */
    protected class_4668(String name) { this.name = name; }

    /** LINES_PROGRAM, POSITION_COLOR_PROGRAM */
    public static final class_5942 field_29433 = new class_5942("lines"), field_29442 = new class_5942("position_color");
    /** VIEW_OFFSET_Z_LAYERING */
    public static final class_4675 field_22241 = new class_4675("view_offset_z_layering");
    /** TRANSLUCENT_TRANSPARENCY */
    public static final class_4685 field_21370 = new class_4685("translucent_transparency");
    /** ALWAYS_DEPTH_TEST */
    public static final class_4672 field_21346 = new class_4672("always");
    /** DISABLE_CULLING */
    public static final class_4671 field_21345 = new class_4671("disable_culling");
    /** COLOR_MASK */
    public static final class_4686 field_21350 = new class_4686("color_mask");

    /** ShaderProgram, Layering, Transparency, DepthTest, Cull, WriteMaskState phases */
    public static class class_5942 extends class_4668 { class_5942(String n) { super(n); } }
    public static class class_4675 extends class_4668 { class_4675(String n) { super(n); } }
    public static class class_4685 extends class_4668 { class_4685(String n) { super(n); } }
    public static class class_4672 extends class_4668 { class_4672(String n) { super(n); } }
    public static class class_4671 extends class_4668 { class_4671(String n) { super(n); } }
    public static class class_4686 extends class_4668 { class_4686(String n) { super(n); } }

    /** LineWidth(width) */
    public static class class_4677 extends class_4668 {
        public class_4677(java.util.OptionalDouble width) { super("line_width " + width); }
    }
}
