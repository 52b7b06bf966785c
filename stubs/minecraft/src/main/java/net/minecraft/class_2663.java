// Stand-in for the host game's net.minecraft.class_2663 (EntityStatusS2CPacket): the entity's id and the status byte.
package net.minecraft;

/**
 * getEntity gives null for any world but a class_638, unlike the game.
 */
public class class_2663 {
    private final int id;
    private final byte status;

    public class_2663(class_1297 entity, byte status) {
        this.id = entity.id;
        this.status = status;
    }

    /** getEntity(world) */
    public class_1297 method_11469(class_1937 world) { return world instanceof class_638 w ? w.method_8469(id) : null; }

    /** getStatus() */
    public byte method_11470() { return status; }
}
