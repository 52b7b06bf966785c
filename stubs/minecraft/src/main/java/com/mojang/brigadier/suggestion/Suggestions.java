// Stand-in for Mojang's brigadier library (Suggestions): completions offered for a part of the input.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final int start;
    private final List<String> texts;

    public Suggestions(int start, List<String> texts) {
        this.start = start;
        this.texts = List.copyOf(texts);
    }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(new Suggestions(0, List.of())); }

    /** Where in the input the suggested texts start. */
    public int getStart() { return start; }
    /** The suggested texts. */
    public List<String> getTexts() { return texts; }
    public boolean isEmpty() { return texts.isEmpty(); }
}
