// Stand-in for the host game's net.minecraft.class_2522: only what the client code names; no game logic.
package net.minecraft;

public class class_2522 {
    /** readCompound(snbt): the stand-in has no SNBT reader, so every text fails as unparsable. */
    public static class_2487 method_67315(String snbt) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Throws IllegalArgumentException, unlike the game, which throws the declared
        // CommandSyntaxException for bad text.
        throw new IllegalArgumentException("the stand-in parses no SNBT");
    }
}
