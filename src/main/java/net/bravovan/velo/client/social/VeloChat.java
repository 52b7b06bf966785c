package net.bravovan.velo.client.social;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.bravovan.velo.client.pvp.PvpCompat;

/**
 * Writes a line into the player's own chat, tagged {@code [Velo]}.
 */
@Environment(EnvType.CLIENT)
public final class VeloChat {
    /** Accent red for the tag. */
    private static final int TAG = 0xFFFF5A5A;
    /**
     * Body text colour, as ARGB.
     */
    private static final int TEXT = 0xFFE8E8F0;
    /**
     * Lighter red than the tag so the tag still stands out on errors.
     */
    private static final int ERROR = 0xFFFF8A8A;

    private VeloChat() {}

    public static void info(String message) {
        show(message, TEXT);
    }

    public static void error(String message) {
        show(message, ERROR);
    }

    /**
     * Safe to call from any thread; the message is dropped if no player exists when the task runs.
     */
    private static void show(String message, int color) {
        // Hop onto the client thread before touching chat.
        class_310.method_1551().execute(() -> {
            class_746 player = class_310.method_1551().field_1724;
            if (player == null) {
                return;
            }
            // false sends the line to chat rather than the action bar.
            player.method_7353(
                    PvpCompat.literal("[Velo] ", TAG)
                            .method_10852(PvpCompat.literal(message, color)),
                    false);
        });
    }
}
