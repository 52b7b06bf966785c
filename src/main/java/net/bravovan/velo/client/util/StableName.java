package net.bravovan.velo.client.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Remembers the name object last produced for this value; the getter returns
 *  null when none was stored. */
@Environment(EnvType.CLIENT)
public interface StableName {
    /**
     * Returns null when no name was stored.
     */
    Object velo$lastName();

    /**
     * Stores the name object the getter returns next.
     */
    void velo$lastName(Object name);
}
