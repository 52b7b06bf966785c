/*
 * Calls the private HUD hook methods of VanillaHudGateMixin, HudSmallCapsMixin and
 * SmallCapsActionBarMixin through a reflective helper, passing the arguments the game would. The
 * scoreboard gate must cancel only while the scoreboard-hud module is on. The small-caps hooks
 * must rewrite text only when their module is on, and for HUD strings only inside a HUD pass,
 * whose static flag the test sets and clears itself. A bytecode check also confirms that each
 * handler's target names a real public method of class_332.
 */
package net.bravovan.velo.client.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.modules.qol.SmallCapsModule;
import net.bravovan.velo.client.util.SmallCapsConverter;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.module.SafetyTag;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_9779;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** HUD hooks hand their work to the modules, called the way the hooked game methods call them. */
class HudHooksTest {

    /**
     * Tests create mixins as anonymous subclasses, so the declared hook lives on the superclass;
     * the first method with the given name is used, and overloads are not told apart.
     */
    private static Object hook(Object mixin, String name, Object... args) throws Exception {
        for (Method m : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(mixin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void vanillaScoreboardIsSkippedOnlyWhileTheReplacingModuleIsOn() throws Exception {
        GameFixture.start();
        // The Scoreboard HUD module, or a test module under its id while that module is not built yet.
        Module scoreboard = ModuleRegistry.get("scoreboard-hud").orElseGet(() -> {
            Module probe = new AbstractModule("scoreboard-hud", "Scoreboard", "test module", ModuleCategory.HUD,
                    SafetyTag.ALWAYS_SAFE, false) {};
            ModuleRegistry.register(probe);
            return probe;
        });
        // Forced off first, so the first call sees the module off whatever state it came in with.
        scoreboard.setEnabled(false);
        VanillaHudGateMixin gate = new VanillaHudGateMixin() {};
        class_332 ctx = new class_332(854, 480);

        // The second constructor argument makes the callback cancellable; without it the hook
        // could not cancel and the enabled case would fail.
        CallbackInfo off = new CallbackInfo("method_55803", true);
        hook(gate, "velo$scoreboard", ctx, new class_9779(0f), off);
        assertFalse(off.isCancelled());

        scoreboard.setEnabled(true);
        CallbackInfo on = new CallbackInfo("method_55803", true);
        hook(gate, "velo$scoreboard", ctx, new class_9779(0f), on);
        assertTrue(on.isCancelled());
        scoreboard.setEnabled(false);
    }

    @Test
    void smallCapsRewritesHudTextOnlyInsideAHudPassAndTheActionBarWhenOn() throws Exception {
        GameFixture.start();
        SmallCapsModule module = (SmallCapsModule) ModuleRegistry.get("small-caps").orElseThrow();
        HudSmallCapsMixin hud = new HudSmallCapsMixin() {};
        SmallCapsActionBarMixin actionBar = new SmallCapsActionBarMixin() {};
        String caps = SmallCapsConverter.toSmallCaps("Health 20");
        // ASM reads the compiled mixin. For each method with class-retained annotations, index 1
        // of the first annotation's name/value list holds its first attribute's value, a list of
        // targets. That list's first entry, a name plus descriptor, must match some public method
        // of class_332, so a target that names no such method fails here.
        org.objectweb.asm.tree.ClassNode node = new org.objectweb.asm.tree.ClassNode();
        new org.objectweb.asm.ClassReader(HudSmallCapsMixin.class.getName()).accept(node, 0);
        for (var handler : node.methods) { // each names a draw of the game's DrawContext
            if (handler.invisibleAnnotations == null) continue;
            String target = ((List<?>) handler.invisibleAnnotations.get(0).values.get(1)).get(0).toString();
            assertTrue(java.util.Arrays.stream(class_332.class.getMethods()).anyMatch(m -> target.equals(m.getName() + org.objectweb.asm.Type.getMethodDescriptor(m))), target);
        }
        module.setEnabled(true);
        try {
            // The module is on but no HUD pass flag is set, so the string is returned unchanged.
            assertEquals("Health 20", hook(hud, "velo$smallCapsShadowString", "Health 20"), "outside a HUD pass");
            SmallCapsModule.setHudRenderActive(true);
            assertEquals(caps, hook(hud, "velo$smallCapsShadowString", "Health 20"));
            assertEquals(caps, ((class_2561) hook(actionBar, "velo$applySmallCaps", class_2561.method_43470("Health 20"))).getString());
        } finally {
            // Cleared in finally so the static flag and the module state do not carry into later
            // tests.
            SmallCapsModule.setHudRenderActive(false);
            module.setEnabled(false);
        }
        class_2561 plain = class_2561.method_43470("Health 20");
        // With the module off, the action bar hook returns a message equal to the one it was
        // given.
        assertEquals(plain, hook(actionBar, "velo$applySmallCaps", plain), "module off: the message passes untouched");
    }
}
