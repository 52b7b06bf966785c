package net.bravovan.velo.devbuild.rewind;

import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Small wrappers around the game API calls rewind uses, keeping each call site readable.
 */
final class RewindCompat {
    private RewindCompat() {}

    static IntList removedIds(ClientboundRemoveEntitiesPacket packet) {
        return packet.getEntityIds();
    }

    static int chunkX(ClientboundLevelChunkWithLightPacket packet) {
        return packet.getX();
    }

    static int chunkZ(ClientboundLevelChunkWithLightPacket packet) {
        return packet.getZ();
    }

    /** Total ticks of the given world clock. */
    static long dayTicks(ClientLevel level, Holder<WorldClock> clock) {
        return level.clockManager().getTotalTicks(clock);
    }

    /** A copy of the spawn info with both game modes set to spectator. */
    static CommonPlayerSpawnInfo spectator(CommonPlayerSpawnInfo info) {
        // All other spawn fields are taken over unchanged; only both game modes change.
        return new CommonPlayerSpawnInfo(info.dimensionType(), info.dimension(), info.seed(),
                GameType.SPECTATOR, GameType.SPECTATOR, info.isDebug(), info.isFlat(),
                info.lastDeathLocation(), info.portalCooldown(), info.seaLevel());
    }

    /**
     * -1 = no swing, 0 = main hand, 3 = off hand.
     */
    static int swing(LivingEntity entity) {
        if (!entity.swinging) return -1;
        // Every hand other than the main hand is reported as 3.
        return entity.swingingArm == InteractionHand.MAIN_HAND ? 0 : 3;
    }

    /** Opens a file dialog for a PNG skin picture. */
    static String openPng() {
        // A null filter pattern together with the "PNG" description is passed on as-is; the result
        // is the chosen path, or null when the dialog is cancelled.
        return TinyFileDialogs.tinyfd_openFileDialog("Skin picture", "", null, "PNG", false);
    }
}
