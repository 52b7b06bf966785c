package net.bravovan.velo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.bravovan.velo.client.util.EmojiData;
import org.junit.jupiter.api.Test;

/** Emoji in chat: the shipped shortcode list turns known :codes: into emoji and leaves unknown ones. */
class EmojiTest {
    @Test
    void knownShortcodesBecomeEmojiAndPopularOnesAreSuggestedFirst() {
        // The escape pair is one emoji; the unknown ":nope:" must come back unchanged.
        assertEquals("gg \uD83D\uDE02 :nope:", EmojiData.replaceShortcodes("gg :joy: :nope:"));
        // "fire" must be among what starters(40) returns.
        assertTrue(EmojiData.starters(40).stream().anyMatch(s -> s.name().equals("fire")));
    }
}
