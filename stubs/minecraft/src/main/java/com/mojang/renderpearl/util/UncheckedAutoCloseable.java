// Stand-in for the host game's com.mojang.renderpearl.util.UncheckedAutoCloseable: only what the client code names; no game logic.
package com.mojang.renderpearl.util;

public class UncheckedAutoCloseable {
}
