// Stand-in for the host game's com.mojang.blaze3d.platform.InputConstants: only what the client code names; no game logic.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Type {
    }
}
