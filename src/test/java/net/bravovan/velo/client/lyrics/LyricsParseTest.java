/*
 * Feeds parseLrc a small LRC text and checks the result: a metadata line and an untagged line
 * vanish, each leading stamp gives its own entry, inline word stamps are removed, and entries come
 * out sorted by time.
 */
package net.bravovan.velo.client.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class LyricsParseTest {
    @Test
    void syncedLinesAreTimedSortedAndCleaned() {
        List<LyricsFetcher.Line> lines = LyricsFetcher.parseLrc("""
                [ar:Someone]
                [00:12.5]Second <00:13.10>line
                [00:01.20][00:30.000]Chorus
                no tag here
                [01:02]Last [00:03] stays text
                """);
        // Times are in ms: [00:12.5] gives 12500 and [01:02] gives 62000, while a stamp after the
        // text, as [00:03], is kept as text.
        assertEquals(List.of(
                new LyricsFetcher.Line(1200, "Chorus"),
                new LyricsFetcher.Line(12500, "Second line"),
                new LyricsFetcher.Line(30000, "Chorus"),
                new LyricsFetcher.Line(62000, "Last [00:03] stays text")), lines);
    }
}
