// Stand-in for the host game's net.minecraft.class_2396 (ParticleType): a particle kind.
package net.minecraft;

public class class_2396<T> {
}
