package net.bravovan.velo.dev.bridge;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Small, defensive Minecraft-world lookups shared by the Bridge modules, tolerant of the
 * player or world being absent.
 */
@Environment(EnvType.CLIENT)
final class BridgeMc {
    private BridgeMc() {
    }

    /** A point just above a player's head, or null if they aren't loaded. */
    static double[] playerPos(UUID uuid) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return null;
        }
        class_1657 player = client.field_1687.method_18470(uuid);
        if (player == null) {
            return null;
        }
        return new double[] {player.method_23317(), player.method_23318() + player.method_17682() + 0.3, player.method_23321()};
    }

    /** The local player's position, or null outside a world. */
    static double[] self() {
        class_746 player = class_310.method_1551().field_1724;
        return player == null ? null : new double[] {player.method_23317(), player.method_23318(), player.method_23321()};
    }

    static boolean inWorld() {
        return class_310.method_1551().field_1724 != null;
    }

    /** Whether an entity is a player on the teammate roster. */
    static boolean isTeammate(class_1297 entity) {
        return entity instanceof class_1657 && VeloBridgeClient.teammateColor(entity.method_5667()) != null;
    }
}
