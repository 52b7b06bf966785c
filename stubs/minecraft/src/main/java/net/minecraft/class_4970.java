// Stand-in for the host game's net.minecraft.class_4970: only what the client code names; no game logic.
package net.minecraft;

public class class_4970 {
    /** AbstractBlockState: the block states' base. */
    public abstract static class class_4971 {
        /** getBlock() */
        public abstract class_2248 method_26204();
    }
}
