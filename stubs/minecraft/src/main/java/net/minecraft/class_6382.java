// Stand-in for the host game's net.minecraft.class_6382 (NarrationMessageBuilder): keeps what was put in.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_6382 {
    private final Map<class_6381, class_2561> parts = new EnumMap<>(class_6381.class);

    /** put(part, text) */
    public void method_37034(class_6381 part, class_2561 text) { parts.put(part, text); }

    /** put(part, string) */
    public void method_37033(class_6381 part, String text) { parts.put(part, class_2561.method_43470(text)); }

    /** What was put in (stand-in accessor). */
    public Map<class_6381, class_2561> parts() { return parts; }
}
