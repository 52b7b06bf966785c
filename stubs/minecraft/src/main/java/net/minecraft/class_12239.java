// Stand-in for the host game's net.minecraft.class_12239: the connection settings a server ping is made with.
package net.minecraft;

public final class class_12239 {
    public final boolean nativeTransport;

    private class_12239(boolean nativeTransport) { this.nativeTransport = nativeTransport; }

    /** of(useNativeTransport) */
    public static class_12239 method_75867(boolean nativeTransport) { return new class_12239(nativeTransport); }
}
