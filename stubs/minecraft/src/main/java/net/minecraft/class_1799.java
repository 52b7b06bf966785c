// Stand-in for the host game's net.minecraft.class_1799 (ItemStack): an item, a count and stored data components.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799(null, 0);

    private final class_1792 item;
    /** Count and data components: stored, set by the launcher or a test. */
    public int count;
    public final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item) { this(item, 1); }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty() */
    public boolean method_7960() { return item == null || count <= 0; }
    /** getItem() */
    public class_1792 method_7909() { return item; }
    /** getCount() */
    public int method_7947() { return count; }
    /** get(component type) */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) { return (T) components.get(type); }

    /** isOf(item) */
    public boolean method_31574(class_1792 item) { return this.item == item; }
    /** isIn(tag) */
    public boolean method_31573(class_6862<class_1792> tag) { return tag.members.contains(item); }
    /** copy() */
    public class_1799 method_7972() { class_1799 copy = new class_1799(item, count); copy.components.putAll(components); return copy; }
    /** setCount(count) */
    public void method_7939(int count) { this.count = count; }
    /** areItemsAndComponentsEqual(a, b) */
    public static boolean method_31577(class_1799 a, class_1799 b) { return a.item == b.item && a.components.equals(b.components); }

    /** set(component type, value) */
    public <T> T method_57379(class_9331<T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) components.put(type, value);
        return old;
    }

    /** getName(): the custom name when set, else the item's name. */
    public class_2561 method_7964() {
        class_2561 custom = method_58694(class_9334.field_49631);
        return custom != null ? custom : item == null ? class_2561.method_43470("Air") : item.method_63680();
    }

    /** areEqual(a, b): same item, count and data. */
    public static boolean method_7973(class_1799 a, class_1799 b) {
        return a == b || a != null && b != null && a.item == b.item && a.count == b.count && a.components.equals(b.components);
    }
}
