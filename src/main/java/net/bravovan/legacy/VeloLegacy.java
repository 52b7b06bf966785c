package net.bravovan.legacy;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.ornithemc.osl.entrypoints.api.client.ClientModInitializer;
import net.ornithemc.osl.lifecycle.api.client.MinecraftClientEvents;
import net.bravovan.legacy.dev.LegacyTour;
import net.bravovan.legacy.feature.Modules;
import net.bravovan.legacy.menu.VeloMenuScreen;
import net.bravovan.legacy.net.VeloNetwork;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Keyboard;
import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * The 1.8.9 client entrypoint: wires the modules, the network and the menu key into the
 * client lifecycle events.
 */
public final class VeloLegacy implements ClientModInitializer {
    public static final Logger LOGGER = LogManager.getLogger("Velo Client");

    private static boolean menuKeyDown;

    @Override
    public void initClient() {
        // Modules and the network start only once the client is ready, not at mod init.
        MinecraftClientEvents.READY.register((Consumer<Minecraft>) minecraft -> {
            Modules.register();
            VeloNetwork.start();
            // optional mixin audit, switched on with -Dvelo.mixinAudit=true
            if (Boolean.getBoolean("velo.mixinAudit")) {
                MixinEnvironment.getCurrentEnvironment().audit();
                LOGGER.info("Velo mixin audit done");
            }
        });
        LegacyTour.install();
        MinecraftClientEvents.TICK_END.register((Consumer<Minecraft>) minecraft -> {
            Modules.tick(minecraft);
            // right shift opens the menu, only in game with no other screen open
            boolean down = Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
            // Fires only on the press edge: menuKeyDown holds last tick's state, so holding the
            // key opens the menu once.
            if (down && !menuKeyDown && minecraft.f_70816363 == null
                    && minecraft.f_26407825 != null && !Modules.all().isEmpty()) {
                minecraft.m_52715402(new VeloMenuScreen());
            }
            // Updated every tick; an open screen counts as held, so the press that closed it cannot reopen.
            menuKeyDown = down || minecraft.f_70816363 != null;
        });
        MinecraftClientEvents.STOP.register((Consumer<Minecraft>) minecraft -> {
            VeloNetwork.stop();
            // Settings are written after the network stops, as the last step on shutdown.
            Modules.saveNow();
        });
        LOGGER.info("Velo Client for 1.8.9 loaded");
    }
}
