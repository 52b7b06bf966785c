// Stand-in for the 1.8.9 game's player entity (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.unnamed.PlayerInventory;

public class C_40996800 extends C_42232651 {
    private final GameProfile profile;
    public final PlayerInventory f_29439708 = new PlayerInventory();
    public final List<C_30281404> effects = new ArrayList<>();
    public boolean f_02492148;
    public int f_06061990;
    public float swing;
    public int useCount;

    public C_40996800(GameProfile profile) { super(profile.getId()); this.profile = profile; }

    public GameProfile m_37763343() { return profile; }

    public Collection<C_30281404> m_90679760() { return effects; }

    public float m_73829618(float tickDelta) { return swing; }

    public int m_91163182() { return useCount; }
}
