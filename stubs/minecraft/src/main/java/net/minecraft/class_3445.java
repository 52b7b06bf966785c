// Stand-in for the host game's net.minecraft.class_3445 (Stat): a stat type and its value; formats as a number.
package net.minecraft;

public class class_3445<T> {
    public final class_3448<T> type;
    public final T value;

    public class_3445(class_3448<T> type, T value) { this.type = type; this.value = value; }

    /** format(value) */
    public String method_14953(int amount) { return Integer.toString(amount); }
}
