// Stand-in for the host game's net.minecraft.class_2400 (SimpleParticleType): a particle kind without options.
package net.minecraft;

public class class_2400 extends class_2396<class_2400> implements class_2394 {
    @Override
    public class_2396<?> method_10295() { return this; }
}
