// Stand-in for the host game's net.minecraft.class_776 (BlockRenderManager): records the block states it is asked to
// render; no renderer.
package net.minecraft;

public class class_776 {
    /** The block states renderBlockAsEntity was asked to draw, in order. */
    public final java.util.List<class_2680> rendered = new java.util.ArrayList<>();

    /** renderBlockAsEntity(state, matrices, consumers, light, overlay) */
    public void method_3353(class_2680 state, class_4587 matrices, class_4597 consumers, int light, int overlay) { rendered.add(state); }
}
