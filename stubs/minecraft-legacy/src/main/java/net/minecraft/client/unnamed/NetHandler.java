// Stand-in for the 1.8.9 game's client play network handler (a type the legacy code uses but never names).
package net.minecraft.client.unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.unmapped.C_97147141;

public class NetHandler {
    public final Map<UUID, C_97147141> players = new HashMap<>();

    public C_97147141 m_00890679(UUID id) { return players.get(id); }
}
