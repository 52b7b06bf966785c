// Stand-in for the host game's com.mojang.serialization.DynamicOps: only what the client code names; no game logic.
package com.mojang.serialization;

public interface DynamicOps<T> {
    /** convertTo(outOps, input): the input in the other format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
