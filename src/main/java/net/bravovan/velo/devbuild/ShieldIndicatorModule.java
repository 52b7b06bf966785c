package net.bravovan.velo.devbuild;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Shield cooldown colors for you and the players around you.
 *
 * A working shield tints green; while an axe has disabled it, it is recoloured toward
 * red and fades back over the cooldown - exact for you (the client's own timer) and
 * inferred for other players from the shield-break sound. When it comes back it
 * flashes briefly and, for your own shield, chimes.
 */
@Environment(EnvType.CLIENT)
public final class ShieldIndicatorModule extends AbstractModule implements Configurable {

    private static final String SMOOTH = "Smooth";
    private static final String SOLID = "Solid";

    /** How long the ready-again flash lingers. */
    private static final long FLASH_MS = 650;
    /** Assumed shield cooldown for OTHER players - the client's own timer has no view of theirs. */
    private static final long OTHER_DISABLE_MS = 5000;

    /**
     * Volatile because the sound hook and the render path read it from outside the tick.
     */
    private static volatile ShieldIndicatorModule instance;

    private String mode = SMOOTH;
    private boolean readyFlash = true;
    private boolean readySound = true;
    private boolean otherPlayers = true;
    private int readyColor = 0x4CFF6A;
    private int brokenColor = 0xFF3B3B;

    private final Map<Integer, Long> brokenAt = new HashMap<>();
    private final Map<Integer, Long> readyAt = new HashMap<>();
    /**
     * Tracks the previous tick's state, so the chime fires only on the down-to-ready edge.
     */
    private boolean ownWasDown;

    public ShieldIndicatorModule() {
        super("shield-indicator", "Shield Indicator",
                "Green shield while it blocks, red while an axe disabled it - fades back and flashes when it works again.",
                ModuleCategory.PVP, SafetyTag.CHECK_SERVER_RULES, false);
        instance = this;
        ClientTickEvents.END_CLIENT_TICK.register(c -> tick());
    }

    /** The running instance, or null when the module is off. */
    public static ShieldIndicatorModule active() {
        ShieldIndicatorModule m = instance;
        return m != null && m.isEnabled() ? m : null;
    }

    private void tick() {
        if (!isEnabled()) {
            return;
        }
        class_1309 self = PvpCompat.localPlayer();
        if (self == null) {
            // Leaving a world resets the marks, because entity ids are not stable across worlds.
            brokenAt.clear();
            readyAt.clear();
            return;
        }
        // your own shield coming off cooldown: start its flash and chime
        class_1799 shield = shieldOf(self);
        boolean down = shield != null && ownCooldown(self, shield, 0f) > 0f;
        if (ownWasDown && !down) {
            readyAt.put(self.method_5628(), System.currentTimeMillis());
            if (readySound) {
                PvpCompat.playUiSound("minecraft:block.amethyst_block.chime", 1.7f, 1f);
            }
        }
        ownWasDown = down;
        long now = System.currentTimeMillis();
        // drop marks whose cooldown and flash are over
        brokenAt.values().removeIf(t -> now - t > OTHER_DISABLE_MS + 650);
        readyAt.values().removeIf(t -> now - t > FLASH_MS);
    }

    /** World-sound hook: marks the shield-holding player nearest a shield-break sound
        (within 2.5 blocks) as disabled. */
    public static void onShieldBreakSound(double x, double y, double z) {
        ShieldIndicatorModule m = active();
        if (m == null || !m.otherPlayers) {
            return;
        }
        class_1309 self = PvpCompat.localPlayer();
        class_1309 best = null;
        // Squared distance, compared against method_5649, avoids a square root.
        double bestD = 2.5 * 2.5;
        for (class_1309 e : PvpCompat.otherPlayers()) {
            if (shieldOf(e) == null) {
                continue;
            }
            double d = e.method_5649(x, y, z);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        // your own break has its own exact cooldown timer; marking
        // yourself here would contradict it with a guessed full-disable
        if (best != null && best != self) {
            m.brokenAt.put(best.method_5628(), System.currentTimeMillis());
        }
    }

    /**
     * Packed tint for a held shield: low 24 bits the RGB, high byte the ready-flash
     * strength; 0 leaves it vanilla.
     */
    public int tintFor(class_1297 holder, class_1799 stack) {
        if (!(holder instanceof class_1309 living)) {
            return 0;
        }
        long now = System.currentTimeMillis();
        boolean isPlayer = living instanceof class_1657;
        float down;
        if (living == PvpCompat.localPlayer()) {
            // exact: vanilla's own disable cooldown
            down = ownCooldown(living, stack, 0f);
        } else if (otherPlayers && isPlayer) {
            // other players: inferred from the last shield-break sound near them
            Long at = brokenAt.get(living.method_5628());
            long since = at == null ? Long.MAX_VALUE : now - at;
            // Fades linearly: 2500 ms after the break, down is 0.5.
            down = since < OTHER_DISABLE_MS ? 1f - (float) since / OTHER_DISABLE_MS : 0f;
            if (at != null && since >= OTHER_DISABLE_MS && since < OTHER_DISABLE_MS + FLASH_MS) {
                // inferred ready: one flash per mark
                readyAt.putIfAbsent(living.method_5628(), at + OTHER_DISABLE_MS);
            }
        } else {
            return 0;
        }
        if (down > 0f) {
            // Smooth mode eases with exponent 0.55, which keeps the colour near red longer: down
            // 0.5 gives about 0.68.
            float u = SOLID.equals(mode) ? 1f : (float) Math.pow(down, 0.55);
            int rgb = lerp(readyColor, brokenColor, u);
            return rgb;
        }
        int rgb = readyColor;
        int flash = 0;
        Long ready = readyAt.get(living.method_5628());
        if (readyFlash && ready != null && now - ready < FLASH_MS) {
            float f = 1f - (now - ready) / (float) FLASH_MS;
            flash = Math.round(255f * f);
            // Squaring f makes the white fade quickly at first and then trail off.
            rgb = lerp(readyColor, 0xFFFFFF, f * f);
        }
        // A red tint carries no flash byte; only the ready colour can carry one.
        return (flash << 24) | rgb;
    }

    public static boolean hasTint(int packed) {
        // Only the RGB counts; pure black (0x000000) therefore reads as no tint, whatever the
        // flash byte holds.
        return (packed & 0x00FF_FFFF) != 0;
    }

    private static int lerp(int a, int b, float u) {
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * u);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * u);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * u);
        return (r << 16) | (g << 8) | bl;
    }

    private static class_1799 shieldOf(class_1309 e) {
        class_1799 main = e.method_6047();
        class_1799 off = e.method_6079();
        // The offhand is checked first, matching where a shield is usually carried.
        return PvpCompat.isShield(off) ? off : PvpCompat.isShield(main) ? main : null;
    }

    /** Vanilla's own per-client disable cooldown for a shield - exact for the
        local player, 0 for anything that isn't a player. */
    private static float ownCooldown(class_1309 self, class_1799 stack, float partial) {
        return self instanceof class_1657 p
                ? p.method_7357().method_7905(stack, partial) : 0f;
    }

    // ---- config ----

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Mode", List.of(SMOOTH, SOLID),
                        () -> mode, v -> mode = v),
                new ConfigField.ToggleField("Flash When Ready", () -> readyFlash, v -> readyFlash = v),
                new ConfigField.ToggleField("Sound When Ready", () -> readySound, v -> readySound = v),
                new ConfigField.ToggleField("Other Players' Shields", () -> otherPlayers, v -> otherPlayers = v),
                new ConfigField.ColorField("Ready Color",
                        () -> 0xFF000000 | readyColor, v -> readyColor = v & 0x00FFFFFF, false),
                new ConfigField.ColorField("Disabled Color",
                        () -> 0xFF000000 | brokenColor, v -> brokenColor = v & 0x00FFFFFF, false));
    }
}
