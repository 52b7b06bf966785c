/*
 * Keeps a short history of action-bar messages and draws the recent ones as a HUD element. capture
 * appends each message to a shared static deque capped at ten entries. render asks visible for the
 * entries younger than the Keep For time, trimmed to the newest Lines of them, and stacks them at
 * the bottom of the box, each centred. Every access to the deque is synchronized on the deque
 * itself.
 */
package net.bravovan.velo.client.modules.hud;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Keeps the last action-bar messages on screen for a while, newest at the bottom, so a message
 * that flashed by can still be read. A message repeated back to back is kept once.
 */
@Environment(EnvType.CLIENT)
public final class ActionBarLogModule extends AbstractModule implements HudModule, Configurable {
    /**
     * This is both the cap on stored entries and the top of the Lines slider, so the log always
     * holds enough entries for any setting.
     */
    private static final int MAX_KEPT = 10;
    private static final ArrayDeque<Entry> LOG = new ArrayDeque<>();
    /**
     * Set by the constructor so the static capture can check whether the module is on.
     */
    private static volatile ActionBarLogModule instance;

    private final HudPosition position = new HudPosition(0.5F, 0.70F);
    private double lines = 4;
    private double seconds = 10;
    private int lastWidth = 120;

    /**
     * A message and the wall-clock milliseconds at which it arrived.
     */
    private record Entry(String text, long at) {}

    public ActionBarLogModule() {
        super("action-bar-log", "Action Bar Log", "Keeps recent action bar messages on screen for a few seconds.",
                ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
    }

    /** Every action-bar message as it arrives (render thread); kept only while the module is on. */
    public static void capture(class_2561 message) {
        ActionBarLogModule m = instance;
        // Messages that arrive while the module is off are dropped, not stored.
        if (m == null || !m.isEnabled() || message == null) return;
        String text = message.getString();
        if (text.isBlank()) return;
        synchronized (LOG) {
            // A repeat of the newest message is removed and added again, so it appears once and
            // its timer restarts. A repeat of an older entry is stored a second time.
            if (!LOG.isEmpty() && LOG.peekLast().text().equals(text)) LOG.removeLast();
            LOG.addLast(new Entry(text, System.currentTimeMillis()));
            while (LOG.size() > MAX_KEPT) LOG.removeFirst();
        }
    }

    /** The messages still on screen, oldest first. */
    List<String> visible(long now) {
        List<String> out = new ArrayList<>();
        synchronized (LOG) {
            // An entry with age equal to the limit is hidden: with 10 s, an entry 9,999 ms old
            // shows and one 10,000 ms old does not.
            for (Entry e : LOG) if (now - e.at() < seconds * 1000) out.add(e.text());
        }
        int keep = (int) lines;
        return out.size() > keep ? out.subList(out.size() - keep, out.size()) : out;
    }

    @Override
    public HudPosition position() {
        return position;
    }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        // While HudSample reports active, two fixed sample lines are drawn instead of the log.
        List<String> shown = HudSample.active() ? List.of("+12 Coins", "Mana 80/100") : visible(System.currentTimeMillis());
        int row = HudLook.statHeight() + 2;
        int width = 0;
        for (String line : shown) width = Math.max(width, HudLook.lineWidth(line));
        // The widest line, with a floor of 40, becomes this element's width for width().
        lastWidth = Math.max(40, width);
        // Starts at the bottom of the box minus the rows shown, so the lines sit at the bottom
        // with the newest last. For example, 2 lines in a 4-row box begin two rows down.
        int ty = y + height() - shown.size() * row;
        for (String line : shown) {
            HudLook.line(context, x + (lastWidth - HudLook.lineWidth(line)) / 2, ty, line, 0xFFFFFFFF);
            ty += row;
        }
    }

    @Override
    public int width() {
        return lastWidth;
    }

    @Override
    public int height() {
        // Always sized for the full Lines setting, so the box does not shrink as messages expire.
        return (int) lines * (HudLook.statHeight() + 2);
    }

    @Override
    public List<ConfigField> configFields() {
        // Both sliders round to whole numbers: Lines runs from 1 to 10 and Keep For from 2 to 60
        // seconds.
        return List.of(
                new ConfigField.SliderField("Lines", 1, MAX_KEPT, () -> lines, v -> lines = Math.round(v), v -> String.valueOf(Math.round(v))),
                new ConfigField.SliderField("Keep For", 2, 60, () -> seconds, v -> seconds = Math.round(v), v -> Math.round(v) + " s"));
    }
}
