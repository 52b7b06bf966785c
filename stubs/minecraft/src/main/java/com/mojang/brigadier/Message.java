// Stand-in for Mojang's brigadier library (Message): a text shown for a command error.
package com.mojang.brigadier;

@FunctionalInterface
public interface Message {
    String getString();
}
