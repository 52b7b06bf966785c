// Stand-in for the host game's com.mojang.renderpearl.api.device.GpuDevice: only what the client code names; no game logic.
package com.mojang.renderpearl.api.device;

public class GpuDevice {
}
