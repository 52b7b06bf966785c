// Stand-in for the host game's com.mojang.authlib.minecraft.UserApiService: only what the client code names; no game logic.
package com.mojang.authlib.minecraft;

public class UserApiService {
}
