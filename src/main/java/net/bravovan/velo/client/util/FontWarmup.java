package net.bravovan.velo.client.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.window.DenseGui;

/**
 * Pre-rasterizes the UI fonts and preloads the icon textures a little per tick once a
 * world is loaded, so their first use doesn't hitch.
 *
 * <p>On the first world tick every {@link MenuKit} font is queued for the current GUI
 * scales; later ticks drain the icon textures and the font queue. A GUI scale change
 * re-queues the fonts for the new scale.
 */
@Environment(EnvType.CLIENT)
public final class FontWarmup {

    // MenuKit's named fonts.
    private static final String[] FONTS = {"ui", "ui_bold", "ui_sm", "mono",
            "display", "display_sm", "display_lg", "title", "big", "hero"};

    // Every printable ASCII char, plus the Latin-1 accents and the punctuation the UI copy uses.
    private static final String CHARS;

    static {
        StringBuilder b = new StringBuilder();
        for (char c = 0x20; c < 0x7F; c++) b.append(c);
        // This line must be saved as UTF-8 or the non-ASCII characters are read wrongly.
        b.append("äöüÄÖÜßéèêáàâíìóòúùñç·•…–—’“”€£°×→←↑↓✓");
        CHARS = b.toString();
    }

    private static final List<String> queue = new ArrayList<>();
    private static final List<class_2960> textures = new ArrayList<>();
    /**
     * Textures are listed only once per process; later world loads re-warm fonts but not textures.
     */
    private static boolean texturesListed;
    /**
     * -1 is never a real GUI scale, so the first tick with a world always queues the fonts.
     */
    private static int warmedForScale = -1;
    private static boolean worldSeen;

    private FontWarmup() {
    }

    public static void register() {
        // Kill switch.
        if (Boolean.getBoolean("velo.noFontWarmup")) return;
        ClientTickEvents.END_CLIENT_TICK.register(FontWarmup::tick);
    }

    /** Lists the mod's icon textures; done only once. */
    private static void listTextures(class_310 client) {
        for (String dir : new String[]{"textures/icon/nav", "textures/icon/module",
                "textures/icon/keys"}) {
            try { // one bad dir mustn't drop the rest
                Map<class_2960, class_3298> found = client.method_1478()
                        .method_14488(dir, a -> a.method_12832().endsWith(".png"));
                for (class_2960 id : found.keySet()) {
                    if ("velo-client".equals(id.method_12836())) textures.add(id);
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void tick(class_310 client) {
        if (client.field_1724 == null) {
            // Leaving a world clears the flag, so the next world load queues the fonts again.
            worldSeen = false; // warm again after the next world load
            return;
        }
        int scale = ClientCompat.guiScale();
        if (!worldSeen || scale != warmedForScale) {
            worldSeen = true;
            warmedForScale = scale;
            // A scale change drops the fonts still queued for the old scale.
            queue.clear();
            // Both scales we draw at: the dense scale and the raw one.
            int dense = DenseGui.effectiveScale();
            // When the dense scale equals the raw one the fonts are queued once instead of twice.
            int[] scales = dense == scale ? new int[]{scale} : new int[]{dense, scale};
            for (int s : scales) {
                // Font variants only exist for scales 1 to 6, so the scale is clamped; 8 becomes
                // "_6".
                int variant = Math.max(1, Math.min(6, s));
                for (String font : FONTS) queue.add(font + "_" + variant);
            }
            return; // draining starts on the next tick
        }
        if (!texturesListed) {
            texturesListed = true;
            listTextures(client);
        }
        // Up to 12 textures and one font per tick.
        for (int i = 0; i < 12 && !textures.isEmpty(); i++) {
            try {
                // Taking from the end avoids shifting the list; a texture that fails to load is
                // skipped.
                client.method_1531().method_4619(textures.remove(textures.size() - 1));
            } catch (RuntimeException ignored) {
            }
        }
        if (queue.isEmpty()) return;
        // One font per tick spreads the cost; ten fonts at two scales take twenty ticks.
        String font = queue.remove(0);
        try {
            class_2561 t = MenuKit.inNamedFont(CHARS, font);
            client.field_1772.method_27525(t); // measuring the text loads its glyphs
        } catch (RuntimeException ignored) {
        }
    }
}
