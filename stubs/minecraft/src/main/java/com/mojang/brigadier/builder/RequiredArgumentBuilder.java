// Stand-in for the host game's com.mojang.brigadier.builder.RequiredArgumentBuilder: only what the client code names; no game logic.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<T, U> {
}
