// Stand-in for the host game's net.minecraft.class_1111 (Sound): one sound file a sound event chose.
package net.minecraft;

public class class_1111 {
    private final class_2960 id;

    public class_1111(class_2960 id) { this.id = id; }

    /** getIdentifier() */
    public class_2960 method_14840() { return id; }
}
