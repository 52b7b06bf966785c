// Stand-in for the host game's com.mojang.blaze3d.platform.GlStateManager: only what the client code names; no game logic.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    /** DstFactor */
    public enum class_4534 { ONE_MINUS_SRC_COLOR, ZERO }
    /** SrcFactor */
    public enum class_4535 { ONE_MINUS_DST_COLOR, ONE }
}
