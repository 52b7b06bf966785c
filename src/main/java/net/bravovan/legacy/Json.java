/*
 * Parses JSON into a JsonObject and reads members leniently. `parse` throws on bad text or
 * non-object input, but `read` turns a missing file or any failure into null. `string` and `bool`
 * treat a null object, an absent key or a JSON null as null or false. So `string(read(path), key)`
 * is simply null when the file, its content or the key is unusable.
 */
package net.bravovan.legacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Tiny helpers over the {@link JsonParser} instance API. */
public final class Json {
    private Json() {
    }

    public static JsonObject parse(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /** Reads a json file, or null when missing/broken — callers fall back to defaults. */
    public static JsonObject read(Path file) {
        try {
            return Files.exists(file) ? parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String string(JsonObject o, String key) {
        if (o == null || !o.has(key)) {
            return null;
        }
        JsonElement e = o.get(key);
        // Gson's getAsString also renders numbers and booleans as text, so `{"k": 5}` yields "5".
        return e.isJsonNull() ? null : e.getAsString();
    }

    public static boolean bool(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }
}
