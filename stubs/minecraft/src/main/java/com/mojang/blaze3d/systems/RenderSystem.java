// Stand-in for the host game's com.mojang.blaze3d.systems.RenderSystem: only what the client code names; no game logic.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
