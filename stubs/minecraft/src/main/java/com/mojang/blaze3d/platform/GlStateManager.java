// Stand-in for the host game's com.mojang.blaze3d.platform.GlStateManager: only what the client code names; no game logic.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static class class_4534 {
    }
    public static class class_4535 {
    }
}
