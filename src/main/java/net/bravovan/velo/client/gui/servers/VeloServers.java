package net.bravovan.velo.client.gui.servers;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_405;
import net.minecraft.class_410;
import net.minecraft.class_420;
import net.minecraft.class_422;
import net.minecraft.class_437;
import net.minecraft.class_524;
import net.minecraft.class_525;
import net.minecraft.class_526;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.gui.VeloScreens;

/**
 * Hooks Velo's server list, worlds list and dialog skin into screens after init. The server list is left
 * to vanilla when Essential is loaded.
 */
@Environment(EnvType.CLIENT)
public final class VeloServers
{
    /**
     * Read once at class load; the loaded mod set doesn't change while running.
     */
    private static final boolean ESSENTIAL = FabricLoader.getInstance().isModLoaded("essential");

    private VeloServers() {}

    public static void afterInit(class_310 client, class_437 screen)
    {
        try
        {
            // With Essential present the server screen is left entirely to vanilla, skin included.
            if (ServerCompat.isServerScreen(screen) && VeloScreens.servers() && !ESSENTIAL)
            {
                installList(screen);
                VeloSkin.skin(screen);
            }
            else if (isWorldScreen(screen) && VeloScreens.worlds())
            {
                VeloWorldList.install(screen, widgets(screen));
                VeloSkin.skin(screen);
            }
            else if (VeloScreens.dialogs() && isDialog(screen))
            {
                /* dialogs only get the skin */
                VeloSkin.skin(screen);
            }
        }
        catch (RuntimeException | LinkageError e)
        {
            BravoVan.LOGGER.warn("Velo server list couldn't hook into {} - vanilla's stays", screen.getClass().getName(), e);
        }
    }

    private static void installList(class_437 screen)
    {
        /* Ours is already in place and vanilla's list is gone: only the selection needs restoring. */
        for (class_364 child : screen.method_25396())
        {
            // Init runs again on resize; if ours remains and vanilla's is already removed,
            // replacing it would lose scroll and selection.
            if (child instanceof VeloServerList ours && !screen.method_25396().contains(ServerCompat.vanillaList(screen)))
            {
                ours.reselect();
                return;
            }
        }
        class_339 vanilla = ServerCompat.vanillaList(screen);
        if (vanilla == null) return;

        // A pending partner add is consumed once, before our list reads the servers, so it shows
        // immediately.
        if (ServerPrefs.takePartnerAdd()) ServerCompat.addToList(screen, "Harbor", "harbor.example");

        List<class_339> widgets = widgets(screen);

        // Removing vanilla's list from the buttons hides it while ours still reads its bounds.
        widgets.remove(vanilla); // vanilla's list stays alive for ours to follow, but leaves the screen
        /* drop any earlier copy of ours before adding the new one at the front */
        widgets.removeIf(w -> w instanceof VeloServerList);
        widgets.add(0, new VeloServerList(screen, vanilla, 0, vanilla.method_46427(), screen.field_22789, vanilla.method_25364()));
    }

    private static List<class_339> widgets(class_437 screen)
    {
        return Screens.getButtons(screen);
    }

    private static boolean isWorldScreen(class_437 screen)
    {
        return screen instanceof class_526;
    }

    private static boolean isDialog(class_437 screen)
    {
        // The world screen also appears here but is caught by the earlier worlds branch whenever
        // worlds are enabled.
        return screen instanceof class_422 || screen instanceof class_420
            || screen instanceof class_410 || screen instanceof class_524
            || screen instanceof class_525 || screen instanceof class_526
            || screen instanceof class_405;
    }
}
