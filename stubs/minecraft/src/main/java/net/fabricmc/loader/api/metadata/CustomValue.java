// Stand-in for Fabric Loader: a custom value from fabric.mod.json, read off the parsed JSON.
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CustomValue {
    private final JsonElement json;

    public CustomValue(JsonElement json) { this.json = json; }

    public CvType getType() {
        if (json.isJsonObject()) return CvType.OBJECT;
        if (json.isJsonArray()) return CvType.ARRAY;
        if (json.isJsonNull()) return CvType.NULL;
        var p = json.getAsJsonPrimitive();
        return p.isBoolean() ? CvType.BOOLEAN : p.isNumber() ? CvType.NUMBER : CvType.STRING;
    }

    public CvObject getAsObject() { return new CvObject(json.getAsJsonObject()); }
    public CvArray getAsArray() { return new CvArray(json.getAsJsonArray()); }
    /**
     * Gson turns a number or boolean into its text here, where Fabric Loader throws
     * ClassCastException for any value that is not a string.
     */
    public String getAsString() { return json.getAsString(); }

    public enum CvType { OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, NULL }

    public static final class CvObject {
        private final JsonObject object;
        CvObject(JsonObject object) { this.object = object; }
        public CustomValue get(String key) { return object.has(key) ? new CustomValue(object.get(key)) : null; }
    }

    public static final class CvArray implements Iterable<CustomValue> {
        private final List<CustomValue> values = new ArrayList<>();
        CvArray(com.google.gson.JsonArray array) { array.forEach(e -> values.add(new CustomValue(e))); }
        public int size() { return values.size(); }
        public CustomValue get(int i) { return values.get(i); }
        @Override public Iterator<CustomValue> iterator() { return values.iterator(); }
    }
}
