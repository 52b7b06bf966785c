// Stand-in for the host game's com.mojang.blaze3d.vertex.VertexConsumer: only what the client code names; no game logic.
package com.mojang.blaze3d.vertex;

public class VertexConsumer {
}
