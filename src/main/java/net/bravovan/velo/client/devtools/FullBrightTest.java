/*
 * Scripts a Full Brightness capture from END_CLIENT_TICK using two tick counters. While field_1724
 * is null, a menu counter opens a class_525 screen from the class_442 screen and then polls for
 * the button whose text matches the "selectWorld.create" translation. Once field_1724 is set, a
 * second counter runs a fixed timeline. It issues setup commands through the integrated server and
 * toggles "full-bright" between PNG captures of a night scene and of a hollow stone box. It ends
 * with method_1592 at tick 330.
 */
package net.bravovan.velo.client.devtools;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1074;
import net.minecraft.class_1132;
import net.minecraft.class_2168;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_525;
import net.bravovan.velo.module.ModuleRegistry;

/**
 * Dev-only capture harness for Full Brightness. From the title screen it creates a fresh world,
 * then screenshots a night scene and a hollow stone box with the module off and on, and quits.
 *
 * <p>Skipped unless {@code -Dvelo.fullBrightTest=true} is set on the JVM.
 */
@Environment(EnvType.CLIENT)
public final class FullBrightTest {

    private FullBrightTest() {}

    /** Registers the tick hook. No-op unless the test property is present. */
    public static void register() {
        // Boolean.getBoolean is true only for the text "true", ignoring case, so any other value
        // or none leaves no tick hook registered.
        if (!Boolean.getBoolean("velo.fullBrightTest")) return;
        // One-element arrays let the lambda change the counts while still capturing effectively
        // final locals; neither count is ever reset.
        int[] ticks = {0};
        int[] menuTicks = {0};
        ClientTickEvents.END_CLIENT_TICK.register(
                client -> {
                    // The menu branch always returns, so ticks counts only ticks where field_1724
                    // is set.
                    if (client.field_1724 == null) {
                        // In the menus: open a fresh world from the title screen, then press "Create"
                        if (client.field_1687 == null && client.method_18506() == null) {
                            int m = ++menuTicks[0];
                            // This fires exactly once, at m == 60; if the screen is not class_442
                            // then, the world-creation screen is never opened, because m only
                            // grows.
                            if (m == 60) {
                                class_437 scr = client.field_1755;
                                if (scr instanceof class_442 ts) {
                                    class_525.method_31130(
                                            client, () -> client.method_1507(ts));
                                }
                            }
                            // Polls at m = 120, 160, 200 and so on, and keeps polling until
                            // field_1724 becomes non-null.
                            if (m >= 120 && m % 40 == 0) {
                                class_437 scr2 = client.field_1755;
                                if (scr2
                                        instanceof class_525 cws) {
                                    // Both the label and the button text come from the current
                                    // translation, so the match does not depend on the game
                                    // language.
                                    String label =
                                            class_1074.method_4662("selectWorld.create");
                                    for (class_364
                                            w : cws.method_25396()) {
                                        if (w
                                                        instanceof
                                                        class_4185 b
                                                && b.method_25369().getString().equals(label)) {
                                            // Returning at the first match presses at most one
                                            // button per poll.
                                            b.method_25306(null);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        return;
                    }
                    int t = ++ticks[0];
                    if (t == 40) {
                        // Checked only at t == 40, before any scene setup.
                        if (client.field_1724.method_29504()) client.field_1724.method_7331();
                    }
                    // night scene: creative, no effects, midnight, clear weather, frozen daylight cycle
                    if (t == 60) {
                        // The module is forced off before setup so that fbt-night-off shows it
                        // disabled.
                        full(false);
                        // These commands are queued onto the server and run there later, in the
                        // given order.
                        commands(
                                client,
                                "gamemode creative @a",
                                "effect clear @a",
                                "time set 18000",
                                "weather clear",
                                "gamerule doDaylightCycle false");
                    }
                    // method_1808(false) runs after each setup, here 20 ticks after the night
                    // commands and again at t == 190 after the fill.
                    if (t == 80) client.field_1705.method_1743().method_1808(false);
                    if (t == 130) shot(client, "fbt-night-off");
                    if (t == 131) full(true);
                    if (t == 160) shot(client, "fbt-night-on");
                    // Eight captures on consecutive ticks with the module on; for example, t = 163
                    // gives fbt-night-seq2.
                    if (t >= 161 && t <= 168) shot(client, "fbt-night-seq" + (t - 161));
                    if (t == 170) {
                        // Fills a hollow 11×7×11 stone shell around the player's position: x and z
                        // span -5 to 5, and y spans -1 to 5.
                        commands(
                                client,
                                "execute as "
                                        + client.field_1724.method_7334().name()
                                        + " at @s run fill ~-5 ~-1 ~-5 ~5 ~5 ~5 minecraft:stone hollow");
                    }
                    if (t == 190) client.field_1705.method_1743().method_1808(false);
                    if (t == 230) shot(client, "fbt-box-on");
                    // The module is still on from t == 131, so these follow fbt-box-on directly.
                    if (t >= 231 && t <= 238) shot(client, "fbt-box-seq" + (t - 231));
                    if (t == 239) full(false);
                    if (t == 270) shot(client, "fbt-box-off");
                    if (t == 271) full(true);
                    if (t == 300) shot(client, "fbt-box-on2");
                    // Ending with the module off leaves it disabled before method_1592 at t ==
                    // 330.
                    if (t == 301) full(false);
                    if (t == 330) client.method_1592();
                });
    }

    private static void full(boolean on) {
        // If no module is registered under "full-bright", every toggle does nothing and all
        // captures show the same state.
        ModuleRegistry.get("full-bright").ifPresent(m -> m.setEnabled(on));
    }

    private static void commands(class_310 client, String... commands) {
        class_1132 server = client.method_1576();
        // Without an integrated server, the commands are dropped with no error.
        if (server == null) return;
        // All commands run as one task on the server thread, each with the same source from
        // method_3739().
        server.execute(
                () -> {
                    class_2168 source = server.method_3739();
                    for (String command : commands)
                        server.method_3734()
                                .method_44252(source, command);
                });
    }

    private static void shot(class_310 client, String name) {
        // The name gets ".png" appended and the scale argument is 1; the empty callback ignores
        // the outcome.
        class_318.method_22690(
                client.field_1697, name + ".png", client.method_1522(), 1, c -> {});
    }
}
