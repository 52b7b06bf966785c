// Stand-in for the 1.8.9 game's living-entity renderer (a mixin target; its names appear nowhere else in the tree,
// so they are chosen here and unchecked against the game's mappings): only the hurt flash's call site, no game logic.
package net.minecraft.unmapped;

import java.nio.FloatBuffer;

public class C_41707395 {
    /** The colour the hurt flash is drawn with: red, green, blue, strength. */
    public final FloatBuffer f_52960183 = FloatBuffer.allocate(4);

    /** Sets up the flash of a hurt entity: the game puts its red at 30% into the buffer. */
    public boolean m_18243650() {
        f_52960183.position(0);
        f_52960183.put(1f);
        f_52960183.put(0f);
        f_52960183.put(0f);
        f_52960183.put(0.3f);
        f_52960183.flip();
        return true;
    }
}
