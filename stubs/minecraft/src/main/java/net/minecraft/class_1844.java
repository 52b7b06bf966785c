// Stand-in for the host game's net.minecraft.class_1844 (PotionContentsComponent): a potion's stored effects.
package net.minecraft;

public class class_1844 {
    private final java.util.List<class_1293> effects;

    public class_1844(java.util.List<class_1293> effects) { this.effects = effects; }

    /** getEffects() */
    public Iterable<class_1293> method_57397() { return effects; }
}
