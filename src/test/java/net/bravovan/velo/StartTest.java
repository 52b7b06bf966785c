package net.bravovan.velo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.bravovan.velo.client.addon.VeloAddon;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.ModuleLocks;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.module.SafetyTag;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import org.junit.jupiter.api.Test;

/** The start on the stand-in launcher (issue 2's jobs). */
class StartTest {

    /** A module only the tests know. */
    static final class Probe extends AbstractModule {
        Probe(String id, boolean on) {
            super(id, id, "test module", ModuleCategory.DEBUG, SafetyTag.ALWAYS_SAFE, on);
        }
    }

    @Test
    void clientStartsWithEntrypointsModulesAndAddons() {
        String out = GameFixture.start();
        assertTrue(out.contains("started"), out);

        List<ClientModInitializer> client = FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class);
        assertEquals(List.of(BravoVan.class), client.stream().map(Object::getClass).toList());

        // Each addon either started or its failure was logged; none broke the start.
        List<EntrypointContainer<VeloAddon>> addons =
                FabricLoader.getInstance().getEntrypointContainers(VeloAddon.ENTRYPOINT, VeloAddon.class);
        assertEquals(2, addons.size());
        int missing = 0;
        for (EntrypointContainer<VeloAddon> addon : addons) {
            try {
                addon.getEntrypoint();
            } catch (RuntimeException | LinkageError e) {
                missing++;
            }
        }
        assertEquals(missing, out.split("failed to start", -1).length - 1, out);
        assertTrue(out.matches("(?s).*Velo started with \\d+ modules.*"), out);
    }

    @Test
    void lockedModuleStaysOffUntilUnlockAllThenComesBackAsItWas() {
        GameFixture.start();
        Probe on = new Probe("test-lock-on", true);
        Probe off = new Probe("test-lock-off", false);
        ModuleRegistry.register(on);
        ModuleRegistry.register(off);

        ModuleLocks.lock("test-lock-on", "test server turned this off");
        ModuleLocks.lock("test-lock-off", "test server turned this off");
        assertFalse(on.isEnabled());
        on.setEnabled(true);
        assertFalse(on.isEnabled(), "a locked module stays off");

        ModuleLocks.unlockAll();
        assertTrue(on.isEnabled());
        assertFalse(off.isEnabled());
    }

    @Test
    void playerSwitchWhileLockedIsWhatUnlockRestores() {
        GameFixture.start();
        Probe m = new Probe("test-lock-wish", true);
        ModuleRegistry.register(m);
        ModuleLocks.lock("test-lock-wish", "locked");
        m.setEnabled(false);
        ModuleLocks.unlockAll();
        assertFalse(m.isEnabled());
    }
}
