/*
 * Checks what the rendering modules hand to the game's hooks: values returned by static module
 * methods, changes to the client's options and world, and how often registered post-effect chains
 * run. Each test enables a module and asserts against the fixture's client. It then disables the
 * module and restores touched settings in finally, since both persist across the run. Most checks
 * need a joined world; the projection test also checks the result outside one.
 */
package net.bravovan.velo.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.lyrics.BeatTracker;
import net.bravovan.velo.client.lyrics.LyricsModule;
import net.bravovan.velo.client.mixin.ScreenStretchMixin;
import net.bravovan.velo.client.modules.performance.FullBrightModule;
import net.bravovan.velo.client.modules.rendering.ClearLiquidsModule;
import net.bravovan.velo.client.modules.rendering.ColorGradingModule;
import net.bravovan.velo.client.modules.rendering.HideFoliageModule;
import net.bravovan.velo.client.modules.rendering.ParticleSizeModule;
import net.bravovan.velo.client.modules.rendering.TimeWeatherFogModule;
import net.bravovan.velo.module.Module;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1294;
import net.minecraft.class_2248;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

/** What the rendering modules hand the game's hooks. */
class RenderingModulesTest {

    @Test
    void timeWeatherAndFogOverridesChangeWhatTheHooksReturn() {
        Module twf = Modules.get("time-weather-fog");
        class_310 client = GameFixture.client();
        GameFixture.play("join");
        client.field_1687.rainGradient = 1f;
        try {
            // -1 means no fixed time, so the server's clock stands.
            assertEquals(-1, TimeWeatherFogModule.fixedTimeOfDay(), "off: the server's clock");
            twf.setEnabled(true);
            Modules.set(twf, "Time", "Midnight");
            Modules.set(twf, "Weather", "Clear");
            Modules.set(twf, "Fog Distance Override", true);
            Modules.set(twf, "Fog Thickness", 2.0);
            // A tick applies the weather override to the world's rain gradient.
            GameFixture.play("tick");
            // Day 3 at tick 5000 becomes day 3 at midnight (18000).
            assertEquals(3 * 24000L + 18000L, TimeWeatherFogModule.lockClock(3 * 24000L + 5000L));
            assertEquals(0f, client.field_1687.rainGradient);
            assertTrue(TimeWeatherFogModule.isFogDistanceOverrideActive());
            assertEquals(2.0, TimeWeatherFogModule.fogThicknessValue(), 1e-9);
            // The replay editor's thickness wins while it is set.
            TimeWeatherFogModule.externalFogThickness = 0.5;
            assertEquals(0.5, TimeWeatherFogModule.fogThicknessValue(), 1e-9);
        } finally {
            // Cleared first so later tests read the module's thickness again.
            TimeWeatherFogModule.externalFogThickness = null;
            Modules.set(twf, "Fog Distance Override", false);
            twf.setEnabled(false);
            GameFixture.play("leave");
        }
        assertFalse(TimeWeatherFogModule.isFogDistanceOverrideActive());
        // While off, the clock passes through unchanged.
        assertEquals(12345L, TimeWeatherFogModule.lockClock(12345L));
    }

    @Test
    void hideFoliageHidesGrassButNotFlowersAndRebuildsChunks() {
        Module foliage = Modules.get("hide-foliage");
        class_2248 grass = new class_2248();
        class_2248 poppy = new class_2248();
        // Blocks are registered under their ids so the module can tell grass from flowers.
        class_7923.field_41175.entries.put(class_2960.method_60655("minecraft", "short_grass"), grass);
        class_7923.field_41175.entries.put(class_2960.method_60655("minecraft", "poppy"), poppy);
        // Flowers starts off, so grass alone is hidden at first.
        Modules.set(foliage, "Flowers", false);
        GameFixture.play("join");
        int reloads = GameFixture.client().field_1769.reloads;
        foliage.setEnabled(true);
        try {
            assertTrue(HideFoliageModule.hidden(grass));
            assertFalse(HideFoliageModule.hidden(poppy));
            Modules.set(foliage, "Flowers", true);
            assertTrue(HideFoliageModule.hidden(poppy));
            // Two rebuilds: one for enabling, one for changing Flowers while on.
            assertEquals(reloads + 2, GameFixture.client().field_1769.reloads);
        } finally {
            Modules.set(foliage, "Flowers", false);
            foliage.setEnabled(false);
            GameFixture.play("leave");
        }
        // While off, nothing is hidden.
        assertFalse(HideFoliageModule.hidden(grass));
    }

    @Test
    void colorGradingRunsItsPostChainOnlyWhileOnInAWorld() {
        Module grading = Modules.get("color-grading");
        class_279 chain = new class_279();
        // The chain is put in the client's post-effect map under velo-client:color_grade, where
        // the module finds it.
        GameFixture.client().method_62887().postEffects.put(class_2960.method_60655("velo-client", "color_grade"), chain);
        GameFixture.play("join", "render");
        // While off, a rendered frame does not run the chain.
        assertEquals(0, chain.renders);
        grading.setEnabled(true);
        try {
            // The pass runs after the level render of each frame.
            GameFixture.play("render");
            assertEquals(1, chain.renders);
        } finally {
            grading.setEnabled(false);
            GameFixture.play("leave");
        }
    }

