// Stand-in for the host game's com.mojang.blaze3d.buffers.GpuBufferSlice: only what the client code names; no game logic.
package com.mojang.blaze3d.buffers;

public class GpuBufferSlice {
}
