// Stand-in for the host game's net.minecraft.class_155 (SharedConstants): the game version this stand-in plays.
package net.minecraft;

public class class_155 {
    /** The version the launcher or a test runs as. */
    public static class_6489 version = new class_6489.Version("1.21.11", 774);

    /** getGameVersion() */
    public static class_6489 method_16673() { return version; }

    /** getProtocolVersion() */
    public static int method_31372() { return version.comp_4027(); }
}
