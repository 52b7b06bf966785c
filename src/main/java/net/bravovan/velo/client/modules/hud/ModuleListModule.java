/*
 * Builds and draws a list of the display names of enabled modules taken from ModuleRegistry,
 * leaving out this module and, when the toggles are on, the HUD and cosmetics categories.
 * rebuild() fills the shared cache of names and widest name width, and render(), width() and
 * height() each call it first, so all three work from the same snapshot. The cache refreshes at
 * most every 250 ms. The Sort and Hide setters zero builtAt so that the next call rebuilds at
 * once.
 */
package net.bravovan.velo.client.modules.hud;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.module.SafetyTag;

/**
 * Module List — the HUD readout of which Velo modules you have switched on. Right-hand placement
 * (x &gt; 0.5) mirrors the text and the sidebar to that side, like a right-aligned list.
 */
@Environment(EnvType.CLIENT)
public final class ModuleListModule extends AbstractModule implements HudModule, Configurable {

    private static final List<String> SORT = List.of("Length", "A-Z");
    private static final List<String> COLOR = List.of("Accent", "White", "Rainbow");

    private final HudPosition position = new HudPosition(0.99f, 0.30f);
    private String sort = "Length"; // longest name on top
    private String color = "Accent";
    private boolean hideHud = true;
    private boolean hideCosmetics = true;
    private boolean showBackground = false;
    private boolean sideBar = true;

    private List<String> names = List.of();
    private long builtAt;
    private int builtWidth;

    public ModuleListModule() {
        super("module-list", "Module List",
                "Lists the modules you have turned on, right on the HUD.",
                ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, false);
    }

    @Override
    public HudPosition position() {
        return position;
    }

    private void rebuild() {
        long now = System.currentTimeMillis();
        // A non-empty list is reused for 250 ms. An empty list is rebuilt on every call, so newly
        // enabled modules appear straight away. A zeroed builtAt always fails this check and
        // forces a rebuild.
        if (now - builtAt < 250 && !names.isEmpty()) return;
        builtAt = now;

        List<String> list = new ArrayList<>();
        for (Module m : ModuleRegistry.all()) {
            if (!m.isEnabled() || m == this) continue;
            if (hideHud && m.category() == ModuleCategory.HUD) continue;
            if (hideCosmetics && m.category() == ModuleCategory.COSMETICS) continue;
            list.add(m.displayName());
        }
        // When nothing qualifies and HudSample is active, fixed sample names are shown so the
        // element has visible content to place.
        if (list.isEmpty() && HudSample.active()) {
            list.addAll(List.of("Performance Boost", "Motion Blur", "Toggle Sprint", "Zoom"));
        }
        if (sort.equals("A-Z")) {
            list.sort(String.CASE_INSENSITIVE_ORDER);
        } else {
            // Negating the measured width sorts the widest name first. Names of equal width fall
            // back to case-insensitive alphabetical order.
            list.sort(Comparator.comparingInt((String n) -> -HudLook.measure(n))
                    .thenComparing(String.CASE_INSENSITIVE_ORDER));
        }
        int w = 0;
        // builtWidth holds the widest measured name; width() adds 10 to it and never returns less
        // than 40.
        for (String n : list) w = Math.max(w, HudLook.measure(n));
        names = list;
        builtWidth = w;
    }

    @Override
    public void render(class_332 ctx, int x, int y, float tickDelta) {
        rebuild();
        boolean right = position.xFraction() > 0.5f; // anchored to the right edge
        int lineH = lineHeight();
        int total = width();
        long now = System.currentTimeMillis();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            int w = HudLook.measure(name);
            int rowW = w + 8;
            // In right mode each row ends at x + total, so shorter rows shift right. For example,
            // with total 60 and rowW 30, left is x + 30.
            int left = right ? x + total - rowW : x;
            int ty = y + i * lineH;
            if (showBackground) {
                ctx.method_25294(left, ty, left + rowW, ty + lineH, 0x88101014);
            }
            int c = switch (color) {
                case "White" -> 0xFFFFFFFF;
                // The hue cycles once every 4 seconds, and each row is offset by 0.06. At now %
                // 4000 = 2000, row 3 gets hue 0.5 + 0.18 = 0.68, and the % 1f wraps values past 1.
                case "Rainbow" -> 0xFF000000 | Color.HSBtoRGB((((now % 4000L) / 4000f) + i * 0.06f) % 1f, 0.55f, 1f);
                // The alpha byte is forced to opaque whatever accent() returns.
                default -> HudLook.accent() | 0xFF000000;
            };
            if (sideBar) {
                // The 2-px bar sits on the outer edge: just past the row's right end when anchored
                // right, and 2 px before it otherwise.
                int barX = right ? left + rowW : left - 2;
                ctx.method_25294(barX, ty, barX + 2, ty + lineH, c);
            }
            // Text is placed assuming 8-px glyphs, so an 11-px line gets a 1-px top offset.
            HudLook.draw(ctx, name, left + 4, ty + (lineH - 8) / 2, c);
        }
    }

    private int lineHeight() {
        return 11;
    }

    @Override
    public int width() {
        rebuild();
        return Math.max(40, builtWidth + 10);
    }

    @Override
    public int height() {
        rebuild();
        // An empty list still reports one line of height.
        return Math.max(lineHeight(), names.size() * lineHeight());
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Sort", SORT, () -> sort, v -> {
                    sort = v;
                    // Sort changes the order, so the cached list is invalidated. Color, Side Bar
                    // and Background are read in render() and need no rebuild.
                    builtAt = 0;
                }),
                new ConfigField.ChoiceField("Color", COLOR, () -> color, v -> color = v),
                new ConfigField.ToggleField("Hide HUD Elements", () -> hideHud, v -> {
                    hideHud = v;
                    builtAt = 0;
                }),
                new ConfigField.ToggleField("Hide Cosmetics", () -> hideCosmetics, v -> {
                    hideCosmetics = v;
                    builtAt = 0;
                }),
                new ConfigField.ToggleField("Side Bar", () -> sideBar, v -> sideBar = v),
                new ConfigField.ToggleField("Show Background", () -> showBackground, v -> showBackground = v)
        );
    }
}
