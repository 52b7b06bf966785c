// Stand-in for the host game's net.minecraft.class_634 (ClientPlayNetworkHandler): no connection; what would go to
// the server is kept in order (the launcher prints it). A typed command first goes to Fabric's client commands.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;

public class class_634 extends class_8673 {
    /** world: stored, set by the launcher or a test. */
    private class_638 field_3699;
    /** Chat lines and "/commands" sent to the server, in order. */
    public final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * Never filled in this stub. The game replaces this tree with each command tree the server
     * sends.
     */
    private final CommandDispatcher<class_637> serverCommands = new CommandDispatcher<>();

    /** sendChatMessage(String) */
    public void method_45729(String message) { sent.add(message); }

    /** sendChatCommand(String): a client command runs here; any other goes to the server. */
    public void method_45730(String command) {
        if (ClientCommandInternals.executeCommand(command)) return;
        sent.add("/" + command);
    }

    /** getCommandDispatcher(): the server's command tree as last received. */
    public CommandDispatcher<class_637> method_2886() { return serverCommands; }

    /** The tab list by player uuid: stored, set by the launcher or a test. */
    public final java.util.Map<java.util.UUID, class_640> playerList = new java.util.HashMap<>();
    /** getPlayerListEntry(uuid) */
    public class_640 method_2871(java.util.UUID id) { return playerList.get(id); }

    /** getPlayerList() */
    public java.util.Collection<class_640> method_2880() { return playerList.values(); }

    /** Packets sent to the server, in order. */
    public final List<class_2596<?>> packets = new CopyOnWriteArrayList<>();

    /** sendPacket(packet) */
    public void method_52787(class_2596<?> packet) { packets.add(packet); }

    /** Packets handed to this listener (apply), in order. */
    public final List<class_2596<?>> received = new CopyOnWriteArrayList<>();
    /** The connection this listener runs on, and the listed players: stored, set by the launcher or a test. */
    public class_2535 connection;
    public final java.util.Set<class_640> listed = new java.util.HashSet<>();

    /** getConnection() */
    public class_2535 method_48296() { return connection; }

    /** getListedPlayerListEntries() */
    public java.util.Collection<class_640> method_45732() { return listed; }

    /** onEntityStatus(packet): the stand-in has no entity logic to hand the status to. */
    public void method_11148(class_2663 packet) {}

    /** getPlayerListEntry(name) */
    public class_640 method_2874(String name) {
        for (class_640 e : playerList.values()) if (e.profile.name().equals(name)) return e;
        return null;
    }
}
