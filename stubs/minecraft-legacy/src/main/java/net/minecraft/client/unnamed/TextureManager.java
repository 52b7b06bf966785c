// Stand-in for the 1.8.9 game's texture manager (a type the legacy code uses but never names): the registered dynamic textures and those read from the class path.
package net.minecraft.client.unnamed;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.main.DrawLog;
import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_66554568;

public class TextureManager {
    public final Map<C_22168528, C_66554568> dynamic = new LinkedHashMap<>();
    /** Textures read on first bind from the class path's assets/<namespace>/<path>, as the game's resources; null when missing. */
    public final Map<C_22168528, BufferedImage> loaded = new LinkedHashMap<>();
    private int next;

    public void m_69671809(C_22168528 id) {
        if (!dynamic.containsKey(id) && !loaded.containsKey(id)) loaded.put(id, read(id));
        DrawLog.bind(id);
    }

    private static BufferedImage read(C_22168528 id) {
        try (InputStream in = TextureManager.class.getResourceAsStream("/assets/" + id.namespace() + "/" + id.path())) {
            return in == null ? null : ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** Registers a dynamic texture under "dynamic/<name>_<n>", as the game numbers them. */
    public C_22168528 m_87114534(String name, C_66554568 texture) {
        C_22168528 id = new C_22168528("minecraft", "dynamic/" + name + "_" + ++next);
        dynamic.put(id, texture);
        return id;
    }

    public void m_85604610(C_22168528 id) { dynamic.remove(id); }
}
