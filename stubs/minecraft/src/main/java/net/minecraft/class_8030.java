// Stand-in for the host game's net.minecraft.class_8030 (ScreenRect): a rectangle; the two operations the client
// code names (transform by a pose, intersect).
package net.minecraft;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

public record class_8030(int comp_1196, int comp_1197, int comp_1198, int comp_1199) {
    /** getLeft(), getTop(), getRight(), getBottom() */
    public int method_49620() { return comp_1196; }
    public int method_49618() { return comp_1197; }
    public int method_49621() { return comp_1196 + comp_1198; }
    public int method_49619() { return comp_1197 + comp_1199; }

    /** transformEachVertex(pose): the bounding box of the four transformed corners. */
    public class_8030 method_71523(Matrix3x2f pose) {
        float[] xs = {comp_1196, comp_1196 + comp_1198};
        float[] ys = {comp_1197, comp_1197 + comp_1199};
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float x : xs) for (float y : ys) {
            Vector2f p = pose.transformPosition(x, y, new Vector2f());
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y);
        }
        int x = (int) Math.floor(minX), y = (int) Math.floor(minY);
        return new class_8030(x, y, (int) Math.ceil(maxX) - x, (int) Math.ceil(maxY) - y);
    }

    /** intersection(other): the overlap, or null when there is none. */
    public class_8030 method_49701(class_8030 other) {
        int x1 = Math.max(comp_1196, other.comp_1196), y1 = Math.max(comp_1197, other.comp_1197);
        int x2 = Math.min(comp_1196 + comp_1198, other.comp_1196 + other.comp_1198);
        int y2 = Math.min(comp_1197 + comp_1199, other.comp_1197 + other.comp_1199);
        return x2 > x1 && y2 > y1 ? new class_8030(x1, y1, x2 - x1, y2 - y1) : null;
    }
}
