/*
 * Checks kill effects on the joined client. An unowned effect cannot be equipped while free ones
 * can, and equipping leaves the kill-effects module enabled. onKill then spawns particles at the
 * position it is given.
 */
package net.bravovan.velo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.bravovan.velo.client.cosmetics.killfx.KillFxManager;
import net.bravovan.velo.client.modules.cosmetics.KillEffectsModule;
import net.bravovan.velo.module.ModuleRegistry;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

/** The equipped kill effect plays where the kill happens; free effects are always owned. */
class KillFxTest {
    @Test
    void theEquippedFreeEffectPlaysAtTheKill() {
        class_310 client = Rig.inWorld();
        // shatter is refused as unowned, while free_soul is owned and free_burst can be equipped
        // without any grant.
        assertFalse(KillFxManager.equip("shatter"));
        assertTrue(KillFxManager.owns("free_soul"));
        assertTrue(KillFxManager.equip("free_burst"));
        assertTrue(ModuleRegistry.get("kill-effects").orElseThrow().isEnabled());

        // The particle list is cleared first, so the entries checked come only from this kill.
        client.field_1687.particles.clear();
        KillEffectsModule.onKill(10.5, 64, -3.5);
        assertFalse(client.field_1687.particles.isEmpty());
        Object[] first = client.field_1687.particles.get(0);
        // Each particle entry is an array holding x at index 1 and z at index 3, which must equal
        // onKill's 10.5 and -3.5.
        assertEquals(10.5, (double) first[1], 1e-9);
        assertEquals(-3.5, (double) first[3], 1e-9);
    }
}
