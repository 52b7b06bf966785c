// Stand-in for the host game's net.minecraft.class_2680 (BlockState): the block it belongs to.
package net.minecraft;

public class class_2680 extends class_4970.class_4971 {
    private final class_2248 block;
    private final java.util.Map<class_2769<?>, Comparable<?>> values;
    /** The fluid in this state: stored (empty by default). */
    public class_3610 fluidState = new class_3610(null);
    /** Opaque and solid (conducts redstone): stored. */
    public boolean opaque, solid;
    /** Replaceable by placement: stored. */
    public boolean replaceable;

    /** A state of the block with the given property values; made through the block so equal values share one instance. */
    public class_2680(class_2248 block, java.util.Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(values));
        class_2248.RAW_IDS.add(this);
    }

    /** getEntries() */
    public java.util.Map<class_2769<?>, Comparable<?>> method_11656() { return values; }

    /** contains(property) */
    public boolean method_28498(class_2769<?> property) { return values.containsKey(property); }

    /** get(property) */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) { return (T) values.get(property); }

    /** with(property, value): the block's state with that value (this state when the property is not in it). */
    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        // The game throws IllegalArgumentException for a missing property instead of returning
        // this state.
        if (!values.containsKey(property)) return this;
        java.util.Map<class_2769<?>, Comparable<?>> next = new java.util.LinkedHashMap<>(values);
        // The game also rejects values the property does not allow; any value goes in here.
        next.put(property, value);
        if (next.equals(values)) return this;
        if (values.equals(block.method_9564().values)) block.states.putIfAbsent(values, block.method_9564());
        return block.states.computeIfAbsent(next, v -> new class_2680(block, v));
    }

    /** rotate(rotation) / mirror(mirror): the stand-in has no block shapes to turn, so the state stays as it is. */
    public class_2680 method_26186(class_2470 rotation) { return this; }
    public class_2680 method_26185(class_2415 mirror) { return this; }

    /** getFluidState() */
    public class_3610 method_26227() { return fluidState; }

    /** isOpaque() */
    public boolean method_26216() { return opaque; }

    /** isSolidBlock(world, pos) */
    public boolean method_26212(class_1937 world, class_2338 pos) { return solid; }

    /** isReplaceable() */
    public boolean method_45474() { return replaceable || method_26215(); }

    /** getBlock() */
    public class_2248 method_26204() { return block; }

    /** isAir() */
    public boolean method_26215() { return block == class_2246.field_10124; }

    /** getMapColor(world, pos): the block's stored map colour. */
    public class_3620 method_26205(class_1937 world, class_2338 pos) { return block.mapColor; }

    /** getCollisionShape(world, pos): air has none, other blocks the block's stored shape. */
    public class_265 method_26220(class_1937 world, class_2338 pos) { return method_26215() ? class_265.EMPTY : block.collisionShape; }

    /** How often initShapeCache() ran. */
    public int shapeCacheInits;
    /** initShapeCache() */
    public void method_26200() { shapeCacheInits++; }
}
