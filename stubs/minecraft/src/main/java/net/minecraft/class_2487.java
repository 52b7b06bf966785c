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
    /**
     * This stub's put always returns null, unlike the game, which returns the tag the key held
     * before.
     */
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
        // Longs print without the L suffix and long arrays as plain bracketed lists, and quotes
        // inside strings are not escaped, unlike the game's SNBT output.
        entries.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(k).append(':')
                .append(v instanceof String s ? '"' + s + '"' : v instanceof long[] a ? java.util.Arrays.toString(a) : v));
        return out.append('}').toString();
    }

    /** getKeys() */
    public java.util.Set<String> method_10541() { return entries.keySet(); }

    /** getCompound(key) / getCompoundOrEmpty(key) / getListOrEmpty(key) */
    public java.util.Optional<class_2487> method_10562(String key) { return entries.get(key) instanceof class_2487 c ? java.util.Optional.of(c) : java.util.Optional.empty(); }
    public class_2487 method_68568(String key) { return method_10562(key).orElseGet(class_2487::new); }
    public class_2499 method_68569(String key) { return entries.get(key) instanceof class_2499 l ? l : new class_2499(); }

    /** getString(key, fallback) / getInt(key, fallback) / getShort(key, fallback) */
    public String method_68564(String key, String fallback) { return entries.get(key) instanceof String s ? s : fallback; }
    public int method_68083(String key, int fallback) { return entries.get(key) instanceof Number n ? n.intValue() : fallback; }
    public short method_68565(String key, short fallback) { return entries.get(key) instanceof Number n ? n.shortValue() : fallback; }

    /** getByteArray(key) / getLongArray(key) */
    public java.util.Optional<byte[]> method_10547(String key) { return entries.get(key) instanceof byte[] a ? java.util.Optional.of(a) : java.util.Optional.empty(); }
    public java.util.Optional<long[]> method_10565(String key) { return entries.get(key) instanceof long[] a ? java.util.Optional.of(a) : java.util.Optional.empty(); }
}
