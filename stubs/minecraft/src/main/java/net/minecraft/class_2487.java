// Stand-in for the host game's net.minecraft.class_2487: only what the client code names; no game logic.
package net.minecraft;

public class class_2487 implements class_2520 {
    /** The entries: nested tags, or Integer/Long/String/long[] for the primitive tags (the stand-in's own store). */
    public final java.util.LinkedHashMap<String, Object> entries = new java.util.LinkedHashMap<>();

    /** get(key): a nested tag, or null (also for a primitive entry). */
    public class_2520 method_10580(String key) { return entries.get(key) instanceof class_2520 t ? t : null; }

    /** putInt / putLong / putString / putLongArray / put */
    public void method_10569(String key, int value) { entries.put(key, value); }
    public void method_10544(String key, long value) { entries.put(key, value); }
    public void method_10582(String key, String value) { entries.put(key, value); }
    public void method_10564(String key, long[] value) { entries.put(key, value.clone()); }
    public class_2520 method_10566(String key, class_2520 value) { entries.put(key, value); return null; }

    /** copy() */
    public class_2487 method_10553() {
        class_2487 out = new class_2487();
        entries.forEach((k, v) -> out.entries.put(k, v instanceof class_2520 t ? t.method_10707() : v instanceof long[] a ? a.clone() : v));
        return out;
    }

    @Override
    public class_2520 method_10707() { return method_10553(); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        entries.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(k).append(':')
                .append(v instanceof String s ? '"' + s + '"' : v instanceof long[] a ? java.util.Arrays.toString(a) : v));
        return out.append('}').toString();
    }
}
