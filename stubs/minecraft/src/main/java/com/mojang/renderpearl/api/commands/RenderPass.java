// Stand-in for the host game's com.mojang.renderpearl.api.commands.RenderPass: only what the client code names; no game logic.
package com.mojang.renderpearl.api.commands;

public class RenderPass {
}
