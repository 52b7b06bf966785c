package net.bravovan.velo.client.waypoints;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A named place in one world: block position, dimension and marker colour. */
@Environment(EnvType.CLIENT)
public final class Waypoint {
    public String name;
    public int x;
    public int y;
    public int z;
    /** The dimension id ("minecraft:overworld"). */
    public String dimension;
    /**
     * 0 means none chosen yet; WaypointManager.add then picks one from its palette. Fields are
     * public and changed in place, as rename does.
     */
    public int color;

    public Waypoint(String name, int x, int y, int z, String dimension, int color) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
        this.dimension = dimension;
        this.color = color;
    }
}
