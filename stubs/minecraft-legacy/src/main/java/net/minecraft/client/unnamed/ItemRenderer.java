// Stand-in for the 1.8.9 game's item renderer (a type the legacy code uses but never names): records what it is asked to draw.
package net.minecraft.client.unnamed;

import net.minecraft.client.main.DrawLog;
import net.minecraft.unmapped.C_23014920;
import net.minecraft.unmapped.C_88708284;

public class ItemRenderer {
    public void m_28591838(C_88708284 stack, int x, int y) { DrawLog.item(stack, x, y); }

    public void m_69117106(C_23014920 font, C_88708284 stack, int x, int y, String text) { DrawLog.item(stack, x, y); }
}
