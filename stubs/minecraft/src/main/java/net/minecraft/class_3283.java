// Stand-in for the host game's net.minecraft.class_3283 (ResourcePackManager): the packs found and the ids enabled,
// in order (bottom first), stored; the launcher or a test fills them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3283 {
    public final List<class_3288> profiles = new ArrayList<>();
    public final List<String> enabled = new ArrayList<>();
    /** How many rescans were asked for. */
    public int scans;

    /** scanPacks() */
    public void method_14445() { scans++; }
}
