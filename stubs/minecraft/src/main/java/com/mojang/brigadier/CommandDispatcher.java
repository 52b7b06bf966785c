// Stand-in for Mojang's brigadier library (CommandDispatcher): a command tree that parses an input line against
// the nodes the source may use and runs the command of the node the line ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandSyntaxException[] error = new CommandSyntaxException[1];
        CommandNode<S> end = descend(root, input, source, arguments, error);
        if (end == null) {
            // Where brigadier would report an unknown argument after a partial match, this stub
            // throws the last parse error it caught, or unknown command.
            throw error[0] != null ? error[0]
                    : CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(input);
        }
        if (end.getCommand() == null) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(input);
        }
        return end.getCommand().run(new CommandContext<>(source, input.getString(), arguments, end.getCommand()));
    }

    /** The node the input ends on (literals tried before arguments), or null when no path takes the whole input. */
    private CommandNode<S> descend(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                                   CommandSyntaxException[] error) {
        if (!reader.canRead() && node != root) return node;
        // Literals go first, and a failing branch falls back to the next child; brigadier tries
        // only the literal when the next word names one.
        List<CommandNode<S>> children = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) if (!(c instanceof ArgumentCommandNode)) children.add(c);
        for (CommandNode<S> c : node.getChildren()) if (c instanceof ArgumentCommandNode) children.add(c);
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) continue;
            int cursor = reader.getCursor();
            Map<String, Object> args = new HashMap<>(arguments);
            try {
                child.parse(reader, args);
                if (reader.canRead()) {
                    if (reader.peek() != ' ') {
                        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
                    }
                    reader.skip();
                }
                CommandNode<S> end = descend(child, reader, source, args, error);
                if (end != null) {
                    arguments.putAll(args);
                    return end;
                }
            } catch (CommandSyntaxException e) {
                error[0] = e;
            }
            reader.setCursor(cursor);
        }
        return null;
    }
}
