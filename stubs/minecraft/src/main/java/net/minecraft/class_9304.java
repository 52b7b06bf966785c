// Stand-in for the host game's net.minecraft.class_9304: only what the client code names; no game logic.
package net.minecraft;

/** ItemEnchantmentsComponent: enchantment -> level. */
public class class_9304 {
    private final it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap<class_6880<class_1887>> levels =
            new it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap<>();

    /** Adds an enchantment (the launcher or a test builds them). */
    public class_9304 with(class_6880<class_1887> enchantment, int level) { levels.put(enchantment, level); return this; }

    /** getEnchantmentEntries() */
    public java.util.Set<it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<class_6880<class_1887>>> method_57539() {
        return levels.object2IntEntrySet();
    }
}
