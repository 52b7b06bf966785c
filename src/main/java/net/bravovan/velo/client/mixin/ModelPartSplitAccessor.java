/*
 * Exposes two private fields of class_630 as accessor methods: a getter and setter for the
 * class_628 list in field_3663 and for the string-keyed class_630 map in field_3661. Callers cast
 * a class_630 to this interface to use them.
 */
package net.bravovan.velo.client.mixin;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read and write access to a model part's cube list and child map.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_630.class)
public interface ModelPartSplitAccessor {

    @Accessor("field_3663")
    List<class_630.class_628> velo$cubes();

    @Mutable
    @Accessor("field_3663")
    void velo$setCubes(List<class_630.class_628> cubes);

    @Accessor("field_3661")
    Map<String, class_630> velo$children();

    @Mutable
    @Accessor("field_3661")
    void velo$setChildren(Map<String, class_630> children);
}
