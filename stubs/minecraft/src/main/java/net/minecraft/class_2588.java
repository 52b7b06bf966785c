// Stand-in for the host game's net.minecraft.class_2588 (TranslatableTextContent): the stored key.
package net.minecraft;

public class class_2588 implements class_7417 {
    private final String key;

    public class_2588(String key) { this.key = key; }

    /** getKey() */
    public String method_11022() { return key; }
}
