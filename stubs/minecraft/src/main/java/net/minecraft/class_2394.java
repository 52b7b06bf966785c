// Stand-in for the host game's net.minecraft.class_2394 (ParticleEffect): a particle kind with its options.
package net.minecraft;

public interface class_2394 {
    /** getType() */
    class_2396<?> method_10295();
}
