// Stand-in for the host game's net.minecraft.class_2170 (CommandManager): records the commands run through it; no game logic.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_2170 {
    /** Commands run, in order. */
    public final List<String> ran = new CopyOnWriteArrayList<>();

    /** executeWithPrefix(source, command) */
    public void method_44252(class_2168 source, String command) { ran.add(command); }
}
