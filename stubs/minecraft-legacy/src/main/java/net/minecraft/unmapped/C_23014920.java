// Stand-in for the 1.8.9 game's font renderer (Calamus name): only what the legacy code names; stored state, no game logic.
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.DrawLog;

/** Every glyph is {@link #charWidth} wide (the launcher may set it); text draws are recorded. */
public class C_23014920 {
    public int charWidth = 6;

    public int m_09235706(String text) { return text == null ? 0 : text.replaceAll("\u00a7.", "").length() * charWidth; }

    public int m_27673420(String text, float x, float y, int color) { return m_11445413(text, x, y, color, true); }

    public int m_11445413(String text, float x, float y, int color, boolean shadow) {
        DrawLog.text(text, x, y, color);
        return (int) x + m_09235706(text);
    }

    public List<String> m_99776868(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && m_09235706(line + " " + word) > width) { lines.add(line.toString()); line.setLength(0); }
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        lines.add(line.toString());
        return lines;
    }

    public String m_62332220(String text, int width) {
        int n = text.length();
        while (n > 0 && m_09235706(text.substring(0, n)) > width) n--;
        return text.substring(0, n);
    }
}
