/*
 * Registers Probe HUD modules in a running game, renders a frame and checks where their ids were
 * drawn. It then checks that Attack Indicator adds shapes only while it is on and the cooldown is
 * partial, and that Small Caps is active during each HUD element's render and off afterwards.
 * Probe reports a fixed 40 x 10 size, so its placement from a HudPosition fraction and scale can
 * be worked out by hand. Modules are switched off and the world is left in finally blocks, so the
 * state does not leak into later tests.
 */
package net.bravovan.velo.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.modules.qol.SmallCapsModule;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.module.SafetyTag;
import net.minecraft.class_1657;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;

/** The HUD in a world: enabled elements at their place and scale, disabled ones not at all. */
class HudTest {

    /** A 40 x 10 HUD element writing its id 5 px in from its corner. */
    static class Probe extends AbstractModule implements HudModule {
        final HudPosition position;

        /**
         * x and y are fractions of the space left on screen, and scale multiplies the 40 x 10
         * size, as the numbers in the first test show.
         */
        Probe(String id, boolean on, float x, float y, float scale) {
            super(id, id, "test module", ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, on);
            position = new HudPosition(x, y);
            position.setScale(scale);
        }

        @Override public HudPosition position() { return position; }
        @Override public int width() { return 40; }
        @Override public int height() { return 10; }

        @Override
        public void render(class_332 context, int x, int y, float tickDelta) {
            // The frame records this draw as "text x,y" followed by the id, which is what the
            // tests search for.
            context.method_51433(null, id(), x + 5, y + 5, -1, false);
        }
    }

    @Test
    void enabledHudModulesAreDrawnAtTheirPlaceScaledAndDisabledOnesNot() {
        GameFixture.start();
        // At scale 2 the probe covers 80 x 20, which puts it at the right edge, halfway down.
        ModuleRegistry.register(new Probe("test-hud-right", true, 1.0F, 0.5F, 2.0F));
        ModuleRegistry.register(new Probe("test-hud-off", false, 0F, 0F, 1F));

        String frame = GameFixture.play("join", "render", "leave");
        // 854 x 480 scaled screen: x = 1.0 * (854 - 80) = 774, y = 0.5 * (480 - 20) = 230; the text is 5 px
        // in, doubled.
        assertTrue(frame.contains("text 784,240 \"test-hud-right\""), frame);
        // A disabled module is not drawn at all, so its id never appears in the frame.
        assertFalse(frame.contains("test-hud-off"), frame);
    }

    private static int shapes(String frame) {
        // Pulls N from the frame's "  shapes N" line; (?s) lets .* span lines. If that line is
        // missing, the whole frame is left in place and parseInt fails.
        return Integer.parseInt(frame.replaceAll("(?s).*\n  shapes (\\d+).*", "$1"));
    }

    /** Attack Indicator draws under the HUD's crosshair while it is on and the weapon recharges. */
    @Test
    void attackIndicatorDrawsUnderTheCrosshairOnlyWhileOn() {
        GameFixture.start();
        Module indicator = ModuleRegistry.get("attack-indicator").orElseThrow();
        GameFixture.play("join");
        class_1657 player = GameFixture.client().field_1724;
        // A half-charged cooldown gives the indicator something to show.
        player.attackCooldownProgress = 0.5F;
        try {
            // The count with the module off is the baseline, since other HUD shapes are counted
            // too.
            int off = shapes(GameFixture.play("render"));
            indicator.setEnabled(true);
            assertTrue(shapes(GameFixture.play("render")) > off);
            player.attackCooldownProgress = 1F;
            // At full charge the count drops back to the baseline.
            assertEquals(off, shapes(GameFixture.play("render")), "fully charged: nothing to show");
        } finally {
            indicator.setEnabled(false);
            GameFixture.play("leave");
        }
    }

    /** The HUD pass turns Small Caps on around each element and off after it. */
    @Test
    void smallCapsAreOnWhileEachHudElementDraws() {
        GameFixture.start();
        Module caps = ModuleRegistry.get("small-caps").orElseThrow();
        boolean[] seen = {false};
        // This anonymous subclass records the Small Caps flag instead of drawing.
        Probe probe = new Probe("test-hud-caps", true, 0F, 0F, 1F) {
            @Override
            public void render(class_332 context, int x, int y, float tickDelta) {
                seen[0] = SmallCapsModule.isHudRenderActive();
            }
        };
        ModuleRegistry.register(probe);
        caps.setEnabled(true);
        try {
            GameFixture.play("join", "render");
            assertTrue(seen[0]);
            assertFalse(SmallCapsModule.isHudRenderActive(), "off again after the HUD pass");
        } finally {
            caps.setEnabled(false);
            // The probe stays registered, so it is disabled to keep it out of later frames.
            probe.setEnabled(false);
            GameFixture.play("leave");
        }
    }
}
