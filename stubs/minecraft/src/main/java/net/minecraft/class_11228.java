// Stand-in for the host game's net.minecraft.class_11228 (GuiRenderer): draws nothing; it keeps what it was built with
// and counts its calls.
package net.minecraft;

public class class_11228 {
    /** The state it renders and its helpers: stored. */
    public final class_11246 state;
    private final class_4597.class_4598 field_59917;
    private final class_11659 field_62147;
    private final class_11684 field_62148;
    /** How often method_70879 and render were called. */
    public int prepares, renders;

    public class_11228(class_11246 state, class_4597.class_4598 vertexConsumers, class_11659 queue, class_11684 dispatcher,
            java.util.List<?> specialRenderers) {
        this.state = state;
        this.field_59917 = vertexConsumers;
        this.field_62147 = queue;
        this.field_62148 = dispatcher;
    }

    public void method_70879() { prepares++; }

    /** render(fogBuffer) */
    public void method_70890(com.mojang.blaze3d.buffers.GpuBufferSlice fogBuffer) { renders++; }
}
