// Stand-in for the host game's com.mojang.authlib.services.MinecraftServicesDiscoveryService: only what the client code names; no game logic.
package com.mojang.authlib.services;

public class MinecraftServicesDiscoveryService {
}
