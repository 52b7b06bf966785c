// Stand-in for the host game's com.mojang.brigadier.StringReader: only what the client code names; no game logic.
package com.mojang.brigadier;

public class StringReader {
}
