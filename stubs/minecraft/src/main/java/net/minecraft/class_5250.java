// Stand-in for the host game's net.minecraft.class_5250 (MutableText): stored text plus appended parts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String text;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String text) { this.text = text; }
    /** The formattings applied (formatted): stored. */
    public final List<class_124> formattings = new ArrayList<>();

    /** formatted(formatting) */
    public class_5250 method_27692(class_124 formatting) { formattings.add(formatting); return this; }

    /** copy(): the same text, style and parts in a new text. */
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(text);
        copy.siblings.addAll(siblings);
        copy.formattings.addAll(formattings);
        copy.style = style;
        copy.color = color;
        copy.content = content;
        return copy;
    }

    /** append(Text) */
    public class_5250 method_10852(class_2561 part) { siblings.add(part); return this; }

    private int color = -1;
    /** The content of a translatable text (set by class_2561.method_43471). */
    class_7417 content;

    @Override
    public class_7417 method_10851() { return content; }

    /** withColor(rgb) */
    public class_5250 method_54663(int rgb) { this.color = rgb; return this; }

    /** The colour set with withColor, or -1 (stand-in accessor). */
    public int color() { return color; }

    private class_2583 style = class_2583.field_24360;

    /** setStyle(style) */
    public class_5250 method_10862(class_2583 style) { this.style = style; return this; }

    @Override
    public class_2583 method_10866() { return style; }

    /** visit(StyledVisitor, Style): this part's own text, then each appended part, each with its own style. */
    @Override
    public <T> java.util.Optional<T> method_27658(class_5246<T> visitor, class_2583 parent) {
        // Uses this part's style alone and gives parts the bare parent, unlike Minecraft, which
        // merges the parent into this style and passes that on.
        java.util.Optional<T> r = text.isEmpty() ? java.util.Optional.empty() : visitor.accept(style, text);
        for (class_2561 s : siblings) {
            if (r.isPresent()) return r;
            r = s.method_27658(visitor, parent);
        }
        return r;
    }

    /** append(String) */
    public class_5250 method_27693(String part) { return method_10852(class_2561.method_43470(part)); }

    @Override
    public List<class_2561> method_10855() { return siblings; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public String toString() { return getString(); }
}
