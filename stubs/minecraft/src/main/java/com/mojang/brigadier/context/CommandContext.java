// Stand-in for the host game's com.mojang.brigadier.context.CommandContext: only what the client code names; no game logic.
package com.mojang.brigadier.context;

public class CommandContext<T> {
}
