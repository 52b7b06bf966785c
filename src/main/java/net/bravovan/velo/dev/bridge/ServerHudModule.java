/*
 * Draws server-supplied HUD entries from BridgeServerUi as a stack of fixed-width cards: images,
 * progress bars, countdown timers and text lines with an optional item icon. render walks the list
 * top to bottom, moving a vertical cursor down by each entry's height plus a 4 px gap, then stores
 * the total height so height() can report it. When there are no entries and the HUD editor is
 * active, two demo entries are drawn instead, and their height is kept separately. Three toggles
 * are exposed through static accessors that return true until an instance has been constructed.
 */
package net.bravovan.velo.dev.bridge;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.dev.storage.StorageMc;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * The Bridge HUD: server-pushed quest trackers, timers, boss bars and images,
 * plus server music and cutscenes.
 */
@Environment(EnvType.CLIENT)
public final class ServerHudModule extends AbstractModule implements HudModule, Configurable {

    private static final int W = 168;
    /**
     * Set by the constructor to the most recent instance; while it is null, the static accessors
     * below report every toggle as enabled.
     */
    private static ServerHudModule instance;

    private final HudPosition position = new HudPosition(0.985f, 0.36f);

    private boolean music = true;
    private boolean cutscenes = true;
    private boolean shareMods = true;

    /**
     * Real and demo heights are kept apart so that drawing the demo in the editor does not replace
     * the measured height of real entries.
     */
    private int lastHeight = 40;
    private int sampleHeight = 64;

    public ServerHudModule() {
        super("server-hud", "Server HUD",
                "Shows what Velo Bridge servers put on your HUD (quests, timers, boss bars). Also: server music, cutscenes, mod list sharing.",
                ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, true);
        instance = this;
    }

    static boolean music() { return instance == null || instance.music; }

    static boolean cutscenes() { return instance == null || instance.cutscenes; }

    static boolean shareMods() { return instance == null || instance.shareMods; }

    @Override
    public List<ConfigField> configFields() {
        // Only the music toggle notifies BridgeServerUi after it changes; the other two setters
        // just store the value.
        return List.of(
                new ConfigField.ToggleField("Server Music", () -> music, v -> { music = v; BridgeServerUi.musicSettingChanged(); }),
                new ConfigField.ToggleField("Server Cutscenes", () -> cutscenes, v -> cutscenes = v),
                new ConfigField.ToggleField("Share My Mod List With Servers", () -> shareMods, v -> shareMods = v));
    }

    @Override
    public HudPosition position() { return position; }

