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

    /** The elements queued so far (stand-in accessor for the launcher and tests). */
    public List<class_11244> elements() { return elements; }
}
