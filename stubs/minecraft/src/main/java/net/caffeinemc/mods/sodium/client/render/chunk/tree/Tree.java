// Stand-in for the host game's net.caffeinemc.mods.sodium.client.render.chunk.tree.Tree: only what the client code names; no game logic.
package net.caffeinemc.mods.sodium.client.render.chunk.tree;

public class Tree {
}
