/*
 * Its set method ignores both arguments, and the private constructor blocks instances.
 */
package net.bravovan.velo.client.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** No-op on the client. */
@Environment(EnvType.CLIENT)
public final class TypingClaim {
    private TypingClaim() {}
    public static void set(Object owner, boolean on) {}
}
