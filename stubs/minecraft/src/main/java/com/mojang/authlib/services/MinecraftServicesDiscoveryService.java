// Stand-in for authlib's com.mojang.authlib.services.MinecraftServicesDiscoveryService: only what the client code names.
package com.mojang.authlib.services;

import com.mojang.authlib.minecraft.UserApiService;

public class MinecraftServicesDiscoveryService {
    private final java.net.Proxy proxy;

    private MinecraftServicesDiscoveryService(java.net.Proxy proxy) { this.proxy = proxy; }

    /** create(proxy) */
    public static MinecraftServicesDiscoveryService create(java.net.Proxy proxy) { return new MinecraftServicesDiscoveryService(proxy); }

    /** createUserApiService(accessToken): a service holding the token; the stand-in makes no call. */
    public UserApiService createUserApiService(String accessToken) { return new UserApiService(accessToken); }
}
