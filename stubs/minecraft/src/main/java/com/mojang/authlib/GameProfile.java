// Stand-in for the host game's com.mojang.authlib.GameProfile: only what the client code names; no game logic.
package com.mojang.authlib;

public record GameProfile(java.util.UUID id, String name) {
}
