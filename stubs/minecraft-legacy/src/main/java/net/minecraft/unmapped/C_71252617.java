// Stand-in for the 1.8.9 game's living-entity renderer (Calamus name): only the hurt flash's call site, no game logic.
package net.minecraft.unmapped;

import java.nio.FloatBuffer;

public class C_71252617 {
    /** The colour the hurt flash is drawn with: red, green, blue, strength. */
    public final FloatBuffer f_11878251 = FloatBuffer.allocate(4);

    /** Sets up the brightness of an entity; a hurt one flashes: the game puts its red at 30% into the buffer. */
    public boolean m_07703373(C_74425583 entity, float tickDelta, boolean combineTextures) {
        f_11878251.position(0);
        f_11878251.put(1f);
        f_11878251.put(0f);
        f_11878251.put(0f);
        f_11878251.put(0.3f);
        f_11878251.flip();
        return true;
    }
}
