// Stand-in for the host game's net.minecraft.class_11246 (GuiRenderState): no renderer; it keeps the elements queued
// in a frame and counts each as a shape in the launcher's DrawLog.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.main.DrawLog;

public class class_11246 {
    private final List<class_11244> elements = new ArrayList<>();

    /** addSimpleElement(element) */
    public void method_70919(class_11244 element) {
        elements.add(element);
        DrawLog.shape();
    }

    /** The blits queued so far, and how often a new layer was started before one (the stand-in keeps no layers). */
    public final List<class_11241> blits = new ArrayList<>();
    public int layerStarts;

    public void method_71059() { layerStarts++; }

    public void method_71996(class_11241 blit) {
        blits.add(blit);
        DrawLog.shape();
    }

    /** clear(): drops what was queued. */
    public void method_70926() {
        elements.clear();
        blits.clear();
    }

    /** The elements queued so far (stand-in accessor for the launcher and tests). */
    public List<class_11244> elements() { return elements; }
}
