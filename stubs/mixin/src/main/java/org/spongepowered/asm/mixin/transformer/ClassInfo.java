// Stand-in for the Sponge Mixin API (not served by Maven Central): only what the client code names.
package org.spongepowered.asm.mixin.transformer;

import java.util.LinkedHashSet;
import java.util.Set;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Looks a class up by name; null when the host has no such class. Holds the mixins applied to it. */
public final class ClassInfo {
    private static final java.util.Map<String, ClassInfo> KNOWN = new java.util.concurrent.ConcurrentHashMap<>();
    private final String name;
    private final Set<IMixinInfo> applied = new LinkedHashSet<>();

    private ClassInfo(String name) { this.name = name; }

    public static ClassInfo forName(String name) {
        String dotted = name.replace('/', '.');
        try {
            Class.forName(dotted, false, ClassInfo.class.getClassLoader());
            return KNOWN.computeIfAbsent(dotted, ClassInfo::new);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /**
     * Dotted here; Mixin's getName gives the slash-separated internal name.
     */
    public String getName() { return name; }

    public Set<IMixinInfo> getAppliedMixins() { return applied; }
}
