// Stand-in for the host game's net.minecraft.class_3966: only what the client code names; no game logic.
package net.minecraft;

public class class_3966 extends class_239 {
    private final class_1297 entity;

    /** EntityHitResult(entity) */
    public class_3966(class_1297 entity) {
        super(class_239.class_240.field_1331, new class_243(entity.x, entity.y, entity.z));
        this.entity = entity;
    }

    /** getEntity() */
    public class_1297 method_17782() { return entity; }
}
