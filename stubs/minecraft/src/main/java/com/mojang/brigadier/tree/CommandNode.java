// Stand-in for Mojang's brigadier library (CommandNode): a node of the command tree with its children, command and requirement.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;
    private final Predicate<S> requirement;
    private CommandNode<S> redirect;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    /** Reads this node's part of the input into the context's arguments; throws when it does not fit. */
    public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    public Command<S> getCommand() { return command; }
    public Predicate<S> getRequirement() { return requirement; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    /** The node this alias forwards to (such as tp to teleport), or null. */
    public CommandNode<S> getRedirect() { return redirect; }
    public void setRedirect(CommandNode<S> redirect) { this.redirect = redirect; }

    /** Adds a child; one with the same name takes the new node's children. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.getName());
        // Unlike brigadier, this merge drops the new node's command; brigadier copies it onto the
        // existing child when set.
        if (old == null) children.put(node.getName(), node);
        else node.getChildren().forEach(old::addChild);
    }
}
