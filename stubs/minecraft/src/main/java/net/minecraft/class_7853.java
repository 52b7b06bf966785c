// Stand-in for the host game's net.minecraft.class_7853: only what the client code names; no game logic.
package net.minecraft;

public class class_7853 {
    /** The service, session and folder the keys belong to: stored. */
    public final com.mojang.authlib.minecraft.UserApiService service;
    public final class_320 session;
    public final java.nio.file.Path dir;

    private class_7853(com.mojang.authlib.minecraft.UserApiService service, class_320 session, java.nio.file.Path dir) {
        this.service = service;
        this.session = session;
        this.dir = dir;
    }

    /** create(userApiService, session, runDirectory) */
    public static class_7853 method_46532(com.mojang.authlib.minecraft.UserApiService service, class_320 session, java.nio.file.Path dir) { return new class_7853(service, session, dir); }
}