    private static boolean editing() {
        return HudSample.active();
    }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        List<BridgeServerUi.HudItem> items = BridgeServerUi.hudItems();
        // Demo entries are used only when the server has sent nothing and the HUD editor is
        // active.
        boolean sample = items.isEmpty() && editing();
        if (sample) {
            items = List.of(
                    new BridgeServerUi.HudItem("demo", "bar", "Boss", "1200 / 2000", 0.6, 0L, 0xFFFF5555, null, null, 0, 0, 0, 0L),
                    new BridgeServerUi.HudItem("demo2", "text", "Coins", "4,210", 0.0, 0L, 0xFFF4B82E, "gold_nugget", null, 0, 0, 1, 0L));
        }
        class_327 tr = class_310.method_1551().field_1772;
        int cy = y;
        long now = System.currentTimeMillis();
        for (BridgeServerUi.HudItem it : items) {
            // Forces full alpha so that colours sent without an alpha byte still show, e.g.
            // 0x55FF55 becomes 0xFF55FF55.
            int accent = it.color() | 0xFF000000;
            switch (it.type()) {
                case "image" -> {
                    // Size falls back to 64 when it is not positive and is clamped to 4..W wide
                    // and 4..160 tall, e.g. w=300 gives 168 and w=0 gives 64.
                    int w = Math.max(4, Math.min(W, it.w() <= 0 ? 64 : it.w()));
                    int h = Math.max(4, Math.min(160, it.h() <= 0 ? 64 : it.h()));
                    class_2960 tex = BridgeServerUi.image(it.url());
                    int ix = x + W - w; // right-aligned
                    if (tex != null) {
                        context.method_25290(class_10799.field_56883, tex, ix, cy, 0.0f, 0.0f, w, h, w, h);
                    } else {
                        // A dim placeholder of the same size keeps the layout stable until a
                        // texture is available.
                        VeloDraw.fillRounded(context, ix, cy, w, h, 6, 0x780F1014);
                    }
                    cy += h + 4;
                }
                case "bar" -> {
                    int h = 30;
                    card(context, x, cy, h, accent);
                    int tx = x + 10;
                    MenuKit.text(context, tr, MenuKit.small(it.title().toUpperCase(Locale.ROOT)), tx, cy + 6, 0xFFB4B7C0);
                    class_2561 t = MenuKit.ui(it.text());
                    // Right-aligns the value text 8 px in from the card's right edge.
                    MenuKit.text(context, tr, t, x + W - 8 - MenuKit.width(tr, t), cy + 6, 0xFFFFFFFF);
                    int bx = tx, by = cy + 19, bw = 150;
                    VeloDraw.fillRounded(context, bx, by, bw, 5, 2, 0x50FFFFFF);
                    // The value is clamped to 0..1 before scaling, e.g. 0.6 of 150 gives a 90 px
                    // fill.
                    int fill = (int) Math.round(bw * Math.max(0.0, Math.min(1.0, it.value())));
                    // Any non-zero fill is drawn at least 4 px wide, so a value of 0.01 (fill 2)
                    // still shows 4 px.
                    if (fill > 0) VeloDraw.fillRounded(context, bx, by, Math.max(4, fill), 5, 2, accent);
                    cy += h + 4;
                }
                case "timer" -> {
                    int h = 30;
                    card(context, x, cy, h, accent);
                    // Whole seconds left until endsAt, floored at zero. For example, 90061 s shows
                    // "1d 1h", 3725 s shows "1:02:05" and 125 s shows "2:05".
                    long left = Math.max(0L, it.endsAt() - now) / 1000L;
                    String time = left >= 86400 ? (left / 86400) + "d " + ((left % 86400) / 3600) + "h"
                            : left >= 3600 ? String.format("%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60)
                            : String.format("%d:%02d", left / 60, left % 60);
                    MenuKit.text(context, tr, MenuKit.small(it.title().toUpperCase(Locale.ROOT)), x + 10, cy + 6, 0xFFB4B7C0);
                    // "Now" appears only for a timer that has actually expired; an endsAt of 0 or
                    // less shows "0:00" instead.
                    MenuKit.text(context, tr, MenuKit.uiBold(left == 0 && it.endsAt() > 0 ? "Now" : time), x + 10, cy + 17, accent);
                    cy += h + 4;
                }
                default -> {
                    // Without a title the card shrinks to 18 px and holds a single line.
                    int h = it.title().isEmpty() ? 18 : 30;
                    card(context, x, cy, h, accent);
                    int tx = x + 10;
                    if (it.icon() != null && !it.icon().isBlank()) {
                        try {
                            StorageMc.drawItem(context,
                                    StorageMc.stack(it.icon(), 1), tx - 1, cy + (h - 16) / 2, "");
                            // The text moves right only if the icon drew without throwing.
                            tx += 18;
                        } catch (RuntimeException ignored) {
                            // unknown item id falls back to icon-less text
                        }
                    }
                    if (!it.title().isEmpty()) {
                        MenuKit.text(context, tr, MenuKit.small(it.title().toUpperCase(Locale.ROOT)), tx, cy + 6, 0xFFB4B7C0);
                        // Text is trimmed to the space left of the card: with an icon tx - x is
                        // 28, leaving 168 - 28 - 8 = 132 px.
                        MenuKit.text(context, tr, MenuKit.fit(tr, MenuKit.uiBold(it.text()), W - (tx - x) - 8), tx, cy + 17, 0xFFFFFFFF);
                    } else {
                        MenuKit.text(context, tr, MenuKit.fit(tr, MenuKit.uiBold(it.text()), W - (tx - x) - 8), tx, cy + 5, 0xFFFFFFFF);
                    }
                    cy += h + 4;
                }
            }
        }
        // Drops the trailing 4 px gap and keeps a minimum of 18. For the two 30 px demo cards, cy
        // - y is 68, so the height is 64.
        if (sample) sampleHeight = Math.max(18, cy - y - 4);
        else lastHeight = Math.max(18, cy - y - 4);
    }

    /**
     * A dark rounded background with a thin accent stripe inset 3 px from the left and 5 px from
     * the top and bottom.
     */
    private static void card(class_332 context, int x, int y, int h, int accent) {
        VeloDraw.fillRounded(context, x, y, W, h, 6, 0xB40F1014);
        VeloDraw.fillRounded(context, x + 3, y + 5, 2, h - 10, 1, accent);
    }

    @Override
    public int width() { return W; }

    @Override
    public int height() {
        // Uses the same test as render, so the reported height matches whichever list was drawn
        // last.
        return BridgeServerUi.hudItems().isEmpty() && editing() ? sampleHeight : lastHeight;
    }
}
