package net.bravovan.velo.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A GPU buffer handle that owns no resources, so {@link #close()} is a no-op.
 */
@Environment(EnvType.CLIENT)
public final class GpuBuffer implements AutoCloseable {

    /**
     * Safe to use in try-with-resources; closing twice has no effect.
     */
    @Override
    public void close() {
        // nothing to release
    }
}
