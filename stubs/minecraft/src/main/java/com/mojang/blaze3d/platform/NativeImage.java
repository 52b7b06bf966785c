// Stand-in for the host game's com.mojang.blaze3d.platform.NativeImage: only what the client code names; no game logic.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
