// Stand-in for the host game's net.minecraft.class_7574: only what the client code names; no game logic.
package net.minecraft;

public class class_7574 {
    /** The environment and the service it was made with: stored. */
    public final class_7569 environment;
    public final com.mojang.authlib.minecraft.UserApiService service;

    private class_7574(class_7569 environment, com.mojang.authlib.minecraft.UserApiService service) {
        this.environment = environment;
        this.service = service;
    }

    /** create(environment, userApiService) */
    public static class_7574 method_44599(class_7569 environment, com.mojang.authlib.minecraft.UserApiService service) { return new class_7574(environment, service); }
}
