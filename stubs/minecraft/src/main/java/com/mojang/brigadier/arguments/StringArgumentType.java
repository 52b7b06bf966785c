// Stand-in for the host game's com.mojang.brigadier.arguments.StringArgumentType: only what the client code names; no game logic.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
