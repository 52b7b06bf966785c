package net.bravovan.velo.client.modules.hud;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.config.VeloPaths;
import net.bravovan.velo.client.hud.ServerHudPack;
import net.bravovan.velo.client.hud.StatusBarIcons;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Restyled health hearts, drawn in place of the vanilla row: the vanilla icons recoloured, Velo's
 * own tinted icons, or an imported design's pictures. Stands down (vanilla draws) while a server
 * pack brings its own hearts.
 */
@Environment(EnvType.CLIENT)
public final class HeartsModule extends AbstractModule implements Configurable {
    static final String VANILLA = "Vanilla";
    static final String RECOLORED = "Vanilla (Recolored)";
    static final String VELO = "Velo";
    static final String CUSTOM = "Custom Drawing";
    /**
     * Shared by the armour and hunger bars, in the order the choice shows.
     */
    static final List<String> STYLES = List.of(VANILLA, RECOLORED, VELO, CUSTOM);

    private static final class_2960 FILL = class_2960.method_60655("velo-client", "textures/gui/hud/heart_fill.png");
    private static final class_2960 OUTLINE = class_2960.method_60655("velo-client", "textures/gui/hud/heart_outline.png");
    private static final class_2960 DETAIL = class_2960.method_60655("velo-client", "textures/gui/hud/heart_detail.png");

    /** Imported pictures by "type/state" (see StatusBarIcons.save); empty when there is none. */
    private static final Map<String, Optional<class_2960>> CUSTOM_ICONS = new HashMap<>();

    private static volatile HeartsModule instance;

    private String style = RECOLORED;
    private int color = 0xFFE3262B;
    private int absorptionColor = 0xFFE8C547;

    public HeartsModule() {
        super("hearts", "Hearts", "Recolour your health hearts or switch them to Velo's style.",
                ModuleCategory.HUD, SafetyTag.COSMETIC_ONLY, false);
        instance = this;
    }

    /**
     * Draws the heart rows with the vanilla layout arguments; false leaves them to vanilla (module
     * off, Vanilla style, a server pack's own hearts, or no custom drawing to show).
     */
    public static boolean render(class_332 context, class_1657 player, int x, int y, int lines, int regeneratingIndex,
                                 float maxHealth, int lastHealth, int health, int absorption, boolean blinking, int ticks) {
        HeartsModule m = instance;
        if (m == null || !m.isEnabled() || !drawable(m.style, "heart") || ServerHudPack.overridesHearts()) return false;
        // Odd maximum health rounds up: 19 gives 10 containers, as does 20.
        int containers = (int) Math.ceil(maxHealth / 2.0);
        // Absorption 5 gives 3 golden hearts.
        int absorbHearts = (int) Math.ceil(absorption / 2.0);
        // Drawn from the last index down, so lower-index hearts paint over higher rows.
        for (int i = containers + absorbHearts - 1; i >= 0; i--) {
            // Ten hearts per row, 8 px apart; each further row moves up by lines.
            int hx = x + (i % 10) * 8;
            int hy = y - (i / 10) * lines;
            // Only a health heart is lifted for regeneration, never an absorption heart.
            if (i < containers && i == regeneratingIndex) hy -= 2;
            if (i >= containers) {
                // Absorption 5 with 10 containers fills hearts 10, 11 and 12 as 2, 2 and 1.
                int a = (i - containers) * 2;
                icon(context, m.style, "heart", m.absorptionColor, FILL, OUTLINE, DETAIL,
                        "hud/heart/absorbing_full", "hud/heart/absorbing_half", "hud/heart/container", hx, hy,
                        Math.min(2, absorption - a));
                continue;
            }
            // Health 7 makes heart 3 a half (7 - 6 = 1), and later hearts clamp to 0.
            int fill = Math.max(0, Math.min(2, health - i * 2));
            // While blinking, hearts emptied since lastHealth show white at their old fill.
            // lastHealth 10 and health 6 make hearts 3 and 4 white and full.
            int color = blinking && fill == 0 && i * 2 < lastHealth ? 0xFFFFFFFF : m.color;
            icon(context, m.style, "heart", color, FILL, OUTLINE, DETAIL,
                    "hud/heart/full", "hud/heart/half", "hud/heart/container", hx, hy,
                    blinking && fill == 0 && i * 2 < lastHealth ? Math.min(2, lastHealth - i * 2) : fill);
        }
        return true;
    }

