// Stand-in for Fabric API's client command internals: builds the client dispatcher on join (firing
// ClientCommandRegistrationCallback) and runs a typed command on it before it would go to the server.
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_637;
import net.minecraft.class_7157;

public final class ClientCommandInternals {
    private static CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    private ClientCommandInternals() {}

    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() { return activeDispatcher; }

    /** A new dispatcher with every registered client command (Fabric does this when the command tree arrives). */
    public static void finalizeInit() {
        activeDispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(activeDispatcher, new class_7157());
    }

    /**
     * Runs a command (without its slash) on the client dispatcher. False when it is no client command, so it goes
     * to the server; true when the client took it (an error is shown to the player then).
     */
    public static boolean executeCommand(String command) {
        if (activeDispatcher == null) return false;
        FabricClientCommandSource source = new class_637(class_310.method_1551());
        try {
            activeDispatcher.execute(command, source);
            return true;
        } catch (CommandSyntaxException e) {
            if (e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    || e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()) {
                return false;
            }
            source.sendError(class_2561.method_43470(e.getMessage()));
            return true;
        }
    }
}
