// Stand-in for the host game's net.minecraft.class_2499: only what the client code names; no game logic.
package net.minecraft;

public class class_2499 extends java.util.ArrayList<class_2520> implements class_2520 {
    @Override
    public class_2520 method_10707() {
        class_2499 out = new class_2499();
        for (class_2520 t : this) out.add(t.method_10707());
        return out;
    }
}
