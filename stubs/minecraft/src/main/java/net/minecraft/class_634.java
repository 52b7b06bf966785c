// Stand-in for the host game's net.minecraft.class_634 (ClientPlayNetworkHandler): no connection; what would go to
// the server is kept in order (the launcher prints it). A typed command first goes to Fabric's client commands.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;

public class class_634 extends class_8673 {
    /** Chat lines and "/commands" sent to the server, in order. */
    public final List<String> sent = new CopyOnWriteArrayList<>();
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
}
