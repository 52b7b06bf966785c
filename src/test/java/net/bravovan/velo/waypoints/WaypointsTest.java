/*
 * Checks waypoint handling on a server joined through GameFixture. One test adds, renames, shares,
 * imports and removes waypoints in the world keyed by that server. The other registers a teleport
 * command with a tp redirect on the client's dispatcher, then checks the chat line
 * WaypointTeleport sends for a waypoint in the nether.
 */
package net.bravovan.velo.waypoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.List;
import java.util.Map;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.waypoints.Waypoint;
import net.bravovan.velo.client.waypoints.WaypointManager;
import net.bravovan.velo.client.waypoints.WaypointTeleport;
import net.minecraft.class_637;
import org.junit.jupiter.api.Test;

/** Waypoints: add, rename, delete, share in chat, import one a party member shared. */
class WaypointsTest {

    @Test
    void waypointsAreKeptPerWorldSharedInChatAndImportedFromTheParty() {
        String out = GameFixture.play("join server wp.example");
        assertTrue(out.contains("joined server wp.example"), out);
        String world = WaypointManager.currentWorldKey();
        // A server world is keyed as "mp:" followed by the server name given to join.
        assertEquals("mp:wp.example", world);
        // A clean slate: an earlier run's waypoints stay saved.
        WaypointManager.inWorld(world).forEach(w -> WaypointManager.remove(world, w));

        Waypoint base = new Waypoint("Base", 10, 64, -20, "minecraft:overworld", 0);
        assertTrue(WaypointManager.add(base));
        WaypointManager.rename(base, "Home");
        WaypointManager.shareInChat(base);
        // The shared line uses the name after the rename and drops the namespace from the
        // dimension.
        assertTrue(GameFixture.client().method_1562().sent.contains("Home: 10 64 -20 (overworld)"));

        WaypointManager.importShared(Map.of("name", "Farm", "x", 1.5, "y", 70.0, "z", -3.2,
                "dimension", "minecraft:overworld"), "Alex");
        List<Waypoint> all = WaypointManager.inWorld(world);
        // An imported waypoint gets the sender's name added in brackets and follows the waypoints
        // already in the world.
        assertEquals(List.of("Home", "Farm (Alex)"), all.stream().map(w -> w.name).toList());
        // The imported z of -3.2 becomes -4, so coordinates are floored rather than cut toward
        // zero.
        assertEquals(-4, all.get(1).z);

        WaypointManager.remove(world, all.get(0));
        assertEquals(List.of("Farm (Alex)"), WaypointManager.inWorld(world).stream().map(w -> w.name).toList());
        GameFixture.play("leave");
    }

    /** On a server whose tp is the usual alias of teleport, a waypoint in another dimension is reached through "execute in". */
    @Test
    void aWaypointInAnotherDimensionIsReachedThroughExecuteInOnAServer() {
        GameFixture.play("join server wp.example");
        CommandDispatcher<class_637> commands = GameFixture.client().method_1562().method_2886();
        LiteralCommandNode<class_637> teleport = commands.register(LiteralArgumentBuilder.<class_637>literal("teleport")
                .then(RequiredArgumentBuilder.argument("targets", StringArgumentType.word())));
        commands.register(LiteralArgumentBuilder.<class_637>literal("tp").redirect(teleport));

        WaypointTeleport.teleport(10, 64, -20, "minecraft:the_nether");
        // The block position 10 64 -20 is sent as the block centre, 10.50 64.00 -19.50, with two
        // decimals, and the command is wrapped in execute in for the waypoint's dimension.
        assertEquals("/execute in minecraft:the_nether run tp @s 10.50 64.00 -19.50",
                GameFixture.client().method_1562().sent.getLast());
        GameFixture.play("leave");
    }
}
