// Stand-in for the host game's net.minecraft.class_2388 (BlockStateParticleEffect): block particles of one state.
package net.minecraft;

public class class_2388 implements class_2394 {
    private final class_2396<class_2388> type;
    /** The block state shown. */
    public final class_2680 state;

    public class_2388(class_2396<class_2388> type, class_2680 state) {
        this.type = type;
        this.state = state;
    }

    @Override
    public class_2396<?> method_10295() { return type; }
}
