package net.bravovan.velo.preview.guide;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.bravovan.velo.client.sound.UiPrefs;

/** Opens the guide once per launch, on the title screen or after joining a world, when it is wanted. */
@Environment(EnvType.CLIENT)
public final class GuideTrigger {

    /** Marker file whose presence requests the guide. */
    static Path marker() {
        // The marker lives at <gameDir>/velo/guide-pending.
        return FabricLoader.getInstance().getGameDir().resolve("velo").resolve("guide-pending");
    }

    /**
     * Once set, ticks do nothing for the rest of the launch, even if the guide was not wanted.
     */
    private static boolean handled;
    private static int inWorldTicks;

    private GuideTrigger() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
    }

    private static boolean wanted() {
        // The system property velo.guide=force opens the guide regardless of the preference or the
        // marker.
        if ("force".equals(System.getProperty("velo.guide"))) return true;   // explicit request
        return UiPrefs.guides() && Files.exists(marker());
    }

    private static void tick() {
        if (handled) return;
        class_310 client = class_310.method_1551();
        class_437 screen = client.field_1755;

        // Title screen: open the guide over it
        boolean title = screen instanceof class_442;
        boolean inWorld = client.field_1724 != null && client.field_1687 != null;

        // The first title screen decides the matter, and the in-world check is then never reached.
        if (title) {
            handled = true;
            if (wanted()) client.method_1507(new GuideScreen(screen));
            return;
        }
        // In-world: wait 60 ticks in the world, and only if no screen is open.
        inWorldTicks = inWorld ? inWorldTicks + 1 : 0;
        // An open screen only delays the guide. It does not cancel the check.
        if (inWorldTicks >= 60 && screen == null) {
            handled = true;
            if (wanted()) client.method_1507(new GuideScreen(null));
        }
    }

    /** Opens the guide over the current screen. */
    public static void open() {
        class_310 client = class_310.method_1551();
        class_437 screen = client.field_1755;
        // The current screen, which may be null, is passed to the guide.
        client.method_1507(new GuideScreen(screen));
    }

    /** The guide completed: remove the marker. */
    static void finished() {
        // Deletion errors are ignored, so if the marker remains, the guide opens again on a later
        // launch.
        try { Files.deleteIfExists(marker()); } catch (Exception ignored) {}
    }


}
