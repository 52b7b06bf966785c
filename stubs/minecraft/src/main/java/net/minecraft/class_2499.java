// Stand-in for the host game's net.minecraft.class_2499: only what the client code names; no game logic.
package net.minecraft;

public class class_2499 extends java.util.ArrayList<class_2520> implements class_2520 {
    @Override
    public class_2520 method_10707() {
        class_2499 out = new class_2499();
        for (class_2520 t : this) out.add(t.method_10707());
        return out;
    }

    /** getCompoundOrEmpty(index) / getInt(index, fallback) */
    public class_2487 method_68582(int index) { return index < size() && get(index) instanceof class_2487 c ? c : new class_2487(); }
    public int method_68576(int index, int fallback) { return index < size() && get(index) instanceof class_2489 n ? (int) n.value : fallback; }
}
