// Stand-in for the host game's net.minecraft.class_6367 (SimpleFramebuffer): a render target of a stored size.
package net.minecraft;

public class class_6367 extends class_276 {
    /**
     * Ignores name and useDepth. The game's framebuffer adds a depth buffer when asked.
     */
    public class_6367(String name, int width, int height, boolean useDepth) { method_1234(width, height); }
}
