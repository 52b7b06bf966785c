// Stand-in for the 1.8.9 game's session (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

public class C_87604186 {
    private final String name, uuid, token;

    public C_87604186(String name, String uuid, String token) { this.name = name; this.uuid = uuid; this.token = token; }

    public String m_27174212() { return uuid; }
    public String m_50076801() { return token; }
    public String m_46001946() { return name; }
}
