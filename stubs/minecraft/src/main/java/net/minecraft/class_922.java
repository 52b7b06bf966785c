// Stand-in for the host game's net.minecraft.class_922: only what the client code names; no game logic.
package net.minecraft;

public class class_922<T, S, M> implements class_3883<S, M> {
    /** The renderer's model: stored, set by the launcher or a test. */
    public M model;
    /** Feature renderers added to this renderer. */
    public final java.util.List<class_3887<S, M>> features = new java.util.ArrayList<>();

    public class_922(M model) { this.model = model; }

    @Override
    public M method_4038() { return model; }
}
