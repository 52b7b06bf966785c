// Stand-in for the host game's com.mojang.brigadier.suggestion.SuggestionsBuilder: only what the client code names; no game logic.
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
