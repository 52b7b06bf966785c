// Stand-in for the host game's net.minecraft.class_5348 (StringVisitable): a text with a plain string.
package net.minecraft;

public interface class_5348 {
    String getString();

    /** visit(StyledVisitor, Style): the stand-in visits its whole string with the given style. */
    default <T> java.util.Optional<T> method_27658(class_5246<T> visitor, class_2583 style) {
        return visitor.accept(style, getString());
    }

    /** StyledVisitor: one styled piece of text; a present result stops the visit. */
    interface class_5246<T> {
        java.util.Optional<T> accept(class_2583 style, String text);
    }
}
