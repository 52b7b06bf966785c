// Stand-in for the host game's net.minecraft.class_2586: only what the client code names; no game logic.
package net.minecraft;

public class class_2586 {
    /** The block entity's type: stored. */
    public class_2591<?> type;

    /** getType() */
    public class_2591<?> method_11017() { return type; }
    /** The position and the saved data: stored, set by the launcher, a test or createFromNbt. */
    public class_2338 pos;
    public class_2487 data = new class_2487();

    /** createNbtWithIdentifyingData(registries) */
    public class_2487 method_38242(class_5455 registries) { return data.method_10553(); }

    /** createFromNbt(pos, state, nbt, registries): a block entity holding the data. */
    public static class_2586 method_11005(class_2338 pos, class_2680 state, class_2487 nbt, class_5455 registries) {
        // The type stays null here; the game takes it from the nbt's id.
        class_2586 be = new class_2586();
        be.pos = pos;
        be.data = nbt;
        return be;
    }

    /** getPos() */
    public class_2338 method_11016() { return pos; }
}
