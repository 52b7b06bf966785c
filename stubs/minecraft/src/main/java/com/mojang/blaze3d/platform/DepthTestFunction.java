// Stand-in for the host game's com.mojang.blaze3d.platform.DepthTestFunction: only what the client code names; no game logic.
package com.mojang.blaze3d.platform;

public class DepthTestFunction {
}
