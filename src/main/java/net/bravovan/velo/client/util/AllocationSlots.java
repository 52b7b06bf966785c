package net.bravovan.velo.client.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Key/value slots attached to an object. */
@Environment(EnvType.CLIENT)
public interface AllocationSlots {
    /** Distinct from null: "no answer yet" must be unrepresentable as a cached answer. */
    Object UNKNOWN = new Object();

    Object velo$slotGet(Object key);

    void velo$slotPut(Object key, Object value);

    void velo$slotRemove(Object key);
}
