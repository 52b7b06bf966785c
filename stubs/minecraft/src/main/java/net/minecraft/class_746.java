// Stand-in for the host game's net.minecraft.class_746: only what the client code names; no game logic.
package net.minecraft;

/**
 * Cooldown ignores tickDelta here; the game computes it.
 */
public class class_746 extends class_742 {
    /** The attack cooldown progress: stored (1 = ready). */
    public float attackCooldownProgress = 1f;

    /** getAttackCooldownProgress(tickDelta) */
    public float method_75194(float tickDelta) { return attackCooldownProgress; }

    /** networkHandler: the connection this player talks through (set when joining). */
    public class_634 field_3944;

    /** Respawn requests sent (requestRespawn): stored count. */
    public int respawnRequests;

    /** requestRespawn() */
    public void method_7331() { respawnRequests++; }
    /** The statistics the server last sent. */
    public final class_3469 stats = new class_3469();
    /** getStatHandler() */
    public class_3469 method_3143() { return stats; }
}
