// Stand-in for the host game's net.minecraft.class_3262 (ResourcePack): a pack and where it came from.
package net.minecraft;

public class class_3262 {
    private final class_9224 info;

    public class_3262(class_9224 info) { this.info = info; }

    /** getInfo() */
    public class_9224 method_56926() { return info; }
}
