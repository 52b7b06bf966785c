// Stand-in for the host game's net.minecraft.class_320 (the signed-in account): only what the client code names; no game logic.
package net.minecraft;

import java.util.UUID;

public class class_320 {
    private final String username;
    private final UUID uuid;
    private final String accessToken;

    public class_320(String username, UUID uuid, String accessToken) {
        this.username = username;
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    /** getUsername() */
    public String method_1676() { return username; }

    /** getUuidOrNull() */
    public UUID method_44717() { return uuid; }

    /** getAccessToken() */
    public String method_1674() { return accessToken; }

    /** Session(username, uuid, accessToken, xuid, clientId) */
    public class_320(String username, UUID uuid, String accessToken, java.util.Optional<String> xuid, java.util.Optional<String> clientId) {
        // Drops xuid and clientId, which the game keeps.
        this(username, uuid, accessToken);
    }
}
