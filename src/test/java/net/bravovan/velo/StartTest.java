/*
 * Tests the client start, run in two ways. The in-JVM tests share one client through GameFixture
 * and the static ModuleRegistry and ModuleLocks, so each Probe takes an id no other test uses. The
 * tests that need a fresh process call run, which starts a new JVM on Run or the launcher's Main,
 * writes the given lines to its input and returns all it printed. Persistence is checked with two
 * Run processes in a row that share one temporary folder: the first sets a module and quits, and
 * the second only reads the module back.
 */
package net.bravovan.velo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.client.addon.VeloAddon;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.ModuleLocks;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.module.SafetyTag;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.main.Main;
import net.minecraft.client.main.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start on the stand-in launcher. */
class StartTest {

    /** A module only the tests know. */
    static final class Probe extends AbstractModule {
        /**
         * The id doubles as the display name, and the flag is enabledByDefault: a Probe built with
         * true reports enabled but has not run onEnable, so AbstractModule still treats it as not
         * running.
         */
        Probe(String id, boolean on) {
            super(id, id, "test module", ModuleCategory.DEBUG, SafetyTag.ALWAYS_SAFE, on);
        }
    }

    @Test
    void clientStartsWithEntrypointsModulesAndAddons() {
        // start caches the output of the first start, so this test sees the start messages even
        // when another test started the client before it.
        String out = GameFixture.start();
        assertTrue(out.contains("started"), out);

        List<ClientModInitializer> client = FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class);
        // Exactly one client entrypoint is expected, and it must be BravoVan itself.
        assertEquals(List.of(BravoVan.class), client.stream().map(Object::getClass).toList());

        // Each addon either started or its failure was logged; none broke the start.
        List<EntrypointContainer<VeloAddon>> addons =
                FabricLoader.getInstance().getEntrypointContainers(VeloAddon.ENTRYPOINT, VeloAddon.class);
        assertEquals(2, addons.size());
        int missing = 0;
        for (EntrypointContainer<VeloAddon> addon : addons) {
            try {
                // getEntrypoint creates the addon here, so an addon that cannot load throws and is
                // counted as missing.
                addon.getEntrypoint();
            } catch (RuntimeException | LinkageError e) {
                missing++;
            }
        }
        // The -1 limit keeps trailing empty pieces, so the number of pieces minus one is exactly
        // the number of matches, even when one ends the output: "a failed to start b failed to
        // start" splits into three pieces, which gives two.
        assertEquals(missing, out.split("failed to start", -1).length - 1, out);
        // With (?s), '.' also matches line breaks, so the count line may appear anywhere in the
        // multi-line output.
        assertTrue(out.matches("(?s).*Velo started with \\d+ modules.*"), out);
    }

    @Test
    void lockedModuleStaysOffUntilUnlockAllThenComesBackAsItWas() {
        GameFixture.start();
        Probe on = new Probe("test-lock-on", true);
        Probe off = new Probe("test-lock-off", false);
        ModuleRegistry.register(on);
        ModuleRegistry.register(off);

        // lock records true for "on" and then switches it off. It can do so only because the id is
        // added to the map after setEnabled runs; otherwise holds would swallow the switch.
        ModuleLocks.lock("test-lock-on", "test server turned this off");
        ModuleLocks.lock("test-lock-off", "test server turned this off");
        assertFalse(on.isEnabled());
        // holds stores true as the wish for unlock and returns before the state changes.
        on.setEnabled(true);
        assertFalse(on.isEnabled(), "a locked module stays off");

        // unlockAll empties the map before replaying, so these setEnabled calls are not held
        // again. "on" gets its remembered true and runs onEnable. "off" stays off because
        // setEnabled(false) on an off module returns early.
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
        // This held switch overwrites the true recorded at lock, so unlock restores off.
        m.setEnabled(false);
        ModuleLocks.unlockAll();
        assertFalse(m.isEnabled());
    }

    /**
     * One game run in its own JVM: "set" switches a module on and moves its slider, "show" prints them; both quit.
     */
    public static final class Run {
        public static void main(String[] args) {
            Session game = new Session(System.out);
            game.start();
            // Fails the run if particle-size is missing. The cast also assumes its first config
            // field is a SliderField.
            Module module = ModuleRegistry.get("particle-size").orElseThrow();
            ConfigField.SliderField slider = (ConfigField.SliderField) ((Configurable) module).configFields().get(0);
            if (args[0].equals("set")) {
                module.setEnabled(true);
                slider.set().accept(2.5);
            }
            // Both runs print this line. The "show" run prints true 2.5 only if the first run's
            // settings were stored under the shared folders.
            System.out.println("particle-size " + module.isEnabled() + " " + slider.get().getAsDouble());
            game.play("quit");
            // System.exit ends the JVM even if threads started by the game are still alive, so
            // run's wait can finish.
            System.exit(0);
        }
    }

    /** Runs a main class in a new JVM with its own home and game folders, feeding it the lines. */
    private static String run(Path dir, String mainClass, String arg, String... lines) throws IOException, InterruptedException {
        // The child uses the same java binary and class path as the test JVM. user.home and
        // velo.gameDir point inside dir, so the child writes nothing into the test JVM's folders.
        // Merging stderr into stdout lets one read return everything the child printed.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + dir.resolve("home"), "-Dvelo.gameDir=" + dir.resolve("game"), "-Dvelo.mixinReport=true",
                mainClass, arg).redirectErrorStream(true).start();
        // The lines, joined by newlines, become the child's input. Closing the stream tells the
        // child that no more input follows.
        p.getOutputStream().write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the game run did not end");
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void moduleStateAndSettingsSurviveQuitAndNewStart(@TempDir Path dir) throws Exception {
        // Both runs get the same dir, so the second run starts from whatever the first left in
        // home and game.
        String first = run(dir, Run.class.getName(), "set");
        assertTrue(first.contains("particle-size true 2.5"), first);
        String second = run(dir, Run.class.getName(), "show");
        assertTrue(second.contains("particle-size true 2.5"), second);
    }

    @Test
    void launcherWeavesTheMixinsThenPlaysASession(@TempDir Path dir) throws Exception {
        // The empty argument still reaches Main, and the lines are played in the order given,
        // ending with quit.
        String out = run(dir, Main.class.getName(), "", "join", "key ESCAPE", "render", "key ESCAPE", "scroll 10 10 1", "quit");
        // matches must cover the whole output, so the output must begin with "mixins:". The
        // pattern [1-9]\d* rejects a count of zero.
        assertTrue(out.matches("(?s)mixins: [1-9]\\d* applied.*"), out);
        // Every woven class is the one the game loads (no class defined too late, none without a place).
        assertTrue(out.lines().filter(l -> l.startsWith("mixins:")).noneMatch(l -> l.matches(".*(Error|Exception).*")), out);
        assertTrue(out.contains("screen net.minecraft.class_433") && out.contains("frame class_433"), out);
        // endsWith requires "stopped" to be the last line printed, so nothing may run after the
        // quit.
        assertTrue(out.contains("scroll 1.0 -> game") && out.endsWith("stopped\n"), out);
    }
}
