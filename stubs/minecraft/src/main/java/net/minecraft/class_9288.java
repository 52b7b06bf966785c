// Stand-in for the host game's net.minecraft.class_9288 (ContainerComponent): the stored stacks of a container item.
package net.minecraft;

import java.util.List;

public class class_9288 {
    private final List<class_1799> stacks;

    public class_9288(List<class_1799> stacks) { this.stacks = List.copyOf(stacks); }

    /** copyTo(list): the stored stacks into the list's first slots. */
    public void method_57492(class_2371<class_1799> list) {
        for (int i = 0; i < stacks.size() && i < list.size(); i++) list.set(i, stacks.get(i));
    }
}
