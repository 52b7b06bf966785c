// Stand-in for the host game's com.mojang.brigadier.tree.RootCommandNode: only what the client code names; no game logic.
package com.mojang.brigadier.tree;

public class RootCommandNode<T> {
}
