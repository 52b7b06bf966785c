// Stand-in for the host game's net.minecraft.class_1914: only what the client code names; no game logic.
package net.minecraft;

public class class_1914 {
    private final class_1799 first, second, sell;
    /** uses, maxUses: stored. */
    public int uses, maxUses;

    public class_1914(class_1799 first, class_1799 second, class_1799 sell, int uses, int maxUses) {
        this.first = first;
        this.second = second;
        this.sell = sell;
        this.uses = uses;
        this.maxUses = maxUses;
    }

    /** getDisplayedFirstBuyItem() */
    public class_1799 method_19272() { return first; }
    /** getDisplayedSecondBuyItem() */
    public class_1799 method_8247() { return second; }
    /** getSellItem() */
    public class_1799 method_8250() { return sell; }
    /** getUses() */
    public int method_8249() { return uses; }
    /** getMaxUses() */
    public int method_8248() { return maxUses; }
}
