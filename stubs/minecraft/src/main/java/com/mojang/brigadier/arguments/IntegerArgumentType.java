// Stand-in for the host game's com.mojang.brigadier.arguments.IntegerArgumentType: only what the client code names; no game logic.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
