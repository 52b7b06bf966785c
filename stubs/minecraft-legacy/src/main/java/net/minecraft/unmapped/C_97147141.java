// Stand-in for the 1.8.9 game's player list entry (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

import com.mojang.authlib.GameProfile;

public class C_97147141 {
    private final GameProfile profile;
    public int ping;

    public C_97147141(GameProfile profile, int ping) { this.profile = profile; this.ping = ping; }

    public int m_77971615() { return ping; }
    public GameProfile m_15269411() { return profile; }
}
