// Stand-in for the host game's com.mojang.brigadier.builder.LiteralArgumentBuilder: only what the client code names; no game logic.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}
