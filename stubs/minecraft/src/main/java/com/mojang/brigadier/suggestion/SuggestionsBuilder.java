// Stand-in for Mojang's brigadier library (SuggestionsBuilder): gathers completions for the input from a start position.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return input.substring(start); }
    public String getRemainingLowerCase() { return getRemaining().toLowerCase(Locale.ROOT); }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) result.add(text);
        return this;
    }

    public SuggestionsBuilder suggest(int value) { return suggest(Integer.toString(value)); }

    /**
     * Brigadier sorts suggestions ignoring case and drops duplicates; this stub keeps them in the
     * order and number given.
     */
    public Suggestions build() { return new Suggestions(start, result); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
    public SuggestionsBuilder createOffset(int start) { return new SuggestionsBuilder(input, start); }
}
