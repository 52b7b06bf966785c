// Stand-in for the host game's com.mojang.blaze3d.pipeline.RenderPipeline: only what the client code names; no game logic.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
    /** Where the pipeline was declared and its shaders: stored as built. */
    public net.minecraft.class_2960 location, vertexShader, fragmentShader;

    public static class Snippet {
    }

    /**
     * Ignores the snippets, unlike the game's builder, which starts from their settings.
     */
    public static Builder builder(Snippet... snippets) { return new Builder(); }

    /** Collects the declared parts; build() hands them to a pipeline. */
    public static class Builder {
        private final RenderPipeline pipeline = new RenderPipeline();
        public final java.util.List<String> samplers = new java.util.ArrayList<>();
        public com.mojang.blaze3d.platform.DepthTestFunction depthTest;
        public boolean depthWrite = true;

        public Builder withLocation(net.minecraft.class_2960 id) { pipeline.location = id; return this; }
        public Builder withVertexShader(net.minecraft.class_2960 id) { pipeline.vertexShader = id; return this; }
        public Builder withFragmentShader(net.minecraft.class_2960 id) { pipeline.fragmentShader = id; return this; }
        public Builder withSampler(String name) { samplers.add(name); return this; }
        public Builder withDepthTestFunction(com.mojang.blaze3d.platform.DepthTestFunction f) { depthTest = f; return this; }
        public Builder withDepthWrite(boolean write) { depthWrite = write; return this; }
        public RenderPipeline build() { return pipeline; }
    }
}
