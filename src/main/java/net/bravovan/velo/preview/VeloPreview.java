package net.bravovan.velo.preview;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.addon.VeloAddon;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.preview.guide.GuideTrigger;
import net.bravovan.velo.preview.tweaks.RideableOpacityModule;

/**
 * Preview addon: registers the Rideable Opacity module and the guide trigger, and loads
 * the dev build features when they are present.
 */
@Environment(EnvType.CLIENT)
public final class VeloPreview implements VeloAddon {

    @Override
    public void onVeloInitialize() {
        // The module is registered before the guide trigger, so it already exists by the time the
        // guide reads its settings.
        ModuleRegistry.register(new RideableOpacityModule());
        GuideTrigger.register();
        // Dev build features are optional; load them reflectively if present.
        try {
            // Loaded by name so that builds without the dev package still compile and run.
            Class<?> features = Class.forName("net.bravovan.velo.devbuild.DevFeatures");
            features.asSubclass(VeloAddon.class).getDeclaredConstructor().newInstance().onVeloInitialize();
        } catch (ClassNotFoundException ignored) {
            // normal builds carry no dev suite
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // Any other failure is logged but not rethrown, so the rest of the client keeps
            // initialising.
            BravoVan.LOGGER.error("Dev build features failed to initialize", ex);
        }
    }

}