    /** Styles this module draws itself; Vanilla leaves the game's icons, Custom needs an imported full icon. */
    static boolean drawable(String style, String type) {
        // Custom counts as drawable only when the full picture exists; otherwise vanilla draws.
        if (CUSTOM.equals(style)) return custom(type, StatusBarIcons.State.FULL) != null;
        return RECOLORED.equals(style) || VELO.equals(style);
    }

    /** The imported picture of a bar ("heart", "food", "armor") in a state, loaded once; null without one. */
    static synchronized class_2960 custom(String type, StatusBarIcons.State state) {
        return CUSTOM_ICONS.computeIfAbsent(type + "/" + state.file, key -> {
            Path file = VeloPaths.root().resolve("status-icons").resolve(key + ".png");
            // A missing file stays cached as empty until forgetCustom.
            if (!Files.isRegularFile(file)) return Optional.empty();
            try (InputStream in = Files.newInputStream(file)) {
                class_2960 id = class_2960.method_60655("velo-client", "status_icons/" + key);
                class_1011 image = class_1011.method_4309(in);
                class_310.method_1551().method_1531().method_4616(id, new class_1043(() -> "velo-status-icon", image));
                return Optional.of(id);
            } catch (Exception e) {
                BravoVan.LOGGER.warn("Couldn't load the status icon {}", file, e);
                return Optional.empty();
            }
        }).orElse(null);
    }

    /** A new import replaces the pictures: they are read again on next use. */
    static synchronized void forgetCustom() {
        // Also called on every style change, so the pictures are read again on the next use.
        CUSTOM_ICONS.clear();
    }

    /**
     * One 9x9 status icon filled 0 (empty), 1 (half) or 2 (full): the vanilla background, then the
     * fill recoloured; in Velo style the tinted fill under its outline and detail layers; in Custom
     * the imported picture of that state.
     */
    static void icon(class_332 context, String style, String type, int color, class_2960 fill, class_2960 outline,
                     class_2960 detail, String full, String half, String empty, int x, int y, int amount) {
        if (CUSTOM.equals(style)) {
            StatusBarIcons.State state = amount >= 2 ? StatusBarIcons.State.FULL
                    : amount == 1 ? StatusBarIcons.State.HALF : StatusBarIcons.State.EMPTY;
            class_2960 picture = custom(type, state);
            // A state without a picture draws nothing for that icon.
            if (picture != null) context.method_25293(class_10799.field_56883, picture, x, y, 0, 0, 9, 9, 9, 9, 9, 9, 0xFFFFFFFF);
            return;
        }
        if (VELO.equals(style)) {
            // Unfilled icons get the dark fill instead of the chosen colour.
            context.method_25293(class_10799.field_56883, fill, x, y, 0, 0, 9, 9, 9, 9, 9, 9, amount > 0 ? color : 0xFF2B2323);
            if (amount == 1) {
                // A half icon keeps the right half dark.
                context.method_44379(x + 5, y, x + 9, y + 9);
                context.method_25293(class_10799.field_56883, fill, x, y, 0, 0, 9, 9, 9, 9, 9, 9, 0xFF2B2323);
                // Ends the clip set above; later drawing would otherwise stay clipped.
                context.method_44380();
            }
            // Filled icons take the detail layer in white, and empty ones the outline in black.
            context.method_25293(class_10799.field_56883, amount > 0 ? detail : outline, x, y, 0, 0, 9, 9, 9, 9, 9, 9,
                    amount > 0 ? 0xFFFFFFFF : 0xFF000000);
            return;
        }
        // The vanilla empty icon is always the background, and the fill draws over it.
        context.method_52706(class_10799.field_56883, class_2960.method_60655("minecraft", empty), x, y, 9, 9);
        if (amount <= 0) return;
        String sprite = amount >= 2 ? full : half;
        // With no recoloured sprite, the plain vanilla sprite draws uncoloured.
        class_2960 recolored = StatusBarIcons.recoloredSprite(sprite, color);
        if (recolored != null) {
            StatusBarIcons.drawSquare(context, recolored, StatusBarIcons.recoloredSize(sprite, color), x, y, false, 0xFFFFFFFF);
        } else {
            context.method_52706(class_10799.field_56883, class_2960.method_60655("minecraft", sprite), x, y, 9, 9);
        }
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Style", STYLES, () -> style, v -> { style = v; forgetCustom(); }),
                new ConfigField.ColorField("Heart Color", () -> color, v -> color = v, false),
                new ConfigField.ColorField("Absorption Color", () -> absorptionColor, v -> absorptionColor = v, false));
    }
}
