// Stand-in for the host game's net.minecraft.class_332 (DrawContext): no renderer; each draw call records what it
// was asked to draw (texts with their positions, a count of shapes) into the launcher's DrawLog.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.client.main.DrawLog;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    private final int width;
    private final int height;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    /** scissorStack: reads the scissor pushed by enableScissor. */
    public final class_8214 field_44659 = new class_8214();
    /** state: the GUI render state shaped elements are queued on. */
    public final class_11246 field_59826 = new class_11246();

    /** ScissorStack: the current (innermost) scissor rectangle, or null. */
    public final class class_8214 {
        /** peekLast() */
        public class_8030 method_70863() {
            int[] s = scissors.peek();
            return s == null ? null : new class_8030(s[0], s[1], s[2] - s[0], s[3] - s[1]);
        }
    }

    public class_332(int scaledWidth, int scaledHeight) {
        this.width = scaledWidth;
        this.height = scaledHeight;
    }

    /** getScaledWindowWidth() */
    public int method_51421() { return width; }

    /** getScaledWindowHeight() */
    public int method_51443() { return height; }

    /** getMatrices() */
    public Matrix3x2fStack method_51448() { return matrices; }

    /** enableScissor(x1, y1, x2, y2) */
    /** scissorContains(x, y): inside the innermost scissor, or no scissor set. */
    public boolean method_58135(int x, int y) {
        int[] s = scissors.peek();
        return s == null || x >= s[0] && x < s[2] && y >= s[1] && y < s[3];
    }

    /**
     * Only the raw corners are pushed. The game first moves the rectangle by the current matrices
     * and cuts it to the enclosing scissor.
     */
    public void method_44379(int x1, int y1, int x2, int y2) { scissors.push(new int[] {x1, y1, x2, y2}); }

    /** disableScissor() */
    public void method_44380() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /**
     * Font and shadow are ignored, and only the position, colour and string are logged. The game
     * draws the glyphs and, when asked, their shadow.
     */
    private void text(String s, int x, int y, int color) {
        Vector2f p = matrices.transformPosition(x, y, new Vector2f());
        DrawLog.text(Math.round(p.x), Math.round(p.y), color, s);
    }

    /** drawTextWithShadow(TextRenderer, String, x, y, color) */
    public void method_25303(class_327 font, String s, int x, int y, int color) { text(s, x, y, color); }

    /** drawTextWithShadow(TextRenderer, Text, x, y, color) */
    public void method_27535(class_327 font, class_2561 s, int x, int y, int color) { text(s.getString(), x, y, color); }

    /** drawTextWithShadow(TextRenderer, OrderedText, x, y, color) */
    public void method_35720(class_327 font, class_5481 s, int x, int y, int color) { text(class_327.plain(s), x, y, color); }

    /** drawText(TextRenderer, String, x, y, color, shadow) */
    public void method_51433(class_327 font, String s, int x, int y, int color, boolean shadow) { text(s, x, y, color); }

    /** drawText(TextRenderer, Text, x, y, color, shadow) */
    public void method_51439(class_327 font, class_2561 s, int x, int y, int color, boolean shadow) { text(s.getString(), x, y, color); }

    /** drawText(TextRenderer, OrderedText, x, y, color, shadow) */
    public void method_51430(class_327 font, class_5481 s, int x, int y, int color, boolean shadow) { text(class_327.plain(s), x, y, color); }

    /** drawCenteredTextWithShadow(TextRenderer, String, centerX, y, color) */
    public void method_25300(class_327 font, String s, int cx, int y, int color) { text(s, cx - font.method_1727(s) / 2, y, color); }

    /** drawCenteredTextWithShadow(TextRenderer, Text, centerX, y, color) */
    public void method_27534(class_327 font, class_2561 s, int cx, int y, int color) { method_25300(font, s.getString(), cx, y, color); }

    /** fill(x1, y1, x2, y2, color) */
    public void method_25294(int x1, int y1, int x2, int y2, int color) { DrawLog.shape(); }

    /** fillGradient(x1, y1, x2, y2, colorTop, colorBottom) */
    public void method_25296(int x1, int y1, int x2, int y2, int top, int bottom) { DrawLog.shape(); }

    /** drawTexture(pipeline, id, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void method_25290(RenderPipeline pipeline, class_2960 id, int x, int y, float u, float v, int w, int h, int tw, int th) { DrawLog.shape(); }

    /** drawTexture(pipeline, id, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight) */
    public void method_25302(RenderPipeline pipeline, class_2960 id, int x, int y, float u, float v, int w, int h, int rw, int rh, int tw, int th) { DrawLog.shape(); }

    /** drawTexture(pipeline, id, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight, color) */
    public void method_25293(RenderPipeline pipeline, class_2960 id, int x, int y, float u, float v, int w, int h, int rw, int rh, int tw, int th, int color) { DrawLog.shape(); }

    /** drawGuiTexture(pipeline, sprite id, x, y, width, height) */
    public void method_52706(RenderPipeline pipeline, class_2960 sprite, int x, int y, int w, int h) { DrawLog.shape(); }

    /** drawGuiTexture(pipeline, sprite id, x, y, width, height, color) */
    public void method_52707(RenderPipeline pipeline, class_2960 sprite, int x, int y, int w, int h, int color) { DrawLog.shape(); }

    /** drawGuiTexture(pipeline, sprite id, textureWidth, textureHeight, u, v, x, y, width, height) */
    public void method_70846(RenderPipeline pipeline, class_2960 sprite, int tw, int th, int u, int v, int x, int y, int w, int h) { DrawLog.shape(); }

    /** drawTexture(id, x, y, w, h, u, v, regionW, regionH, texW, texH): the older form without a pipeline */
    public void method_25293(class_2960 id, int x, int y, int w, int h, float u, float v, int rw, int rh, int tw, int th) { DrawLog.shape(); }

    /** drawGuiTexture(sprite, x, y, w, h): the older form without a pipeline */
    public void method_52706(class_2960 sprite, int x, int y, int w, int h) { DrawLog.shape(); }

    /** drawGuiTexture(sprite, texW, texH, u, v, x, y, w, h): the older form without a pipeline */
    public void method_52708(class_2960 sprite, int tw, int th, int u, int v, int x, int y, int w, int h) { DrawLog.shape(); }

    /** drawItem(ItemStack, x, y) */
    public void method_51427(class_1799 stack, int x, int y) { DrawLog.shape(); }

    /** drawItemWithoutEntity(ItemStack, x, y) */
    public void method_51445(class_1799 stack, int x, int y) { DrawLog.shape(); }

    /** drawStackOverlay(TextRenderer, ItemStack, x, y) */
    public void method_51431(class_327 font, class_1799 stack, int x, int y) { DrawLog.shape(); }

    /** drawItemTooltip(TextRenderer, ItemStack, x, y) */
    public void method_51446(class_327 font, class_1799 stack, int x, int y) { DrawLog.shape(); }

    /** applyBlur(): no renderer; counted as a shape. */
    public void method_71278() { DrawLog.shape(); }

    /** createNewRootLayer(): no renderer; nothing to record. */
    public void method_71048() {}

    /** addEntity(state, scale, translation, rotation, overrideCameraAngle, x1, y1, x2, y2): no renderer, a shape. */
    public void method_70861(class_10017 state, float scale, org.joml.Vector3f translation, org.joml.Quaternionf rotation,
                             org.joml.Quaternionf overrideCameraAngle, int x1, int y1, int x2, int y2) { DrawLog.shape(); }

    /** drawStackOverlay(font, stack, x, y, countLabel): the count label is drawn as text. */
    public void method_51432(class_327 font, class_1799 stack, int x, int y, String countLabel) {
        // A null label logs nothing, and the label sits at x, y. The game shows the stack's count
        // when it is not 1 and right-aligns the text in the slot.
        if (countLabel != null) text(countLabel, x, y, 0xFFFFFFFF);
    }

    /** The cursor shape asked for during this frame, or null. */
    public class_11876 cursor;

    /** setCursor(type) */
    public void method_74037(class_11876 type) { cursor = type; }
}
