// Stand-in for the 1.8.9 game's texture manager (a type the legacy code uses but never names): a map of registered textures.
package net.minecraft.client.unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.main.DrawLog;
import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_66554568;

public class TextureManager {
    public final Map<C_22168528, C_66554568> dynamic = new LinkedHashMap<>();
    private int next;

    public void m_69671809(C_22168528 id) { DrawLog.bind(id); }

    /** Registers a dynamic texture under "dynamic/<name>_<n>", as the game numbers them. */
    public C_22168528 m_87114534(String name, C_66554568 texture) {
        C_22168528 id = new C_22168528("minecraft", "dynamic/" + name + "_" + ++next);
        dynamic.put(id, texture);
        return id;
    }

    public void m_85604610(C_22168528 id) { dynamic.remove(id); }
}
