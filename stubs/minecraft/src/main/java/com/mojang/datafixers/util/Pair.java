// Stand-in for the host game's com.mojang.datafixers.util.Pair: only what the client code names; no game logic.
package com.mojang.datafixers.util;

public class Pair<T, U> {
}
