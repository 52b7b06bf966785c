// Stand-in for the host game's com.mojang.brigadier.tree.CommandNode: only what the client code names; no game logic.
package com.mojang.brigadier.tree;

public class CommandNode<T> {
}
