// Stand-in for the host game's net.minecraft.class_1113: only what the client code names; no game logic.
package net.minecraft;

public class class_1113 {
    /** The sound's id, the chosen sound and its volume: stored. */
    public class_2960 id;
    public class_1111 sound;
    public float volume = 1f;

    /** getId() */
    public class_2960 method_4775() { return id; }
    /** The sound's category: stored. */
    public class_3419 category = class_3419.field_15253;
    /** getCategory() */
    public class_3419 method_4774() { return category; }
    /** getVolume() */
    public float method_4781() { return volume; }
    /** AttenuationType: NONE, LINEAR */
    public enum class_1114 {
        field_5478, field_5476
    }

    /** shouldAlwaysPlay() */
    public boolean method_4785() { return false; }

    /** The sound's position: stored. */
    public double x, y, z;

    /** getX() / getY() / getZ() */
    public double method_4784() { return x; }
    public double method_4779() { return y; }
    public double method_4778() { return z; }
}
