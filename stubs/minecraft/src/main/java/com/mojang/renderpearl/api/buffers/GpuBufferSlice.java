// Stand-in for the host game's com.mojang.renderpearl.api.buffers.GpuBufferSlice: only what the client code names; no game logic.
package com.mojang.renderpearl.api.buffers;

public class GpuBufferSlice {
    public static class MappedView {
    }
}
