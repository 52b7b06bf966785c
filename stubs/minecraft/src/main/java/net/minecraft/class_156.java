// Stand-in for the host game's net.minecraft.class_156 (Util): only what the client code names; no game logic.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_156 {
    private static final class_158 OS = new class_158();

    /** getOperatingSystem() */
    public static class_158 method_668() { return OS; }

    /** OperatingSystem: opening a link only records it (nothing is launched). */
    public static class class_158 {
        private final List<String> opened = new ArrayList<>();

        /** open(String uri) */
        public void method_670(String uri) { opened.add(uri); }

        /** open(File) */
        public void method_672(java.io.File file) { opened.add(file.toURI().toString()); }

        /** Links asked to open so far (stand-in accessor). */
        public List<String> opened() { return opened; }
    }

    /** getMeasuringTimeMs(): a monotonic clock in milliseconds. */
    public static long method_658() { return System.nanoTime() / 1_000_000L; }
}
