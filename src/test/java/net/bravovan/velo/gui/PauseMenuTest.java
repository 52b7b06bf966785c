package net.bravovan.velo.gui;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.clips.ClipRecorder;
import net.bravovan.velo.client.gui.title.HotspotButton;
import net.bravovan.velo.client.gui.title.PauseMenu;
import net.bravovan.velo.client.gui.title.QuickToggles;
import net.bravovan.velo.module.Module;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_433;
import net.minecraft.class_6382;
import net.minecraft.client.main.DrawLog;
import org.junit.jupiter.api.Test;

/** The restyled pause menu: its rows, quick toggles and Save clip (issue 10 job 1). */
class PauseMenuTest {

    /** The pause screen's own "Back to Game" button, as the game makes it. */
    static final class Back extends class_339 {
        Back() {
            super(0, 0, 200, 20, class_2561.method_43471("menu.returnToGame"));
        }

        @Override
        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        }

        @Override
        protected void method_47399(class_6382 builder) {
        }
    }

    /** What the pause-screen mixin hands the menu. */
    static PauseMenu.Env env(List<class_339> buttons) {
        return new PauseMenu.Env() {
            public List<class_339> buttons() { return buttons; }
            public String keyOf(class_339 w) {
                return w.method_25369().method_10851() instanceof class_2588 t ? t.method_11022() : null;
            }
            public void undraw(class_339 w) { }
            public class_339 ukulib() { return null; }
        };
    }

    @Test
    void thePauseMenuShowsItsRowsAndAQuickToggleFlipsItsModule() {
        GameFixture.play("join");
        class_310 client = GameFixture.client();
        class_433 screen = new class_433(true);
        client.method_1507(screen);
        List<class_339> buttons = new ArrayList<>(PauseMenu.createHotspots(screen));
        buttons.add(new Back());
        PauseMenu.Env env = env(buttons);
        DrawLog.clear();
        class_332 context = new class_332(screen.field_22789, screen.field_22790);
        PauseMenu.beforeVanilla(context, screen.field_22789, screen.field_22790);
        PauseMenu.render(context, screen.field_22789, screen.field_22790, -1, -1, env);
        List<String> texts = DrawLog.texts().stream().map(DrawLog.Text::text).toList();
        assertTrue(texts.containsAll(List.of("Store", "Friends", "Favorites", "Recent")), texts.toString());
        assertTrue(texts.contains(QuickToggles.favorites().getFirst().displayName()), "quick toggles: " + texts);

        Module module = QuickToggles.favorites().getFirst();
        String id = module.id();
        boolean before = module.isEnabled();
        HotspotButton toggle = buttons.stream().filter(b -> b instanceof HotspotButton h && h.method_25369().getString().equals("Toggle")
                && h.field_22764).map(b -> (HotspotButton) b).findFirst().orElseThrow();
        toggle.method_25402(new class_11909(toggle.method_46426() + 1, toggle.method_46427() + 1, 0), false);
        assertNotEquals(before, module.isEnabled(), id + " flipped");
        GameFixture.play("leave");
    }

    @Test
    void saveClipSavesTheRecordedSecondsAsAClip() throws Exception {
        GameFixture.play("join");
        class_310 client = GameFixture.client();
        client.method_1522().colorTexture = new GpuTexture("main", 0, TextureFormat.RGBA8, 64, 36);
        ClipRecorder.configure(true, 10, 240, 5, 0.8f);
        for (int i = 0; i < 4; i++, Thread.sleep(120)) ClipRecorder.onFrameRendered();
        Thread.sleep(300); // the encoder threads finish the last frames
        class_433 screen = new class_433(true);
        client.method_1507(screen);
        List<class_339> buttons = new ArrayList<>(PauseMenu.createHotspots(screen));
        buttons.add(new Back());
        PauseMenu.Env env = env(buttons);
        class_332 context = new class_332(screen.field_22789, screen.field_22790);
        PauseMenu.render(context, screen.field_22789, screen.field_22790, -1, -1, env);
        HotspotButton clip = buttons.stream().filter(b -> b instanceof HotspotButton h && h.method_25369().getString().equals("Save clip")
                && h.field_22764).map(b -> (HotspotButton) b).findFirst().orElseThrow();
        clip.method_25402(new class_11909(clip.method_46426() + 1, clip.method_46427() + 1, 0), false);
        boolean saved = false;
        for (int i = 0; i < 100 && !saved; i++, Thread.sleep(50)) { // the clip is written off the client thread
            client.runTasks();
            DrawLog.clear();
            PauseMenu.render(context, screen.field_22789, screen.field_22790, -1, -1, env);
            saved = DrawLog.texts().stream().anyMatch(t -> t.text().equals("Clip saved"));
        }
        ClipRecorder.configure(false, 10, 240, 5, 0.8f);
        assertTrue(saved, DrawLog.texts().toString());
        GameFixture.play("leave");
    }
}
