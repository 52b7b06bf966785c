/*
 * Takes one skybox screenshot after entering a world. A tick counter advances only while in a
 * world and before the shot. At 20 ticks it enables "custom-skybox" and calls
 * method_36457(-25.0f). At 160 it captures through class_318.method_1663, and the callback writes
 * the image to the velo.skyboxTest path, logs the outcome, closes the image and queues
 * method_1592.
 */
package net.bravovan.velo.client.devtools;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1011;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.module.ModuleRegistry;

/**
 * Headless smoke for the custom-skybox draw ({@code velo.skyboxTest=<out png>}): once in a world,
 * enables the module, sets the player's pitch to -25, saves a screenshot to the given path, then
 * quits.
 */
@Environment(EnvType.CLIENT)
public final class SkyboxSmoke {

    private SkyboxSmoke() {}

    private static int ticks;
    private static boolean shot;

    public static void register() {
        String target = System.getProperty("velo.skyboxTest");
        if (target == null) return;
        ClientTickEvents.END_CLIENT_TICK.register(
                (class_310 client) -> {
                    // Both field_1687 and field_1724 must be set; otherwise the counter pauses.
                    boolean inWorld = client.field_1687 != null && client.field_1724 != null;
                    if (inWorld && !shot) {
                        ticks++;
                        if (ticks == 20) {
                            ModuleRegistry.get("custom-skybox").ifPresent(m -> m.setEnabled(true));
                            client.field_1724.method_36457(-25.0f);
                        }
                        if (ticks == 160) {
                            // Setting shot before the capture stops the counter, so later ticks
                            // cannot start a second capture.
                            shot = true;
                            class_318.method_1663(client.method_1522(), (class_1011 image) -> {
                                try {
                                    image.method_4314(Path.of(target));
                                    BravoVan.LOGGER
                                            .info("[skybox test] screenshot {}", target);
                                } catch (Exception e) {
                                    BravoVan.LOGGER.error("[skybox test] screenshot failed", e);
                                } finally {
                                    // The finally block closes the image and queues method_1592
                                    // whether the write succeeded or threw.
                                    image.close();
                                    // Queuing through client.execute runs method_1592 on the
                                    // client's own thread rather than inside the capture callback.
                                    client.execute(client::method_1592);
                                }
                            });
                        }
                    }
                });
    }
}
