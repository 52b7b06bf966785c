// Stand-in for the Sponge Mixin API (not served by Maven Central): only what the client code names.
package org.spongepowered.asm.mixin;

/** The environment the host's mixin transformer runs in; audit() would apply every pending mixin at once. */
public final class MixinEnvironment {
    private static final MixinEnvironment CURRENT = new MixinEnvironment();
    private int audits;

    public static MixinEnvironment getCurrentEnvironment() { return CURRENT; }

    /**
     * Only counts calls; no mixin is applied.
     */
    public void audit() { audits++; }

    public int audits() { return audits; }
}
