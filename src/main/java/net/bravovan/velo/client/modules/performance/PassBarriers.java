/*
 * Holds pipeline stage and access bit values for render pass barriers, together with a switch,
 * read once from a system property, that enabled() reports.
 */
package net.bravovan.velo.client.modules.performance;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Pipeline stage and access mask values for render pass barriers.
 */
@Environment(EnvType.CLIENT)
public final class PassBarriers {
    /**
     * Read once at class load. Only the value "true", in any case, sets it.
     */
    private static final boolean DISABLED = Boolean.getBoolean("velo.fullPassBarriers");

    /**
     * Each stage is a single bit, so stages can be OR-ed together into a mask.
     */
    private static final long STAGE_FRAGMENT_SHADER = 0x80L;
    private static final long STAGE_EARLY_FRAGMENT_TESTS = 0x100L;
    private static final long STAGE_LATE_FRAGMENT_TESTS = 0x200L;
    private static final long STAGE_COLOR_ATTACHMENT_OUTPUT = 0x400L;
    private static final long STAGE_COMPUTE_SHADER = 0x800L;
    private static final long STAGE_ALL_TRANSFER = 0x1000L;
    private static final long STAGE_ALL_GRAPHICS = 0x8000L;
    private static final long STAGE_ALL_COMMANDS = 0x10000L;

    /**
     * Access bits form their own mask space, separate from the stage bits, so a value shared with
     * a stage constant does not clash.
     */
    private static final long ACCESS_TRANSFER_WRITE = 0x1000L;
    private static final long ACCESS_COLOR_ATTACHMENT_WRITE = 0x100L;
    private static final long ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE = 0x400L;
    private static final long ACCESS_MEMORY_READ = 0x8000L;
    private static final long ACCESS_MEMORY_WRITE = 0x10000L;

    private PassBarriers() {}

    /**
     * False when the system property {@code velo.fullPassBarriers} is set.
     */
    public static boolean enabled() {
        return !DISABLED;
    }
}
