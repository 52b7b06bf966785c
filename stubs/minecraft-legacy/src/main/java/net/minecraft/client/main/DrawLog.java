// Stand-in for the 1.8.9 game's renderer: no pixels, it records what the game was asked to draw in the current frame.
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.List;

public final class DrawLog {
    public record Text(String text, int x, int y, int color) {}

    public static final List<Text> TEXTS = new ArrayList<>();
    public static int fills, textures, items;
    public static Object bound;
    public static final List<Object> BOUND = new ArrayList<>();

    private DrawLog() {}

    public static void clear() { TEXTS.clear(); fills = textures = items = 0; BOUND.clear(); }

    public static void text(String text, float x, float y, int color) { TEXTS.add(new Text(text, (int) x, (int) y, color)); }

    public static void fill(int x1, int y1, int x2, int y2, int color) { fills++; }

    public static void texture(int x, int y, int w, int h) { textures++; BOUND.add(bound); }

    public static void item(Object stack, int x, int y) { items++; }

    public static void bind(Object id) { bound = id; }
}
