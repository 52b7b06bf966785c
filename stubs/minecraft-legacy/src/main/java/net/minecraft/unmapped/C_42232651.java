// Stand-in for the 1.8.9 game's entity (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

import java.util.UUID;

import net.minecraft.client.unnamed.Vec3;

public class C_42232651 {
    public float f_80130373, f_74900774, f_03549461, f_45219594;
    public double f_78826675, f_31030949, f_97691941;
    public float eyeHeight = 1.62f;
    private final UUID uuid;

    public C_42232651(UUID uuid) { this.uuid = uuid; }

    public UUID m_90846921() { return uuid; }

    public Vec3 m_53162711(float tickDelta) { return new Vec3(f_78826675, f_31030949 + eyeHeight, f_97691941); }

    /** The mouse turn the host hands the entity (0.15 degrees a unit, pitch inverted, as the game turns). */
    public void m_74052865(float yaw, float pitch) {
        f_74900774 = f_80130373; f_45219594 = f_03549461;
        f_80130373 += yaw * 0.15f; f_03549461 += -pitch * 0.15f;
    }
}
