// Stand-in for the host game's net.minecraft.class_1703 (ScreenHandler): its slots.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1703 {
    /** slots */
    public final List<class_1735> field_7761 = new ArrayList<>();
}
