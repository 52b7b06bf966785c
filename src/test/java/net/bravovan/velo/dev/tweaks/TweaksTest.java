/*
 * Exercises five tweak modules inside the game fixture, each through the static hook or event its
 * game integration calls. on starts the fixture and sets one module's enabled flag. The after-each
 * hook turns all five off, so a failed test cannot leave one on. The checks read back a texture
 * pixel, render-log text, draw counts or returned shader source.
 */
package net.bravovan.velo.dev.tweaks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.module.ModuleRegistry;
import net.minecraft.*;
import net.minecraft.client.main.DrawLog;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The tweaks, each through the hook its mixin calls or the game event it listens to. */
class TweaksTest {
    private static void on(String id, boolean enabled) {
        // start runs first so the registry holds the modules before the lookup.
        GameFixture.start();
        ModuleRegistry.get(id).orElseThrow().setEnabled(enabled);
    }

    @AfterEach
    void off() {
        for (String id : List.of("glint-colorizer", "block-break-progress", "better-tab-list", "chat-heads", "chunk-animator")) on(id, false);
    }

    @Test
    void theGlintIsRepaintedInTheChosenColour() throws Exception {
        class_2960 id = class_2960.method_60655("minecraft", "textures/misc/enchanted_glint_item.png");
        // A 2 by 2 image with only pixel 0,0 set to opaque white; that pixel's value after
        // repainting is checked.
        BufferedImage white = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        white.setRGB(0, 0, 0xFFFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(white, "png", png);
        class_310 mc = GameFixture.client();
        // Supplies the glint texture through the resource map so the module has an image to
        // repaint.
        mc.method_1478().resources.put(id, new class_3298(png.toByteArray()));
        on("glint-colorizer", true);
        GameFixture.play("tick");
        class_1043 glint = (class_1043) mc.method_1531().method_4619(id);
        assertEquals(0xFF49C6FF, glint.method_4525().method_61940(0, 0));
        on("glint-colorizer", false);
        GameFixture.play("tick");
        // Turning the module off removes the texture at that id, so the lookup gives null.
        assertEquals(null, mc.method_1531().method_4619(id));
        mc.method_1478().resources.remove(id);
    }

    @Test
    void breakingABlockShowsItsProgressAtTheCrosshair() {
        GameFixture.play("join");
        class_310 mc = GameFixture.client();
        // A fresh interaction manager with a breaking position, progress 0.5 and the breaking flag
        // set.
        mc.field_1761 = new class_636();
        mc.field_1761.field_3714 = new class_2338(1, 64, 1);
        mc.field_1761.field_3715 = 0.5f;
        mc.field_1761.field_3717 = true;
        on("block-break-progress", true);
        // Two renders in a row must show 25% and then 38%, so the shown value climbs over frames
        // instead of jumping to the 50% progress.
        assertTrue(GameFixture.play("render").contains("\"25%\""));
        assertTrue(GameFixture.play("render").contains("\"38%\""));
        mc.field_1761 = null;
        GameFixture.play("leave");
    }

    @Test
    void theTabListFadesInWhileItOpens() {
        on("better-tab-list", true);
        class_332 ctx = new class_332(320, 240);
        BetterTabListModule.holdOpen(true);
        BetterTabListModule.beginOpen(ctx, 320);
        // The top byte of the faded colour; while the list opens it must lie strictly between 5
        // and 255, that is, partly faded.
        int faded = BetterTabListModule.fadeText(0x00FFFFFF) >>> 24;
        assertTrue(faded > 5 && faded < 255, "alpha " + faded);
        BetterTabListModule.endOpen(ctx);
        // After endOpen the colour comes back unchanged.
        assertEquals(0x00FFFFFF, BetterTabListModule.fadeText(0x00FFFFFF));
    }

    @Test
    void aChatLineFromAListedPlayerGetsTheirHead() {
        GameFixture.play("join");
        class_640 alex = new class_640(new GameProfile(UUID.randomUUID(), "Alex"));
        // Adds the player to the network handler's list under their profile id so the chat module
        // can find them.
        GameFixture.client().method_1562().playerList.put(alex.method_2966().id(), alex);
        on("chat-heads", true);
        // The splitter passed in returns the whole text as one line; split must hand it back as a
        // HeadLine naming the listed player.
        List<class_5481> lines = ChatHeadsModule.split(class_2561.method_43470("<Alex> hi"), 200,
                w -> List.of(class_5481.method_30747("<Alex> hi", class_2583.field_24360)));
        assertSame(alex, ((ChatHeadsModule.HeadLine) lines.get(0)).sender());
        DrawLog.clear();
        ChatHeadsModule.drawHead(new class_332(320, 240), 0, 1f, lines.get(0));
        // Drawing the head logs exactly one shape.
        assertEquals(1, DrawLog.shapes());
        GameFixture.play("leave");
    }

    @Test
    void sodiumsOpaqueBlockShaderGetsTheChunkLift() {
        on("chunk-animator", true);
        String source = "uniform int u_CurrentTime; uniform usampler2D u_SectionTimeInfo;\n"
                + "vec3 position = _vert_position + translation;\n";
        // The opaque block vertex shader gets a y offset of -24 scaled by (1 - veloT) cubed, and
        // the translucent shader is returned unchanged.
        String patched = ChunkAnimatorModule.patch("blocks/block_layer_opaque.vsh", source);
        assertTrue(patched.contains("position.y += pow(1.0 - veloT, 3.0) * -24.00;"), patched);
        assertEquals(source, ChunkAnimatorModule.patch("blocks/block_layer_translucent.vsh", source));
    }
}
