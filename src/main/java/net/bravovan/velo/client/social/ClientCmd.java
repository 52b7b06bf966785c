package net.bravovan.velo.client.social;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_634;

/**
 * Helpers for Velo's client-side commands: builders for the command tree, and a cached check whether the
 * connected server already has a command of a given name.
 */
@Environment(EnvType.CLIENT)
final class ClientCmd {
    private ClientCmd() {}

    /** Cached answers to the server-command question, keyed by the bare command name. */
    private static final Map<String, Boolean> DECIDED = new ConcurrentHashMap<>();

    /** Drop the cached answers so the next server is judged fresh. */
    static void forgetServerCommands() {
        DECIDED.clear();
    }

    /**
     * Whether the connected server registers NO command called {@code name} — i.e. Velo may safely take
     * it. The answer is cached per name once the server's command tree is known.
     */
    static boolean serverLacks(String name, FabricClientCommandSource source) {
        // A cached answer wins even after the server's tree changes, until forgetServerCommands
        // runs.
        Boolean decided = DECIDED.get(name);
        if (decided != null) return decided;

        class_634 handler = source.getClient().method_1562();
        RootCommandNode<?> root = handler == null ? null : handler.method_2886().getRoot();
        // An empty or missing tree means the server's commands aren't known yet; answering false
        // keeps Velo from taking the name, and skipping the cache lets a later call decide once
        // the tree arrives.
        if (root == null || root.getChildren().isEmpty()) {
            return false; // no tree (not joined / cleared) — don't cache, and don't yield
        }
        // Only top-level names are checked, and the lookup is by exact name.
        boolean lacks = root.getChild(name) == null;
        // A concurrent duplicate put stores the same answer, so racing callers are harmless.
        DECIDED.put(name, lacks);
        return lacks;
    }

    static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return ClientCommandManager.literal(name);
    }

    static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(
            String name, ArgumentType<T> type) {
        return ClientCommandManager.argument(name, type);
    }
}
