// Stand-in for the 1.8.9 game's living entity (Calamus name): a mixin target's parameter type, no game logic.
package net.minecraft.unmapped;

import java.util.UUID;

public class C_74425583 extends C_42232651 {
    public C_74425583(UUID uuid) { super(uuid); }
}
