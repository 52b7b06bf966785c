// Stand-in for the host game's net.minecraft.class_6757 (WorldTickScheduler): only what the client code names.
package net.minecraft;

public interface class_6757<T> {
    /** isQueued(pos, type) */
    boolean method_8674(class_2338 pos, T type);
}
