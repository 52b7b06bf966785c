// Stand-in for the host game's net.minecraft.class_1101: only what the client code names; no game logic.
package net.minecraft;

/** MovingSoundInstance: a sound that follows something and is ticked while it plays. */
public abstract class class_1101 extends class_1102 {
    private boolean done;

    protected class_1101(class_3414 sound, class_3419 category, class_5819 random) { super(sound, category, random); }

    /** isDone() */
    public final boolean method_4793() { return done; }

    /** setDone() */
    protected final void method_24876() { done = true; }

    /** tick() */
    public abstract void method_16896();
}
