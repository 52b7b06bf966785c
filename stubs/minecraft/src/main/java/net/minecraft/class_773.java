// Stand-in for the host game's net.minecraft.class_773: only what the client code names; no game logic.
package net.minecraft;

public class class_773 {
    /** The model of each block state: stored. */
    public final java.util.Map<class_2680, class_1087> models = new java.util.HashMap<>();

    /** getModel(state) */
    public class_1087 method_3335(class_2680 state) { return models.get(state); }
}
