// Stand-in for the host game's net.minecraft.class_2509: only what the client code names; no game logic.
package net.minecraft;

public class class_2509 implements com.mojang.serialization.DynamicOps<class_2520> {
    /** INSTANCE */
    public static final class_2509 field_11560 = new class_2509();

    /** convertTo(JsonOps.INSTANCE, tag): the stored tag tree as JSON (the only target the client code asks for). */
    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(com.mojang.serialization.DynamicOps<U> outOps, class_2520 input) {
        if (outOps != com.mojang.serialization.JsonOps.INSTANCE) throw new UnsupportedOperationException("the stand-in converts NBT only to JSON");
        return (U) json(input);
    }

    private static com.google.gson.JsonElement json(Object v) {
        if (v instanceof class_2487 c) {
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            c.entries.forEach((k, e) -> o.add(k, json(e)));
            return o;
        }
        if (v instanceof Iterable<?> list) {
            com.google.gson.JsonArray a = new com.google.gson.JsonArray();
            list.forEach(e -> a.add(json(e)));
            return a;
        }
        if (v instanceof long[] longs) {
            com.google.gson.JsonArray a = new com.google.gson.JsonArray();
            for (long l : longs) a.add(l);
            return a;
        }
        if (v instanceof class_2489 d) return new com.google.gson.JsonPrimitive(d.value);
        if (v instanceof Number n) return new com.google.gson.JsonPrimitive(n);
        return new com.google.gson.JsonPrimitive(String.valueOf(v));
    }
}
