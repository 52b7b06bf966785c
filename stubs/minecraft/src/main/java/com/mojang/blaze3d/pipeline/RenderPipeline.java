// Stand-in for the host game's com.mojang.blaze3d.pipeline.RenderPipeline: only what the client code names; no game logic.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
    public static class Snippet {
    }
}
