package net.bravovan.velo.gui;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.gui.store.StoreScreen;
import net.bravovan.velo.client.gui.title.HotspotButton;
import net.bravovan.velo.client.gui.title.TitleMenu;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_442;
import net.minecraft.class_6382;
import net.minecraft.client.main.DrawLog;
import org.junit.jupiter.api.Test;

/** The restyled title screen: its rows and cards, and the Store row opening the Store (issue 10 job 1). */
class TitleMenuTest {

    /** One of the title screen's own buttons, as the game makes it. */
    static final class Vanilla extends class_339 {
        Vanilla(String key) {
            super(0, 0, 200, 20, class_2561.method_43471(key));
        }

        @Override
        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        }

        @Override
        protected void method_47399(class_6382 builder) {
        }
    }

    @Test
    void theTitleDeckShowsItsRowsAndTheStoreRowOpensTheStore() {
        class_310 client = GameFixture.client();
        class_442 screen = new class_442();
        client.method_1507(screen);
        List<class_339> buttons = new ArrayList<>(TitleMenu.createHotspots(screen));
        for (String key : List.of("menu.singleplayer", "menu.multiplayer", "menu.online", "menu.options", "menu.quit")) {
            Vanilla button = new Vanilla(key);
            buttons.add(button);
            TitleMenu.adopt(button);
        }
        // What the title-screen mixin hands the menu.
        TitleMenu.Env env = new TitleMenu.Env() {
            public List<class_339> buttons() { return buttons; }
            public String keyOf(class_339 w) {
                return w.method_25369().method_10851() instanceof class_2588 t ? t.method_11022() : null;
            }
            public void undraw(class_339 w) { }
            public class_339 ukulib() { return null; }
        };
        DrawLog.clear();
        TitleMenu.beforeVanilla();
        TitleMenu.render(new class_332(screen.field_22789, screen.field_22790), screen.field_22789, screen.field_22790, -1, -1, env);
        List<String> texts = DrawLog.texts().stream().map(DrawLog.Text::text).toList();
        assertTrue(texts.containsAll(List.of("Store", "Discover")), texts.toString());

        HotspotButton store = buttons.stream().filter(b -> b instanceof HotspotButton h && h.field_22763
                && h.method_25369().getString().equals("Store")).map(b -> (HotspotButton) b).findFirst().orElseThrow();
        store.method_25402(new class_11909(store.method_46426() + 1, store.method_46427() + 1, 0), false);
        assertInstanceOf(StoreScreen.class, client.field_1755);
    }
}
