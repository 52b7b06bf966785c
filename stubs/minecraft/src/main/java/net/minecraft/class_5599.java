// Stand-in for the host game's net.minecraft.class_5599 (LoadedEntityModels): the model parts by layer, stored.
package net.minecraft;

public class class_5599 {
    public final java.util.Map<class_5601, class_630> parts = new java.util.HashMap<>();

    /** getModelPart(layer) */
    public class_630 method_32072(class_5601 layer) {
        class_630 part = parts.get(layer);
        if (part == null) throw new IllegalArgumentException("No model for " + layer);
        return part;
    }
}
