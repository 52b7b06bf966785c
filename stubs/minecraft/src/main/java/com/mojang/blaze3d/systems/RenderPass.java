// Stand-in for the host game's com.mojang.blaze3d.systems.RenderPass: only what the client code names; no game logic.
package com.mojang.blaze3d.systems;

public class RenderPass {
}
