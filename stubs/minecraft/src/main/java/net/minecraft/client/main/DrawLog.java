// Stand-in support for the launcher (not a game class): what class_332's draw calls were asked to draw in a frame.
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.List;

public final class DrawLog {
    /** One text drawn: its screen position (after the matrix stack), colour and string. */
    public record Text(int x, int y, int color, String text) {}

    private static final List<Text> TEXTS = new ArrayList<>();
    private static int shapes;

    private DrawLog() {}

    public static synchronized void text(int x, int y, int color, String text) { TEXTS.add(new Text(x, y, color, text)); }

    public static synchronized void shape() { shapes++; }

    public static synchronized List<Text> texts() { return List.copyOf(TEXTS); }

    public static synchronized int shapes() { return shapes; }

    public static synchronized void clear() { TEXTS.clear(); shapes = 0; }
}
