// Stand-in for the host game's net.minecraft.class_239 (HitResult): a stored kind and position.
package net.minecraft;

/**
 * This stub is concrete with a stored kind; the game's HitResult is abstract.
 */
public class class_239 {
    private final class_240 type;
    private final class_243 pos;

    public class_239(class_240 type, class_243 pos) {
        this.type = type;
        this.pos = pos;
    }

    /** getType() */
    public class_240 method_17783() { return type; }
    /** getPos() */
    public class_243 method_17784() { return pos; }

    /** MISS, BLOCK, ENTITY */
    public enum class_240 { field_1333, field_1332, field_1331 }
}
