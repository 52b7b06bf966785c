// Stand-in for the host game's net.minecraft.class_5224 (CharacterVisitor): visits one code point of a text.
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
    boolean accept(int index, class_2583 style, int codePoint);
}
