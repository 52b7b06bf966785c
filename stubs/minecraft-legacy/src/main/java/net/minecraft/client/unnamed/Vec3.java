// Stand-in for the 1.8.9 game's 3D vector (a type the legacy code uses but never names).
package net.minecraft.client.unnamed;

public class Vec3 {
    public final double x, y, z;

    public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double m_74339345(Vec3 o) { return Math.sqrt((o.x - x) * (o.x - x) + (o.y - y) * (o.y - y) + (o.z - z) * (o.z - z)); }
}
