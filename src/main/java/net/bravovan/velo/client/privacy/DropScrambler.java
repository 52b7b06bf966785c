package net.bravovan.velo.client.privacy;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1542;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Scramble Drops: freshly spawned item drops that aren't your own are sent
 * off in a random horizontal direction, client-side only.
 */
@Environment(EnvType.CLIENT)
public final class DropScrambler {
    /** Drops this close to your eyes count as your own and are left alone. */
    private static final double OWN_DROP_RADIUS = 2.0;

    /** Item entities already handled (ids), so each drop is scattered once. */
    private static final Set<Integer> seen = new HashSet<>();

    private static final Random random = new Random();

    private DropScrambler() {
    }

    /** Per tick: when active, re-aim new drops; otherwise forget all handled ids. */
    public static void tick(boolean active) {
        class_310 client = class_310.method_1551();
        // Leaving the world or turning the feature off clears the handled ids, so drops present on
        // re-entry count as new.
        if (!active || client.field_1687 == null || client.field_1724 == null) {
            seen.clear();
            return;
        }

        var alive = new HashSet<Integer>();
        for (var entity : client.field_1687.method_18112()) {
            if (!(entity instanceof class_1542 item)) {
                continue;
            }
            var id = item.method_5628();
            alive.add(id);
            // add() returns false for ids already handled, so each drop is re-aimed at most once.
            if (!seen.add(id)) {
                continue;
            }
            var age = item.field_6012;
            class_243 eye = client.field_1724.method_33571();
            // Drops spawning within 2 blocks of the eye position are taken to be your own.
            var own = item.method_73189().method_1022(eye) < OWN_DROP_RADIUS;
            class_243 velocity = item.method_18798();
            // Only freshly spawned drops that aren't yours: keep their horizontal
            // speed but point it in a random direction.
            if (age <= 3 && !own) {
                // Horizontal speed is kept, for example (3,4) gives 5, so only the direction
                // changes.
                var hSpeed = Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
                var angle = random.nextDouble() * Math.PI * 2;
                // The vertical speed is passed through unchanged.
                item.method_18800(Math.cos(angle) * hSpeed, velocity.field_1351, Math.sin(angle) * hSpeed);
            }
        }
        // Forget ids of drops that are gone.
        seen.retainAll(alive);
    }
}
