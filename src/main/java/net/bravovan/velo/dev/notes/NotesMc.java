package net.bravovan.velo.dev.notes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

/**
 * The Minecraft reach the notes client needs - what the player is looking at
 * and whether there is a clear line to it.
 */
@Environment(EnvType.CLIENT)
public final class NotesMc {

    private NotesMc() {
    }

    /**
     * Where the player's view ends, and the face of the block it ends on.
     */
    public record Aim(double x, double y, double z, int nx, int ny, int nz) {
    }

    /** The block face under the crosshair, or null when no block is hit. */
    public static Aim aim(double reach) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return null;
        }
        // The partial tick makes the ray follow the interpolated view that is drawn, not the last
        // tick's position.
        float tick = client.method_61966().method_60637(true);
        class_239 hit = client.field_1724.method_5745(reach, tick, false);
        // A miss still returns a hit object of the miss type, so both the class and the type are
        // checked.
        if (!(hit instanceof class_3965 block) || hit.method_17783() != class_239.class_240.field_1332) {
            return null;
        }
        class_2350 face = block.method_17780();
        class_243 pos = block.method_17784();
        return new Aim(pos.field_1352, pos.field_1351, pos.field_1350,
                face.method_10148(), face.method_10164(), face.method_10165());
    }

    /** Swallows queued use presses; true if there were any. */
    public static boolean consumeUse() {
        boolean any = false;
        // Pull every queued press of the key so a backlog can't fire on later ticks. The result
        // only tells whether there was at least one.
        while (class_310.method_1551().field_1690.field_1904.method_1436()) {
            any = true;
        }
        return any;
    }

    public static boolean consumeAttack() {
        boolean any = false;
        while (class_310.method_1551().field_1690.field_1886.method_1436()) {
            any = true;
        }
        return any;
    }

    /** {eyeX, eyeY, eyeZ, lookX, lookY, lookZ} */
    public static double[] eye() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return null;
        }
        float tick = client.method_61966().method_60637(true);
        class_243 pos = client.field_1724.method_5836(tick);
        class_243 look = client.field_1724.method_5828(tick);
        return new double[]{pos.field_1352, pos.field_1351, pos.field_1350,
                look.field_1352, look.field_1351, look.field_1350};
    }

    /**
     * Is there a clear line of sight to a point?
     */
    public static boolean canSee(double x, double y, double z) {
        class_310 client = class_310.method_1551();
        double[] eye = eye();
        // There is no line of sight without a player or a loaded level.
        if (eye == null || client.field_1687 == null) {
            return false;
        }
        class_243 from = new class_243(eye[0], eye[1], eye[2]);
        class_243 to = new class_243(x, y, z);
        class_3965 hit = client.field_1687.method_17742(new class_3959(from, to,
                class_3959.class_3960.field_23142, class_3959.class_242.field_1348, client.field_1724));
        if (hit.method_17783() == class_239.class_240.field_1333) {
            return true;
        }
        // A hit right at the point itself still counts as visible.
        return hit.method_17784().method_1025(to) < 0.35 * 0.35;
    }

    /** The id of the item in the player's main hand, or null. */
    public static String heldItem() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1724.method_6047().method_7960()) {
            return null;
        }
        return class_7923.field_41178.method_10221(client.field_1724.method_6047().method_7909()).toString();
    }

    public static String myName() {
        class_310 client = class_310.method_1551();
        // Before a world is joined there is no player entity, so the session's user name is used.
        return client.field_1724 == null ? client.method_1548().method_1676()
                : client.field_1724.method_5477().getString();
    }
}
