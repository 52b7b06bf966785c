// Stand-in for the host game's net.minecraft.class_279 (PostEffectProcessor): counts the passes it is asked for.
package net.minecraft;

public class class_279 {
    /** How often the chain was asked to render. */
    public int renders;

    /** render(framebuffer, pool) */
    public void method_1258(class_276 framebuffer, class_9920 pool) { renders++; }
}
