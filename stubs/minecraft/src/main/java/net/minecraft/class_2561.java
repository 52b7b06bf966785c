// Stand-in for the host game's net.minecraft.class_2561 (Text): only what the client code names; no game logic.
package net.minecraft;

import java.util.List;

public interface class_2561 extends class_5348 {
    /** The plain text of this text and its appended parts. */
    @Override
    String getString();

    /** asOrderedText() */
    default class_5481 method_30937() { return class_5481.method_30747(getString(), class_2583.field_24360); }

    /** getStyle() */
    default class_2583 method_10866() { return class_2583.field_24360; }

    /** copy(): a mutable copy with the same text (parts flattened) and style. */
    default class_5250 method_27661() {
        return new class_5250(getString()).method_10862(method_10866());
    }

    /** The parts appended to this text. */
    List<class_2561> method_10855();

    /** literal(String) */
    static class_5250 method_43470(String text) { return new class_5250(text); }

    /** translatable(String): the stand-in has no language files, so the key is the text. */
    static class_5250 method_43471(String key) {
        class_5250 text = new class_5250(key);
        text.content = new class_2588(key);
        return text;
    }

    /** getContent(): a translatable text's key holder; null for plain literal text here. */
    default class_7417 method_10851() { return null; }

    /** empty() */
    static class_5250 method_43473() { return new class_5250(""); }

    /** object(content): a text drawing an object (a sprite); it has no characters of its own. */
    static class_5250 method_74062(class_11723 content) { return new class_5250(""); }
}
