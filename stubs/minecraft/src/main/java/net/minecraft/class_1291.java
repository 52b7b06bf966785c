// Stand-in for the host game's net.minecraft.class_1291 (StatusEffect): stored name, kind, colour and particle.
package net.minecraft;

public class class_1291 {
    /** Name, kind, colour and the particle it shows: stored, set by the launcher or a test. */
    public class_2561 name = class_2561.method_43470("Effect");
    public boolean beneficial = true;
    public int color;
    public class_2394 particle;

    /** createParticle(instance) */
    public class_2394 method_58146(class_1293 instance) { return particle; }
    /** getName() */
    public class_2561 method_5560() { return name; }
    /** isBeneficial() */
    public boolean method_5573() { return beneficial; }
    /** getColor() */
    public int method_5556() { return color; }
}
