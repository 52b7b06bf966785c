// Stand-in for the host game's net.minecraft.world.phys.Vec3: only what the client code names; no game logic.
package net.minecraft.world.phys;

public class Vec3 {
    public final double x, y, z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
