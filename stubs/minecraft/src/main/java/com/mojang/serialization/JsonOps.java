// Stand-in for the host game's com.mojang.serialization.JsonOps: only what the client code names; no game logic.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (outOps == this) return (U) input;
        // JsonOps converts to any ops; this stub throws instead.
        throw new UnsupportedOperationException("the stand-in converts JSON only to JSON");
    }
}
