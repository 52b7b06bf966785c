package net.bravovan.velo.hud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.module.SafetyTag;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;

/** The HUD in a world: enabled elements at their place and scale, disabled ones not at all (issue 3 job 2). */
class HudTest {

    /** A 40 x 10 HUD element writing its id 5 px in from its corner. */
    static final class Probe extends AbstractModule implements HudModule {
        final HudPosition position;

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
            context.method_51433(null, id(), x + 5, y + 5, -1, false);
        }
    }

    @Test
    void enabledHudModulesAreDrawnAtTheirPlaceScaledAndDisabledOnesNot() {
        GameFixture.start();
        ModuleRegistry.register(new Probe("test-hud-right", true, 1.0F, 0.5F, 2.0F));
        ModuleRegistry.register(new Probe("test-hud-off", false, 0F, 0F, 1F));

        String frame = GameFixture.play("join", "render", "leave");
        // 854 x 480 scaled screen: x = 1.0 * (854 - 80) = 774, y = 0.5 * (480 - 20) = 230; the text is 5 px
        // in, doubled.
        assertTrue(frame.contains("text 784,240 \"test-hud-right\""), frame);
        assertFalse(frame.contains("test-hud-off"), frame);
    }
}
