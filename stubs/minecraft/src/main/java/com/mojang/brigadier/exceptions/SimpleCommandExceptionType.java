// Stand-in for the host game's com.mojang.brigadier.exceptions.SimpleCommandExceptionType: only what the client code names; no game logic.
package com.mojang.brigadier.exceptions;

public class SimpleCommandExceptionType {
}
