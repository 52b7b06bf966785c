// Stand-in for the host game's com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService: only what the client code names; no game logic.
package com.mojang.authlib.yggdrasil;

public class YggdrasilAuthenticationService {
}
