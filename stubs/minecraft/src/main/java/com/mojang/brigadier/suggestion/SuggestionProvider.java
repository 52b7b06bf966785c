// Stand-in for the host game's com.mojang.brigadier.suggestion.SuggestionProvider: only what the client code names; no game logic.
package com.mojang.brigadier.suggestion;

public class SuggestionProvider<T> {
}
