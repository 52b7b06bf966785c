// Stand-in for the host game's net.minecraft.class_11362: only what the client code names; no game logic.
package net.minecraft;

public class class_11362 {
    /** The written data. */
    public class_2487 nbt = new class_2487();

    /** create(errorReporter, registries) */
    public static class_11362 method_71459(class_8942 reporter, class_5455 registries) { return new class_11362(); }

    /** getNbt() */
    public class_2487 method_71475() { return nbt; }
}