    /** After the level render under the Lyrics Studio, the beat pulse has the beat tracker listen. */
    @Test
    void theLevelRenderUnderTheLyricsStudioStartsTheBeatTracker() {
        GameFixture.play("join");
        LyricsModule.openStudio();
        try {
            GameFixture.play("render");
            // Listening, or no desktop sound can be read here: either way no longer "Starting to listen...".
            assertTrue(BeatTracker.listening() || BeatTracker.unavailable());
        } finally {
            // Clearing the screen closes the studio.
            GameFixture.client().method_1507(null);
            GameFixture.play("leave");
        }
    }

    @Test
    void fullBrightClearLiquidsAndParticleSizeChangeWhatTheirHooksReturn() {
        Module bright = Modules.get("full-bright");
        Module liquids = Modules.get("clear-liquids");
        Module particles = Modules.get("particle-size");
        class_310 client = GameFixture.client();
        Modules.set(bright, "Method", "Night Vision");
        Modules.set(liquids, "Lava", true);
        // The player's brightness option starts at 0.4, so Gamma mode's restore can be checked at
        // the end.
        client.field_1690.method_42473().method_41748(0.4);
        GameFixture.play("join");
        assertFalse(FullBrightModule.hideFlash());
        // While off, end returns NaN.
        assertTrue(Float.isNaN(ClearLiquidsModule.end("water", 16f, 96f)));
        assertEquals(1f, ParticleSizeModule.factor());
        assertFalse(client.field_1724.method_6059(class_1294.field_5925));
        bright.setEnabled(true);
        liquids.setEnabled(true);
        particles.setEnabled(true);
        try {
            assertTrue(FullBrightModule.hideFlash() && FullBrightModule.fakeNightVision());
            // The local player reads as having Night Vision (FullBrightMixin on the living entity).
            assertTrue(client.field_1724.method_6059(class_1294.field_5925));
            // The effect instance the player returns also carries Night Vision.
            assertEquals(class_1294.field_5925, client.field_1724.method_6112(class_1294.field_5925).method_5579());
            // Gamma mode raises the brightness option instead, and gives the player's value back when off.
            Modules.set(bright, "Method", "Gamma");
            // Gamma mode takes effect on a tick.
            GameFixture.play("tick");
            assertEquals(1.0, client.field_1690.method_42473().method_41753());
            Modules.set(liquids, "Lava", false);
            Modules.set(liquids, "Clearness", 50);
            // Clearness 50 puts the water fog end halfway from 16 to 96: 16 + 0.5 × 80 = 56.
            assertEquals(56f, ClearLiquidsModule.end("water", 16f, 96f), 1e-4);
            // With Lava off, lava gets NaN as well.
            assertTrue(Float.isNaN(ClearLiquidsModule.end("lava", 1f, 96f)));
            Modules.set(particles, "Particle Size", 0.5);
            assertEquals(0.5f, ParticleSizeModule.factor());
        } finally {
            bright.setEnabled(false);
            liquids.setEnabled(false);
            particles.setEnabled(false);
            // The tick lets Gamma mode hand the brightness back before leaving.
            GameFixture.play("tick", "leave");
        }
        // The 0.4 set at the start is back.
        assertEquals(0.4, client.field_1690.method_42473().method_41753());
    }

    /** The level projection's aspect (ScreenStretchMixin's perspective argument) takes the chosen shape in a world. */
    @Test
    void screenStretchGivesTheProjectionItsShapeInAWorld() throws Exception {
        Module stretch = Modules.get("screen-stretch");
        // The hook is reached by reflection and called on an anonymous instance of the mixin
        // class.
        Method hook = ScreenStretchMixin.class.getDeclaredMethod("velo$stretchAspect", float.class);
        hook.setAccessible(true);
        ScreenStretchMixin mixin = new ScreenStretchMixin() {};
        stretch.setEnabled(true);
        try {
            GameFixture.play("join");
            // In a world a 16:9 aspect becomes 4:3.
            assertEquals(4f / 3f, (float) hook.invoke(mixin, 16f / 9f), 1e-6);
            GameFixture.play("leave");
            assertEquals(16f / 9f, (float) hook.invoke(mixin, 16f / 9f), "outside a world: the window's shape");
        } finally {
            stretch.setEnabled(false);
        }
    }

    @Test
    void customSkyboxRunsItsSkyPassWhenTheWorldRenderStartsOnlyWhileOn() {
        Module sky = Modules.get("custom-skybox");
        class_279 chain = new class_279();
        GameFixture.client().method_62887().postEffects.put(class_2960.method_60655("velo-client", "skybox"), chain);
        // Below full opacity the sky is blended over the game's own by its effect pass.
        Modules.set(sky, "Opacity", 0.5);
        GameFixture.play("join");
        // The stand-in has no world renderer: the test fires the stage the game's level render starts with.
        WorldRenderEvents.START_MAIN.invoker().startMain(null);
        // While off, the stage fires without running the sky pass.
        assertEquals(0, chain.renders);
        sky.setEnabled(true);
        try {
            WorldRenderEvents.START_MAIN.invoker().startMain(null);
            assertEquals(1, chain.renders);
        } finally {
            sky.setEnabled(false);
            // Opacity goes back to 1.0 so later tests start from full opacity.
            Modules.set(sky, "Opacity", 1.0);
            GameFixture.play("leave");
        }
    }
}
